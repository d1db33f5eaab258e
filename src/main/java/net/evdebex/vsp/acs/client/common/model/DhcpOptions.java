package net.evdebex.vsp.acs.client.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The DHCP options to set on a subnet, shared resource or vport, and the codes to remove.
 */
public class DhcpOptions {
    private final List<DhcpOption> options = new ArrayList<>();
    private final Set<Integer> optionsToBeRemoved = new LinkedHashSet<>();

    public DhcpOptions() {
    }

    /**
     * The default options: the DNS servers, with the virtual router's IP first when given, and the
     * domain name when given.
     */
    public DhcpOptions(final String virtualRouterIp, final List<String> dnsServers, final String networkDomain) {
        List<String> servers = new ArrayList<>();
        if (StringUtils.isNotBlank(virtualRouterIp)) {
            servers.add(virtualRouterIp);
        }
        if (dnsServers != null) {
            servers.addAll(dnsServers);
        }
        if (!servers.isEmpty()) {
            addOption(new DhcpOption(Dhcp.DhcpOptionCode.DNS_SERVERS.getCode(), servers));
        }
        if (StringUtils.isNotBlank(networkDomain)) {
            addOption(new DhcpOption(Dhcp.DhcpOptionCode.DOMAIN_NAME.getCode(), Collections.singletonList(networkDomain)));
        }
    }

    public List<DhcpOption> getOptions() {
        return options;
    }

    public DhcpOptions addOption(final DhcpOption option) {
        options.add(option);
        return this;
    }

    public DhcpOptions addOptionToRemove(final Integer code) {
        optionsToBeRemoved.add(code);
        return this;
    }

    public Set<Integer> getOptionsToBeRemoved() {
        return optionsToBeRemoved;
    }
}
