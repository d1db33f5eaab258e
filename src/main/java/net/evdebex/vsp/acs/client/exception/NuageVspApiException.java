package net.evdebex.vsp.acs.client.exception;

import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.RequestType;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;

/**
 * A failed VSD request, with the HTTP status and the VSD's error code when the server answered.
 */
public class NuageVspApiException extends NuageVspException {
    private static final long serialVersionUID = 1L;

    private final int httpErrorCode;
    private final NuageVspConstants.ErrorCode nuageErrorCode;

    public NuageVspApiException(final String errorMessage) {
        this(errorMessage, null);
    }

    public NuageVspApiException(final String errorMessage, final Throwable cause) {
        this(0, null, errorMessage, cause);
    }

    public NuageVspApiException(final int httpErrorCode, final NuageVspConstants.ErrorCode nuageErrorCode, final String errorMessage, final Throwable cause) {
        super(errorMessage, cause);
        this.httpErrorCode = httpErrorCode;
        this.nuageErrorCode = nuageErrorCode;
    }

    /**
     * The message is a template with three placeholders, filled with the request, the HTTP status
     * and the error details.
     */
    public NuageVspApiException(final int httpErrorCode, final String errorMessage, final NuageVspConstants.ErrorCode nuageErrorCode, final String nuageErrorDetails,
            final NuageVspEntity entityType, final RequestType requestType) {
        this(httpErrorCode, nuageErrorCode, String.format(errorMessage, requestType + " " + entityType, httpErrorCode, nuageErrorDetails), null);
    }

    /**
     * 0 when no HTTP response was received.
     */
    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public NuageVspConstants.ErrorCode getNuageErrorCode() {
        return nuageErrorCode;
    }

    @Override
    public boolean isNoChangeInEntityException() {
        return nuageErrorCode == NuageVspConstants.ErrorCode.NO_CHANGE_IN_ENTITY;
    }
}
