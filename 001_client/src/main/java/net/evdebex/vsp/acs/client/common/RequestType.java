package net.evdebex.vsp.acs.client.common;

public enum RequestType {

    CREATE,
    DELETE,
    MODIFY,
    GETALL,
    GET,
    GETRELATED,
    MODIFYRELATED,
    DELETERELATED,
    HEAD;

    /**
     * Only the three read types count here.
     */
    public boolean isIdempotent() {
        return this == GET || this == GETALL || this == GETRELATED;
    }

    /**
     * The *RELATED types need an id, and also a child entity type.
     */
    public boolean requiresId() {
        return requiresIdAndChildEntityType() || this == GET || this == MODIFY || this == DELETE;
    }

    public boolean requiresIdAndChildEntityType() {
        return this == GETRELATED || this == MODIFYRELATED || this == DELETERELATED;
    }

}
