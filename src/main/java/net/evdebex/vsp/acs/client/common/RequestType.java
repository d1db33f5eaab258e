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
     * The *RELATED types need an id, and also a child entity type. HEAD checks one entity by its id.
     */
    public boolean requiresId() {
        return requiresIdAndChildEntityType() || this == GET || this == MODIFY || this == DELETE || this == HEAD;
    }

    public boolean requiresIdAndChildEntityType() {
        return this == GETRELATED || this == MODIFYRELATED || this == DELETERELATED;
    }

}
