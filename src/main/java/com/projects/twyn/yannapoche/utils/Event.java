package com.projects.twyn.yannapoche.utils;

/**
 * A message on the EventBus: a subject number that says what it is, and its data.
 */
public class Event {
    private final int subject;
    private final Object data;

    public Event(int subject, Object data) {
        this.subject = subject;
        this.data = data;
    }

    public int getSubject() {
        return subject;
    }

    public Object getData() {
        return data;
    }
}
