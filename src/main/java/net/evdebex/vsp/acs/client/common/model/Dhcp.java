package net.evdebex.vsp.acs.client.common.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/**
 * The DHCP options the client can set, with the kind of value each takes.
 */
public interface Dhcp {

    /**
     * IP_LIST and STRING options are sent as their code and values; RAW options as hex code,
     * length and value, the value being given in hex.
     */
    enum DhcpOptionType {
        IP_LIST,
        STRING,
        RAW
    }

    enum DhcpOptionCode implements IntCodedEnum {
        DNS_SERVERS(6),
        HOSTNAME(12),
        DOMAIN_NAME(15),
        NTP_SERVERS(42),
        VENDOR_SPECIFIC(43),
        TFTP_SERVER_NAME(66),
        BOOTFILE_NAME(67);

        private final int code;

        DhcpOptionCode(final int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }

    Map<DhcpOptionCode, DhcpOptionType> dhcpCodeToType = ImmutableMap.<DhcpOptionCode, DhcpOptionType>builder()
            .put(DhcpOptionCode.DNS_SERVERS, DhcpOptionType.IP_LIST)
            .put(DhcpOptionCode.HOSTNAME, DhcpOptionType.STRING)
            .put(DhcpOptionCode.DOMAIN_NAME, DhcpOptionType.STRING)
            .put(DhcpOptionCode.NTP_SERVERS, DhcpOptionType.IP_LIST)
            .put(DhcpOptionCode.VENDOR_SPECIFIC, DhcpOptionType.RAW)
            .put(DhcpOptionCode.TFTP_SERVER_NAME, DhcpOptionType.STRING)
            .put(DhcpOptionCode.BOOTFILE_NAME, DhcpOptionType.STRING)
            .build();

    /**
     * The options every network gets from its DNS settings; they can't be set on a NIC.
     */
    Set<DhcpOptionCode> defaultDhcpOptions = ImmutableSet.of(DhcpOptionCode.DNS_SERVERS, DhcpOptionCode.DOMAIN_NAME);
}
