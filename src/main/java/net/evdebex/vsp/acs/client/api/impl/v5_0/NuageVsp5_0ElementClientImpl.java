/*
 * Element client for API version 5_0 that inherits all behaviour except how a network's ACL
 * template priority is derived.
 */
package net.evdebex.vsp.acs.client.api.impl.v5_0;

import java.util.Objects;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.NuageVspApiClient;
import net.evdebex.vsp.acs.client.api.impl.NuageVspElementClientImpl;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;

public class NuageVsp5_0ElementClientImpl extends NuageVspElementClientImpl {

    public NuageVsp5_0ElementClientImpl(NuageVspApiClient nuageVspApiClient, NuageVspAclClient nuageVspAclClient) {
        super(nuageVspApiClient, nuageVspAclClient);
    }

    /**
     * Priority comes from Objects.hash of the network id, which equals 31 plus the id's hashCode:
     * an id hashing to 5 gives 36, a null id gives 31, and results can be negative.
     */
    @Override
    protected int getAclTemplatePriority(VspNetwork vspNetwork) {
        return Objects.hash(vspNetwork.getId());
    }
}
