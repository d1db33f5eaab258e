package net.evdebex.vsp.acs.client.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Derives stable name-based UUIDs, so that the same input always gives the same external id.
 */
public final class UuidUtils {

    private UuidUtils() {
    }

    public static String generateUuidFromCidr(final String cidr) {
        return generateUuidFromCidr(cidr, null);
    }

    /**
     * A UUID derived from the CIDR text (one CIDR or a list of them) within a namespace; a null
     * namespace is the common one.
     */
    public static String generateUuidFromCidr(final String cidr, final String namespace) {
        return nameUuid(namespace == null ? cidr : namespace + ":" + cidr);
    }

    /**
     * A UUID derived from an external id and an IP address, for example a network's uuid and its
     * gateway.
     */
    public static String generateUuidFromExternalIdAndIp(final String externalId, final String ip) {
        return nameUuid(externalId + ":" + ip);
    }

    private static String nameUuid(final String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
