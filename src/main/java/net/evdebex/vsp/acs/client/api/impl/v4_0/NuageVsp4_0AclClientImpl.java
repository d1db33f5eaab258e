/*
 * Makes the ACL client for API version 4_0 by reusing the base implementation unchanged, passing
 * the REST API on.
 */
package net.evdebex.vsp.acs.client.api.impl.v4_0;

import net.evdebex.vsp.acs.client.api.impl.NuageVspAclClientImpl;
import net.evdebex.vsp.acs.client.api.impl.NuageVspRestApi;

public class NuageVsp4_0AclClientImpl extends NuageVspAclClientImpl {

    public NuageVsp4_0AclClientImpl(NuageVspRestApi api) {
        super(api);
    }
}
