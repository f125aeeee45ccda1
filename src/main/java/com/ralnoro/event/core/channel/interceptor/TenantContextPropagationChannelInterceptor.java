package com.ralnoro.event.core.channel.interceptor;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import org.slf4j.MDC;
import org.springframework.aop.support.AopUtils;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.interceptor.ThreadStatePropagationChannelInterceptor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;

/**
 * The <code>TenantContextPropagationChannelInterceptor</code> extends the <code>ThreadStatePropagationChannelInterceptor</code>
 * class to pre-populate the sas-commons <code>TenantHolder</code> with the tenant id from the <code>Event</code>
 *
 */
public class TenantContextPropagationChannelInterceptor extends ThreadStatePropagationChannelInterceptor<String> {

    /**
     * This is per thread, so restoring relies on afterMessageHandled running on the same thread as
     * populatePropagatedContext.
     */
    static final ThreadLocal<String> ORIGINAL_CONTEXT = new ThreadLocal<>();


    @Override
    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
        // Restores only for non-direct channels, matching obtainPropagatingContext, which never
        // switches the tenant for direct channels.
        if(isNotDirectChannel(channel)){
            cleanup();
        }
    }

    @Override
    protected String obtainPropagatingContext(Message<?> message, MessageChannel channel) {
        if(isNotDirectChannel(channel)){
            Object payload = message.getPayload();
            MessageHeaders headers = message.getHeaders();

            // look for the tenant in the message header.
            String tenant = (String)headers.get("__tenant");

            if (null != tenant) {
                return tenant;
            }


            // we didn't find it in the __tenant message header.  see if it is in the payload
            if (payload instanceof Event) {
                Event<?> event = (Event<?>) payload;
                EventHeaders eventHeaders = event.getHeaders();

                // The message header "__tenant" wins over the event header. This lookup runs only
                // when the message header is absent or null.
                if (eventHeaders.containsHeader("__tenant")) {
                    return (String) eventHeaders.get("__tenant");
                }
            }

            // tenant wasn't in either place so use any existing tenant value that may be present.
            MDC.put("__tenant", TenantHolder.get());
            // May return null when no tenant is held, which populatePropagatedContext rejects with
            // an exception.
            return TenantHolder.get();
        }

        // we are working with a direct channel.  In that case just assume the same tenant that is active
        // on the current thread is the correct tenant to use in the event handlers.  So don't change anything.
        MDC.put("__tenant", TenantHolder.get());
        // Null is returned for direct channels, presumably so no propagated context is carried;
        // only the MDC is synced to the current thread's tenant.
        return null;
    }

    @Override
    public void populatePropagatedContext(String tenant, Message<?> message, MessageChannel channel) {

        if (null == tenant) {
            throw new IllegalArgumentException("A non-null tenant value must be provided to populatePropgatedContext...");
        }


        // we're going to set the tenant on the current thread.  we need to remember what it was before
        // change so that we can restore it correctly when the afterMessageHandled method is called.
        String currentTenant = TenantHolder.get();
        // The previous tenant must be saved before TenantHolder.set, otherwise cleanup cannot
        // restore it. A null saved value makes cleanup clear the holder instead.
        ORIGINAL_CONTEXT.set(currentTenant);

        TenantHolder.set(tenant);
        MDC.put("__tenant", tenant);

    }

    private void cleanup(){
        // 1.  restore the saved tenant on the thread back to whatever it was before
        // 2.  remove the entry from the local thread since we don't need it anymore.
        String originalContext = ORIGINAL_CONTEXT.get();

        try {
            if (null == originalContext) {
                TenantHolder.clear();
                MDC.remove("__tenant");
            } else {
                // The MDC is kept in step with the holder so log lines show the tenant actually
                // active on the thread.
                TenantHolder.set(originalContext);
                MDC.put("__tenant", originalContext);
            }
            // Removed so a pooled thread does not restore a stale tenant on its next message.
            ORIGINAL_CONTEXT.remove();
        } catch (Throwable t) {
            // there was an issue resetting the correct tenant value on the thread holder.
            // clean out whatever may have been there because you may have just set the holder to an incorrect value and
            // you don't know for sure what tenant originally occupied the holder...
            // its better to have nothing in there and lets the application generate an exception if it expects a value
            // than to have an incorrect value.
            TenantHolder.clear();
            MDC.remove("__tenant");

        }
    }


    private boolean isNotDirectChannel(MessageChannel channel){
        // Unwraps any AOP proxy so a proxied DirectChannel is still recognized as direct and gets
        // no tenant switch or restore.
        return !DirectChannel.class.isAssignableFrom(AopUtils.getTargetClass(channel));
    }
}
