package net.evdebex.vsp.acs.client.common.model;

import net.evdebex.vsp.acs.client.common.NuageVspConstants;

/**
 * The error body of a failed VSD request, read by Gson.
 */
public class NuageVspError {
    private NuageVspConstants.ErrorCode internalErrorCode;
    private String description;
    private String stackTrace;

    public NuageVspError(final NuageVspConstants.ErrorCode internalErrorCode, final String description, final String stackTrace) {
        this.internalErrorCode = internalErrorCode;
        this.description = description;
        this.stackTrace = stackTrace;
    }

    public NuageVspConstants.ErrorCode getInternalErrorCode() {
        return internalErrorCode;
    }

    public void setInternalErrorCode(final NuageVspConstants.ErrorCode internalErrorCode) {
        this.internalErrorCode = internalErrorCode;
    }

    /**
     * The details of the error, or its description when the body has no details.
     */
    public String getStackTrace() {
        return stackTrace != null ? stackTrace : description;
    }
}
