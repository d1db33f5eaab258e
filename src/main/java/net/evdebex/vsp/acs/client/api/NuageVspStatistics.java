package net.evdebex.vsp.acs.client.api;

import net.evdebex.vsp.acs.client.common.RequestType;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;

/**
 * Handed in by the library's caller to count the calls made to the VSD.
 */
public interface NuageVspStatistics {
    /**
     * Called once for each request, retries included, before it is sent.
     */
    void reportVSDCall(NuageVspEntity entity, RequestType type);
}
