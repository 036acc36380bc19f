package com.projects.twyn.yannapoche.payloads;

/**
 * The server's reply to an action: a message when it succeeded, an error when it did not.
 */
public class ApiResponse {
    private String message;
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
