package net.evdebex.vsp.acs.client.common.utils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.util.SubnetUtils;

/**
 * IPv4 address and CIDR arithmetic.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The network address and netmask of a CIDR, for example "10.1.2.3/24" gives
     * ("10.1.2.0", "255.255.255.0").
     */
    public static Pair<String, String> cidrToSubnetNetmask(final String cidr) {
        SubnetUtils.SubnetInfo info = new SubnetUtils(cidr).getInfo();
        return Pair.of(info.getNetworkAddress(), info.getNetmask());
    }

    /**
     * Whether the IP lies in the CIDR, its network and broadcast addresses included. A null IP
     * lies in no range.
     */
    public static boolean isIpWithinCidrRange(final String ip, final String cidr) {
        if (ip == null) {
            return false;
        }
        SubnetUtils subnetUtils = new SubnetUtils(cidr);
        subnetUtils.setInclusiveHostCount(true);
        return subnetUtils.getInfo().isInRange(ip);
    }

    public static String getCidrNetmask(final String cidr) {
        return new SubnetUtils(cidr).getInfo().getNetmask();
    }

    /**
     * The CIDR of the network that the gateway lies in, for example ("10.1.2.1",
     * "255.255.255.0") gives "10.1.2.0/24".
     */
    public static String getCidrFromGatewayAndNetmask(final String gateway, final String netmask) {
        SubnetUtils.SubnetInfo info = new SubnetUtils(gateway, netmask).getInfo();
        String signature = info.getCidrSignature();
        return info.getNetworkAddress() + signature.substring(signature.indexOf('/'));
    }

    /**
     * The network address that the gateway lies in.
     */
    public static String getSubNet(final String gateway, final String netmask) {
        return new SubnetUtils(gateway, netmask).getInfo().getNetworkAddress();
    }
}
