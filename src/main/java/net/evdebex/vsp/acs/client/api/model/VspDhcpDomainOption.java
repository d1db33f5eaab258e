package net.evdebex.vsp.acs.client.api.model;

import java.util.List;

/**
 * A network's DNS settings: whether the virtual router serves DNS, the DNS servers and the
 * network domain.
 */
public class VspDhcpDomainOption extends VspObject {
    private final boolean vrIsDnsProvider;
    private final List<String> dnsServers;
    private final String networkDomain;

    public VspDhcpDomainOption(final boolean vrIsDnsProvider, final List<String> dnsServers, final String networkDomain) {
        this.vrIsDnsProvider = vrIsDnsProvider;
        this.dnsServers = dnsServers;
        this.networkDomain = networkDomain;
    }

    public boolean getVrIsDnsProvider() {
        return vrIsDnsProvider;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public String getNetworkDomain() {
        return networkDomain;
    }
}
