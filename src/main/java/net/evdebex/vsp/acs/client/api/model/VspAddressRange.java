package net.evdebex.vsp.acs.client.api.model;

/**
 * One of a shared network's IP ranges, by its gateway and netmask.
 */
public class VspAddressRange extends VspObject {
    private final String gateway;
    private final String netmask;

    public VspAddressRange(final String gateway, final String netmask) {
        this.gateway = gateway;
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getNetmask() {
        return netmask;
    }
}
