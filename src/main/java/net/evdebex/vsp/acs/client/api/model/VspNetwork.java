/*
 * Holds one network's settings as values fixed at build time, filled through the nested Builder
 * and read through getters and a few derived answers. The network type is private and exposed only
 * as the isL2, isVpc and isShared tests. shouldReuseDomain, getVpcOrSubnetInfo and
 * getSubnetExternalId turn that type into the domain and subnet choices that callers need. A
 * caller builds fresh values, or loads an existing network with fromObject, changes some fields
 * and calls build. The address range list and the VSD id holder are passed along by reference, not
 * copied.
 */
package net.evdebex.vsp.acs.client.api.model;

import java.util.Collections;
import java.util.List;

import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.common.utils.UuidUtils;

/**
 * A cloud platform network: an isolated L2 or L3 network, a VPC tier or a shared network, with
 * its addressing, owner, policies and the VSD ids known for it.
 */
public class VspNetwork extends VspObject {

    public enum NetworkType {
        L2,
        L3,
        Vpc,
        Shared
    }

    private final long id;
    private final String uuid;
    private final String name;
    /**
     * No getter returns this; callers see it only through isL2, isVpc, isShared and the methods
     * built on them. An L3 network answers false to all three.
     */
    private final NetworkType networkType;
    private final String cidr;
    private final String gateway;
    private final String accountUuid;
    private final String accountName;
    private final VspDomain vspDomain;
    /**
     * The VPC uuid and name have no getters of their own. They are read only by
     * getVpcOrSubnetInfo, and only for VPC tiers.
     */
    private final String vpcUuid;
    private final String vpcName;
    private final String domainTemplateName;
    private final String virtualRouterIp;
    /**
     * Kept exactly as handed in by the builder, and empty when the builder's list was never set.
     */
    private final List<VspAddressRange> addressRanges;
    private final boolean publicAccess;
    private final boolean egressDefaultPolicy;
    private final boolean vlanUnderlay;
    private final boolean firewallServiceSupported;
    private final NetworkRelatedVsdIds networkRelatedVsdIds;

    private VspNetwork(final Builder builder) {
        this.id = builder.id;
        this.uuid = builder.uuid;
        this.name = builder.name;
        this.networkType = builder.networkType;
        this.cidr = builder.cidr;
        this.gateway = builder.gateway;
        this.accountUuid = builder.accountUuid;
        this.accountName = builder.accountName;
        this.vspDomain = builder.vspDomain;
        this.vpcUuid = builder.vpcUuid;
        this.vpcName = builder.vpcName;
        this.domainTemplateName = builder.domainTemplateName;
        this.virtualRouterIp = builder.virtualRouterIp;
        this.addressRanges = builder.addressRanges;
        this.publicAccess = builder.publicAccess;
        this.egressDefaultPolicy = builder.egressDefaultPolicy;
        this.vlanUnderlay = builder.vlanUnderlay;
        this.firewallServiceSupported = builder.firewallServiceSupported;
        this.networkRelatedVsdIds = builder.networkRelatedVsdIds;
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getCidr() {
        return cidr;
    }

    public String getGateway() {
        return gateway;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getAccountName() {
        return accountName;
    }

    public VspDomain getVspDomain() {
        return vspDomain;
    }

    public String getDomainTemplateName() {
        return domainTemplateName;
    }

    public String getVirtualRouterIp() {
        return virtualRouterIp;
    }

    public List<VspAddressRange> getAddressRanges() {
        return addressRanges;
    }

    public NetworkRelatedVsdIds getNetworkRelatedVsdIds() {
        return networkRelatedVsdIds;
    }

    public boolean isL2() {
        return networkType == NetworkType.L2;
    }

    public boolean isVpc() {
        return networkType == NetworkType.Vpc;
    }

    public boolean isShared() {
        return networkType == NetworkType.Shared;
    }

    public boolean isPublicAccess() {
        return publicAccess;
    }

    public boolean isEgressDefaultPolicy() {
        return egressDefaultPolicy;
    }

    public boolean isVlanUnderlay() {
        return vlanUnderlay;
    }

    public boolean isFirewallServiceSupported() {
        return firewallServiceSupported;
    }

    /**
     * A VPC tier reuses its VPC's domain, and a shared network's further address range its network's
     * domain, where its own subnet may still be missing.
     */
    public boolean shouldReuseDomain() {
        // L2 and L3 networks give false here.
        return isVpc() || isShared();
    }

    /**
     * The external id and description of the domain level: the VPC's uuid and name for a VPC
     * tier, else the network's own.
     */
    public Pair<String, String> getVpcOrSubnetInfo() {
        // Example: a tier with vpcUuid "v1", vpcName "web" and uuid "n1" gives ("v1", "web"),
        // while the same values on an L3 network give ("n1", its name). A VPC tier whose VPC
        // fields were never set gives a pair of nulls.
        return isVpc() ? Pair.of(vpcUuid, vpcName) : Pair.of(uuid, name);
    }

    /**
     * The subnet's external id: the network uuid, or for a shared network the uuid derived from
     * the network uuid and its gateway.
     */
    public String getSubnetExternalId() {
        // Only for a shared network does the gateway enter the result, so there the id depends on
        // both uuid and gateway. Every other type returns the uuid unchanged, whatever the gateway
        // holds.
        return isShared() ? UuidUtils.generateUuidFromExternalIdAndIp(uuid, gateway) : uuid;
    }

    public static class Builder extends VspBuilder<Builder, VspNetwork> {
        private long id;
        private String uuid;
        private String name;
        /**
         * Defaults to L3, so a network built without a type is treated as isolated L3: not L2, not
         * a VPC tier, not shared.
         */
        private NetworkType networkType = NetworkType.L3;
        private String cidr;
        private String gateway;
        private String accountUuid;
        private String accountName;
        private VspDomain vspDomain;
        private String vpcUuid;
        private String vpcName;
        private String domainTemplateName;
        private String virtualRouterIp;
        /**
         * Starts empty rather than null, so getAddressRanges returns a list for networks that were
         * given no ranges.
         */
        private List<VspAddressRange> addressRanges = Collections.emptyList();
        private boolean publicAccess;
        private boolean egressDefaultPolicy;
        private boolean vlanUnderlay;
        private boolean firewallServiceSupported;
        /**
         * Each builder starts with its own holder, built from a fresh NetworkRelatedVsdIds.Builder
         * with no setter called. getNetworkRelatedVsdIds is therefore not null unless null is set
         * explicitly.
         */
        private NetworkRelatedVsdIds networkRelatedVsdIds = new NetworkRelatedVsdIds.Builder().build();

        public Builder id(final long id) {
            this.id = id;
            return this;
        }

        public Builder uuid(final String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder networkType(final NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder cidr(final String cidr) {
            this.cidr = cidr;
            return this;
        }

        public Builder gateway(final String gateway) {
            this.gateway = gateway;
            return this;
        }

        public Builder accountUuid(final String accountUuid) {
            this.accountUuid = accountUuid;
            return this;
        }

        public Builder accountName(final String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder vspDomain(final VspDomain vspDomain) {
            this.vspDomain = vspDomain;
            return this;
        }

        public Builder vpcUuid(final String vpcUuid) {
            this.vpcUuid = vpcUuid;
            return this;
        }

        public Builder vpcName(final String vpcName) {
            this.vpcName = vpcName;
            return this;
        }

        public Builder domainTemplateName(final String domainTemplateName) {
            this.domainTemplateName = domainTemplateName;
            return this;
        }

        public Builder virtualRouterIp(final String virtualRouterIp) {
            this.virtualRouterIp = virtualRouterIp;
            return this;
        }

        public Builder addressRanges(final List<VspAddressRange> addressRanges) {
            this.addressRanges = addressRanges;
            return this;
        }

        public Builder publicAccess(final boolean publicAccess) {
            this.publicAccess = publicAccess;
            return this;
        }

        public Builder egressDefaultPolicy(final boolean egressDefaultPolicy) {
            this.egressDefaultPolicy = egressDefaultPolicy;
            return this;
        }

        public Builder vlanUnderlay(final boolean vlanUnderlay) {
            this.vlanUnderlay = vlanUnderlay;
            return this;
        }

        public Builder firewallServiceSupported(final boolean firewallServiceSupported) {
            this.firewallServiceSupported = firewallServiceSupported;
            return this;
        }

        public Builder networkRelatedVsdIds(final NetworkRelatedVsdIds networkRelatedVsdIds) {
            this.networkRelatedVsdIds = networkRelatedVsdIds;
            return this;
        }

        @Override
        public Builder fromObject(final VspNetwork network) {
            this.id = network.id;
            this.uuid = network.uuid;
            this.name = network.name;
            this.networkType = network.networkType;
            this.cidr = network.cidr;
            this.gateway = network.gateway;
            this.accountUuid = network.accountUuid;
            this.accountName = network.accountName;
            this.vspDomain = network.vspDomain;
            this.vpcUuid = network.vpcUuid;
            this.vpcName = network.vpcName;
            this.domainTemplateName = network.domainTemplateName;
            this.virtualRouterIp = network.virtualRouterIp;
            this.addressRanges = network.addressRanges;
            this.publicAccess = network.publicAccess;
            this.egressDefaultPolicy = network.egressDefaultPolicy;
            this.vlanUnderlay = network.vlanUnderlay;
            this.firewallServiceSupported = network.firewallServiceSupported;
            this.networkRelatedVsdIds = network.networkRelatedVsdIds;
            return this;
        }

        @Override
        public VspNetwork build() {
            // Each call makes a new network from the current builder values, and the builder can
            // be changed and built again afterwards.
            return new VspNetwork(this);
        }
    }
}
