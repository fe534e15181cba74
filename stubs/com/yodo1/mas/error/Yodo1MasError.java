package com.yodo1.mas.error;

/** Stand-in for the Yodo1 MAS ad SDK's error: a message. */
public class Yodo1MasError {
    private final String message;

    public Yodo1MasError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
