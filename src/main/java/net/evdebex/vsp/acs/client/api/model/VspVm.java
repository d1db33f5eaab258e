/*
 * Holds one VM's uuid, name and router details, set once by the constructor and read back through
 * getters.
 */
package net.evdebex.vsp.acs.client.api.model;

/**
 * A virtual machine; a domain router also carries its router IP.
 */
public class VspVm extends VspObject {
    private final String uuid;
    private final String name;
    /**
     * A Boolean object, so it can be null; domainRouterIp is stored whatever this holds.
     */
    private final Boolean domainRouter;
    private final String domainRouterIp;

    public VspVm(final String uuid, final String name, final Boolean domainRouter, final String domainRouterIp) {
        this.uuid = uuid;
        this.name = name;
        this.domainRouter = domainRouter;
        this.domainRouterIp = domainRouterIp;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Boolean getDomainRouter() {
        return domainRouter;
    }

    public String getDomainRouterIp() {
        return domainRouterIp;
    }
}
