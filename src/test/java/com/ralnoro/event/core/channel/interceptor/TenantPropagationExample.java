/*
 * Sends four messages through an ExecutorChannel, covering a message header, an Event header, the
 * main thread's tenant and no tenant at all, and prints what TenantHolder and MDC hold on the
 * handling thread for each. It then prints what the pool thread holds once handling is done.
 * Finally it sends one message through a DirectChannel, whose handler runs on the main thread.
 */
package com.ralnoro.event.core.channel.interceptor;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.MDC;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.ExecutorChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageHandler;

/**
 * Plays the application's part: sends messages through an <code>ExecutorChannel</code> and a
 * <code>DirectChannel</code> that carry the <code>TenantContextPropagationChannelInterceptor</code>, and
 * prints the tenant that each handler sees.
 */
public class TenantPropagationExample {

    public static void main(String[] args) throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        TenantContextPropagationChannelInterceptor interceptor = new TenantContextPropagationChannelInterceptor();
        // Prints the name of the thread running the handler, which shows whether the message
        // crossed to the pool.
        MessageHandler print = message -> System.out.println(Thread.currentThread().getName() + " handled "
                + message.getPayload() + ": TenantHolder=" + TenantHolder.get() + " MDC=" + MDC.get("__tenant"));

        ExecutorChannel channel = new ExecutorChannel(pool);
        channel.addInterceptor(interceptor);
        channel.setBeanFactory(new DefaultListableBeanFactory());
        channel.afterPropertiesSet();
        channel.subscribe(print);

        TenantHolder.set("main-tenant");
        channel.send(MessageBuilder.withPayload("message header").setHeader("__tenant", "header-tenant").build());
        channel.send(MessageBuilder.withPayload(new Event<>("event header", new EventHeaders(Map.of("__tenant", "event-tenant")))).build());
        channel.send(MessageBuilder.withPayload("sender's tenant").build());
        // Clears the main thread's tenant, so the fourth send has no tenant from any source.
        TenantHolder.clear();
        channel.send(MessageBuilder.withPayload("no tenant anywhere").build());
        // The single pool thread runs tasks in order, so this runs after the four handlers and
        // get() waits until it has printed.
        pool.submit(() -> System.out.println(Thread.currentThread().getName() + " after handling: TenantHolder="
                + TenantHolder.get() + " MDC=" + MDC.get("__tenant"))).get();

        DirectChannel direct = new DirectChannel();
        direct.addInterceptor(interceptor);
        direct.subscribe(print);
        // Set again because it was cleared above; the DirectChannel handler runs on this thread.
        TenantHolder.set("main-tenant");
        direct.send(MessageBuilder.withPayload("direct channel").setHeader("__tenant", "header-tenant").build());
        // Unlike shutdownNow, this lets tasks already queued finish.
        pool.shutdown();
    }
}
