/*
 * Holds one static NAT's values, set once by the constructor and read back unchanged through
 * getters.
 */
package net.evdebex.vsp.acs.client.api.model;

/**
 * A static NAT: the public IP and its uuid, the NIC it goes to and that NIC's private IP, the VLAN
 * of the floating IP resource, and whether it is revoked.
 */
public class VspStaticNat extends VspObject {
    private final String ipUuid;
    private final String ipAddress;
    /**
     * A Boolean object, so it may be null. Unboxing a null into a boolean throws
     * NullPointerException, unlike the primitive vlanUnderlay below.
     */
    private final Boolean revoke;
    /**
     * Held by reference, so this is the same NIC object the caller passed in. destinationIp is
     * stored separately rather than read from the NIC.
     */
    private final VspNic vspNic;
    private final String destinationIp;
    /**
     * The VLAN uuid, gateway and netmask together describe the floating IP resource. They are
     * stored exactly as given.
     */
    private final String vlanUuid;
    private final String vlanGateway;
    private final String vlanNetmask;
    private final boolean vlanUnderlay;

    public VspStaticNat(final String ipUuid, final String ipAddress, final Boolean revoke, final VspNic vspNic, final String destinationIp, final String vlanUuid,
            final String vlanGateway, final String vlanNetmask, final boolean vlanUnderlay) {
        this.ipUuid = ipUuid;
        this.ipAddress = ipAddress;
        this.revoke = revoke;
        this.vspNic = vspNic;
        this.destinationIp = destinationIp;
        this.vlanUuid = vlanUuid;
        this.vlanGateway = vlanGateway;
        this.vlanNetmask = vlanNetmask;
        this.vlanUnderlay = vlanUnderlay;
    }

    public String getIpUuid() {
        return ipUuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Boolean getRevoke() {
        return revoke;
    }

    public VspNic getVspNic() {
        return vspNic;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public String getVlanUuid() {
        return vlanUuid;
    }

    public String getVlanGateway() {
        return vlanGateway;
    }

    public String getVlanNetmask() {
        return vlanNetmask;
    }

    public boolean isVlanUnderlay() {
        return vlanUnderlay;
    }
}
