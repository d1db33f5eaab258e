package net.evdebex.vsp.acs.client.common.model;

/**
 * Where a network lives on the VSD: its enterprise, its domain (DOMAIN or L2DOMAIN) with the
 * domain's external uuid, and its subnet (SUBNET, or the L2DOMAIN itself).
 */
public class NetworkDetails {
    private final String enterpriseId;
    private final NuageVspEntity domainType;
    private final String domainId;
    private final String domainUuid;
    private final NuageVspEntity subnetType;
    private final String subnetId;

    public NetworkDetails(final String enterpriseId, final NuageVspEntity domainType, final String domainId, final String domainUuid, final NuageVspEntity subnetType,
            final String subnetId) {
        this.enterpriseId = enterpriseId;
        this.domainType = domainType;
        this.domainId = domainId;
        this.domainUuid = domainUuid;
        this.subnetType = subnetType;
        this.subnetId = subnetId;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public NuageVspEntity getDomainType() {
        return domainType;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainUuid() {
        return domainUuid;
    }

    public NuageVspEntity getSubnetType() {
        return subnetType;
    }

    public String getSubnetId() {
        return subnetId;
    }
}
