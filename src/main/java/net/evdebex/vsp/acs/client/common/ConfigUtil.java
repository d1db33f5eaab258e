package net.evdebex.vsp.acs.client.common;

/**
 * Reads the client's settings from the JVM's system properties, for example
 * -DfloatingIPQuota=200. A setting that is absent gives the default.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    public static String getProperty(final String name, final String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static Integer getPropertyInteger(final String name, final Integer defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Integer.valueOf(value.trim());
    }

    public static Boolean getPropertyBoolean(final String name, final Boolean defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }
}
