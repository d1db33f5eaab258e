/*
 * A NuageVspApiException subtype built from a message and, optionally, an underlying cause.
 */
package net.evdebex.vsp.acs.client.exception;

public class NuageVspConnectivityException extends NuageVspApiException {
    private static final long serialVersionUID = 1L;

    public NuageVspConnectivityException(final String errorMessage) {
        super(errorMessage);
    }

    public NuageVspConnectivityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
