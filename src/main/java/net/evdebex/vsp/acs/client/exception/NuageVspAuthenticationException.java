package net.evdebex.vsp.acs.client.exception;

/**
 * The VSD refused the credentials (HTTP 401).
 */
public class NuageVspAuthenticationException extends NuageVspApiException {
    private static final long serialVersionUID = 1L;

    public NuageVspAuthenticationException(final String errorMessage) {
        super(401, null, errorMessage, null);
    }
}
