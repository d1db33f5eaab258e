package net.evdebex.vsp.acs.client.api.model;

/**
 * A static route of a domain: its destination CIDR and next hop, or to be revoked.
 */
public class VspStaticRoute extends VspObject {
    private final String uuid;
    private final String cidr;
    private final String nextHop;
    private final boolean revoke;

    public VspStaticRoute(final String uuid, final String cidr, final String nextHop, final boolean revoke) {
        this.uuid = uuid;
        this.cidr = cidr;
        this.nextHop = nextHop;
        this.revoke = revoke;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCidr() {
        return cidr;
    }

    public String getNextHop() {
        return nextHop;
    }

    public boolean isRevoke() {
        return revoke;
    }
}
