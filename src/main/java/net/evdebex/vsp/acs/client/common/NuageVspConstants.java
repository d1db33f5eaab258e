package net.evdebex.vsp.acs.client.common;

import net.evdebex.vsp.acs.client.common.model.IntCodedEnum;

/**
 * Enumerations of values the VSD sends or takes.
 */
public final class NuageVspConstants {

    private NuageVspConstants() {
    }

    /**
     * The VSD's internal error codes, as carried by the internalErrorCode field of an error body.
     */
    public enum ErrorCode implements IntCodedEnum {
        RESOURCE_NOT_FOUND(2001),
        NO_CHANGE_IN_ENTITY(2002),
        DUPLICATE_ACL_PRIORITY(2003);

        private final int code;

        ErrorCode(final int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }

    /**
     * The kinds of shared network resource: FLOATING holds floating IPs, PUBLIC backs the subnets
     * of shared networks.
     */
    public enum SharedNetworkType {
        FLOATING,
        PUBLIC
    }

    public enum AddressSpoofing {
        ENABLED,
        INHERITED
    }
}
