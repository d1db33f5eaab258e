/*
 * Holds one NIC's values, all set once by the constructor and read back through getters that add
 * no logic.
 */
package net.evdebex.vsp.acs.client.api.model;

/**
 * A VM's network interface: its uuid, MAC and IP, an optional secondary IP, and whether it uses a
 * static IP and needs address spoofing.
 */
public class VspNic extends VspObject {
    private final String uuid;
    private final String macAddress;
    private final String ip;
    /**
     * A Boolean object, so it can be null as well as true or false. Unboxing a null from
     * getUseStaticIp into a primitive boolean throws NullPointerException.
     */
    private final Boolean useStaticIp;
    /**
     * The secondary IP's uuid and address belong together, and nothing here requires them to be
     * present.
     */
    private final String secondaryIpUuid;
    private final String secondaryIpAddress;
    private final boolean requiresSpoofing;

    public VspNic(final String uuid, final String macAddress, final String ip, final Boolean useStaticIp, final String secondaryIpUuid, final String secondaryIpAddress,
            final boolean requiresSpoofing) {
        this.uuid = uuid;
        this.macAddress = macAddress;
        this.ip = ip;
        this.useStaticIp = useStaticIp;
        this.secondaryIpUuid = secondaryIpUuid;
        this.secondaryIpAddress = secondaryIpAddress;
        this.requiresSpoofing = requiresSpoofing;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIp() {
        return ip;
    }

    public Boolean getUseStaticIp() {
        return useStaticIp;
    }

    public String getSecondaryIpUuid() {
        return secondaryIpUuid;
    }

    public String getSecondaryIpAddress() {
        return secondaryIpAddress;
    }

    public boolean isRequiresSpoofing() {
        return requiresSpoofing;
    }
}
