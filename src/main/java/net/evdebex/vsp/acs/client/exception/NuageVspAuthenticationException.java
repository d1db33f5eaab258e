/*
 * The exception for a VSD credential refusal: it always carries HTTP status 401 and no VSD error
 * code or cause.
 */
package net.evdebex.vsp.acs.client.exception;

import java.net.HttpURLConnection;

/**
 * The VSD refused the credentials (HTTP 401).
 */
public class NuageVspAuthenticationException extends NuageVspApiException {
    private static final long serialVersionUID = 1L;

    public NuageVspAuthenticationException(final String errorMessage) {
        super(HttpURLConnection.HTTP_UNAUTHORIZED, null, errorMessage, null);
    }
}
