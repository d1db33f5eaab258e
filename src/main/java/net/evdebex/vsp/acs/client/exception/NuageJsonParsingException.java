package net.evdebex.vsp.acs.client.exception;

/**
 * A VSD answer or request body that could not be read or written as JSON.
 */
public class NuageJsonParsingException extends NuageVspApiException {
    private static final long serialVersionUID = 1L;

    public NuageJsonParsingException(final String errorMessage, final Throwable cause) {
        super(errorMessage, cause);
    }
}
