/*
 * Wraps a list of NuageVspObject entries, and getVersions returns the same list instance it
 * received.
 */
package net.evdebex.vsp.acs.client.common.model;

import java.util.List;

public class NuageVspVersions {
    private final List<NuageVspObject> versions;

    public NuageVspVersions(List<NuageVspObject> versions) {
        this.versions = versions;
    }

    public List<NuageVspObject> getVersions() {
        return versions;
    }
}
