package com.ralnoro.commons.context.tenancy;

/**
 * Stand-in for the sas-commons <code>TenantHolder</code>, which can't be had here: holds the current
 * thread's tenant id.
 */
public final class TenantHolder {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    public static String get() {
        return TENANT.get();
    }

    public static void set(String tenant) {
        TENANT.set(tenant);
    }

    public static void clear() {
        TENANT.remove();
    }
}
