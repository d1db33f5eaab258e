package net.evdebex.vsp.acs.client.api.model;

/**
 * A cloud platform domain: its uuid, name and path such as "/ROOT/sub".
 */
public class VspDomain extends VspObject {
    private final String uuid;
    private final String name;
    private final String path;

    public VspDomain(final String uuid, final String name, final String path) {
        this.uuid = uuid;
        this.name = name;
        this.path = path;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
