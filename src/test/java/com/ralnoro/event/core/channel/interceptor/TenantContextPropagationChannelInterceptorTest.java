/*
 * Checks which tenant the interceptor gives a handler that an ExecutorChannel runs on another
 * thread: a "__tenant" message header comes first, then the header of an Event payload, then the
 * sender thread's TenantHolder value. The handler records "TenantHolder/MDC" into seen, and
 * handled sends a message and waits for that record. Each test starts with "sender" held on the
 * test thread, and tearDown stops the pool and clears both stores. Other tests check that the pool
 * thread gets its own values back after handling, that a DirectChannel keeps the sender's tenant,
 * and that a null tenant is rejected.
 */
package com.ralnoro.event.core.channel.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.ExecutorChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;

/**
 * Sends messages through real channels that carry the interceptor; each handler reports
 * "TenantHolder/MDC" as it saw them.
 */
class TenantContextPropagationChannelInterceptorTest {

    /**
     * One thread runs every handler and every pool.submit probe, so a probe reads the same
     * ThreadLocal values the handler used.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /**
     * Runs on the thread that handles the message, so it records what that thread holds at that
     * moment.
     */
    private final MessageHandler handler = message -> seen.add(held());
    private final TenantContextPropagationChannelInterceptor interceptor = new TenantContextPropagationChannelInterceptor();
    private final ExecutorChannel channel = new ExecutorChannel(pool);

    @BeforeEach
    void setUp() {
        channel.addInterceptor(interceptor);
        // Prepares the channel as a Spring container would, with the bean factory first and then
        // afterPropertiesSet, before the handler subscribes.
        channel.setBeanFactory(new DefaultListableBeanFactory());
        channel.afterPropertiesSet();
        channel.subscribe(handler);
        // Only TenantHolder is set, so held() on the test thread reads "sender/null".
        TenantHolder.set("sender");
    }

    @AfterEach
    void tearDown() {
        pool.shutdownNow();
        TenantHolder.clear();
        MDC.clear();
    }

    @Test
    void messageHeaderWinsOverEventHeader() throws Exception {
        assertEquals("header/header", handled(event(), "header"));
        // Sending leaves the test thread's tenant as it was and puts nothing in its MDC.
        assertEquals("sender/null", held());
    }

    @Test
    void eventHeaderIsUsedWithoutMessageHeader() throws Exception {
        // A null tenant leaves the message without the header, so the Event's "event" is used.
        assertEquals("event/event", handled(event(), null));
        assertEquals("sender/null", held());
    }

    @Test
    void sendersTenantIsUsedWithoutHeaders() throws Exception {
        assertEquals("sender/sender", handled("payload", null));
    }

    @Test
    void handlerThreadIsRestoredAfterHandling() throws Exception {
        // The pool thread is given "before" in both stores, and the probe after handling must find
        // it again.
        pool.submit(() -> set("before")).get();
        handled("payload", "header");
        assertEquals("before/before", pool.submit(this::held).get());

        // With nothing held beforehand, handling must leave both stores empty rather than leave
        // "header" behind.
        pool.submit(() -> set(null)).get();
        handled("payload", "header");
        assertEquals("null/null", pool.submit(this::held).get());
    }

    @Test
    void directChannelSwitchesNothing() throws Exception {
        DirectChannel direct = new DirectChannel();
        direct.addInterceptor(interceptor);
        direct.subscribe(handler);
        direct.send(message("payload", "header"));
        // The handler runs on the test thread, and it sees "sender" in both stores even though the
        // header says "header".
        assertEquals("sender/sender", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("sender", TenantHolder.get());
    }

    @Test
    void nullTenantIsRejected() {
        // The interceptor is called directly with a null tenant, and the test thread's tenant must
        // stay unchanged.
        assertThrows(IllegalArgumentException.class,
                () -> interceptor.populatePropagatedContext(null, message("payload", null), channel));
        assertEquals("sender", TenantHolder.get());
    }

    private String handled(Object payload, String tenant) throws InterruptedException {
        channel.send(message(payload, tenant));
        // Returns null if no record arrives within five seconds, so the assert fails rather than
        // hangs.
        return seen.poll(5, TimeUnit.SECONDS);
    }

    private static Message<?> message(Object payload, String tenant) {
        return MessageBuilder.withPayload(payload).setHeader("__tenant", tenant).build();
    }

    private static Event<String> event() {
        return new Event<>("payload", new EventHeaders(Map.of("__tenant", "event")));
    }

    private String held() {
        // Concatenation turns an unset value into the text "null".
        return TenantHolder.get() + "/" + MDC.get("__tenant");
    }

    private static void set(String tenant) {
        TenantHolder.set(tenant);
        MDC.put("__tenant", tenant);
    }
}
