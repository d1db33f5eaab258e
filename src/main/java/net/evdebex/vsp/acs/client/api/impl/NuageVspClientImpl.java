package net.evdebex.vsp.acs.client.api.impl;

import java.util.Optional;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.NuageVspApiClient;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

/**
 * Base of the element clients: holds the API and ACL clients and finds where a network lives on
 * the VSD.
 */
public abstract class NuageVspClientImpl {

    protected final NuageVspApiClient nuageVspApiClient;

    protected final NuageVspAclClient nuageVspAclClient;

    protected NuageVspClientImpl(final NuageVspApiClient nuageVspApiClient, final NuageVspAclClient nuageVspAclClient) {
        this.nuageVspApiClient = nuageVspApiClient;
        this.nuageVspAclClient = nuageVspAclClient;
    }

    /**
     * The network's enterprise, domain and subnet; throws when one of them is not on the VSD.
     */
    protected NetworkDetails getAttachedNetworkDetails(final VspNetwork vspNetwork) throws NuageVspException {
        return getAttachedNetworkDetails(true, vspNetwork);
    }

    /**
     * The network's enterprise, domain and subnet. L2 networks use their L2 domain as both domain
     * and subnet. When one of them is not on the VSD, this throws, or returns null when
     * throwExceptionWhenNotFound is false; failing requests always throw.
     */
    protected NetworkDetails getAttachedNetworkDetails(final boolean throwExceptionWhenNotFound, final VspNetwork vspNetwork) throws NuageVspException {
        final String enterpriseId;
        try {
            enterpriseId = nuageVspApiClient.getEnterprise(vspNetwork.getVspDomain().getUuid());
        } catch (NuageVspException e) {
            if (throwExceptionWhenNotFound || e instanceof NuageVspApiException) {
                throw e;
            }
            return null;
        }

        final String domainUuid = vspNetwork.getVpcOrSubnetInfo().getLeft();
        if (vspNetwork.isL2()) {
            Optional<String> l2DomainId = nuageVspApiClient.getDomainId(enterpriseId, vspNetwork, throwExceptionWhenNotFound);
            return l2DomainId.map(id -> new NetworkDetails(enterpriseId, NuageVspEntity.L2DOMAIN, id, domainUuid, NuageVspEntity.L2DOMAIN, id)).orElse(null);
        }

        Pair<String, String> domainAndSubnetId = nuageVspApiClient.getDomainAndSubnetId(enterpriseId, vspNetwork, throwExceptionWhenNotFound);
        if (domainAndSubnetId == null) {
            return null;
        }
        return new NetworkDetails(enterpriseId, NuageVspEntity.DOMAIN, domainAndSubnetId.getLeft(), domainUuid, NuageVspEntity.SUBNET, domainAndSubnetId.getRight());
    }
}
