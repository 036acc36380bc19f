/*
 * Keeps one PublishSubject per channel number, created on first use, and each owner's disposables
 * by channel. Events go only to the subscribers present at the moment of publishing; nothing is
 * replayed to later ones.
 */
package com.projects.twyn.yannapoche.utils;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Numbered channels between the parts of the app, one RxJava stream each. An owner holds one
 * subscription per channel: subscribing again replaces the earlier one.
 */
public class EventBus {
    private static final SparseArray<Subject<Object>> channels = new SparseArray<>();
    /**
     * Owners are map keys, so they are matched by equals and hashCode; each owner maps channel
     * numbers to its current disposable.
     */
    private static final Map<Object, SparseArray<Disposable>> subscriptions = new HashMap<>();

    private static synchronized Subject<Object> channel(int channel) {
        Subject<Object> subject = channels.get(channel);
        if (subject == null) {
            // The serialized wrapper delivers onNext calls from different threads one at a time.
            subject = PublishSubject.create().toSerialized();
            channels.put(channel, subject);
        }
        return subject;
    }

    public static synchronized void subscribe(int channel, Object owner, Consumer<Object> consumer) {
        SparseArray<Disposable> owned = subscriptions.get(owner);
        if (owned == null) {
            owned = new SparseArray<>();
            subscriptions.put(owner, owned);
        }
        // Disposing the earlier subscription first keeps an owner from receiving each event twice
        // on the same channel.
        Disposable previous = owned.get(channel);
        if (previous != null) {
            previous.dispose();
        }
        owned.put(channel, channel(channel).subscribe(consumer));
    }

    public static void publish(int channel, Object event) {
        // PublishSubject calls subscribers on the publishing thread; with no subscribers the event
        // is simply dropped.
        channel(channel).onNext(event);
    }
}
