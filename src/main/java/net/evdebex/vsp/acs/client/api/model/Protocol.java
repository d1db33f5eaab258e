package net.evdebex.vsp.acs.client.api.model;

/**
 * The IP protocols of ACL entries, sent as their protocol number, or "ANY".
 */
public enum Protocol {
    ANY("ANY", false),
    ICMP("1", false),
    TCP("6", true),
    UDP("17", true);

    private final String protocolNumber;
    private final boolean hasPort;

    Protocol(final String protocolNumber, final boolean hasPort) {
        this.protocolNumber = protocolNumber;
        this.hasPort = hasPort;
    }

    public String getProtocolNumber() {
        return protocolNumber;
    }

    /**
     * Whether entries of this protocol carry ports.
     */
    public boolean hasPort() {
        return hasPort;
    }

    /**
     * The protocol with that name, in any case, or that number; null for any other text.
     */
    public static Protocol fromString(final String value) {
        for (Protocol protocol : values()) {
            if (protocol.name().equalsIgnoreCase(value) || protocol.protocolNumber.equals(value)) {
                return protocol;
            }
        }
        return null;
    }
}
