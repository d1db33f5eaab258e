package net.evdebex.vsp.acs.client.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One DHCP option: its code, its kind and its values.
 */
public class DhcpOption {
    private final int code;
    private final Dhcp.DhcpOptionType optionType;
    private final List<String> value;

    /**
     * An IP_LIST value is a comma-separated list of addresses; a RAW value is hex digits,
     * optionally separated by ':' or spaces.
     */
    public DhcpOption(final Integer code, final String value) {
        this(code, typeOf(code) == Dhcp.DhcpOptionType.IP_LIST
                ? Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList())
                : Collections.singletonList(value.trim()));
    }

    DhcpOption(final int code, final List<String> value) {
        this.code = code;
        this.optionType = typeOf(code);
        this.value = value;
    }

    private static Dhcp.DhcpOptionType typeOf(final int code) {
        return Dhcp.dhcpCodeToType.entrySet().stream().filter(e -> e.getKey().getCode() == code).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    public int getCode() {
        return code;
    }

    public Dhcp.DhcpOptionType getOptionType() {
        return optionType;
    }

    public List<String> getValue() {
        return value;
    }

    /**
     * The raw value as lowercase hex digits, for example "01:0A" gives "010a".
     */
    public String getValueAsHex() {
        return String.join("", value).replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
    }

    /**
     * The length of the raw value in bytes, as two hex digits.
     */
    public String getLengthAsHex() {
        return String.format("%02x", getValueAsHex().length() / 2);
    }

    public String getCodeAsHex() {
        return String.format("%02x", code);
    }
}
