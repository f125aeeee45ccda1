package com.ralnoro.event.model;

import java.util.Map;

/**
 * The <code>EventHeaders</code> hold the named header values of an <code>Event</code>, such as its
 * <code>__tenant</code>.
 */
public class EventHeaders {

    private final Map<String, Object> headers;

    public EventHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    /**
     * Unlike get, this tells a header present with a null value from a missing one.
     */
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    public Object get(String name) {
        return headers.get(name);
    }
}
