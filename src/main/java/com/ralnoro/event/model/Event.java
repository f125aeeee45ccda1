package com.ralnoro.event.model;

/**
 * An <code>Event</code> carries a payload together with its <code>EventHeaders</code>.
 */
public class Event<T> {

    private final T payload;
    private final EventHeaders headers;

    /**
     * Both arguments are stored as given, without a null check.
     */
    public Event(T payload, EventHeaders headers) {
        this.payload = payload;
        this.headers = headers;
    }

    public EventHeaders getHeaders() {
        return headers;
    }
}
