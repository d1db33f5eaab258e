/*
 * NuageVspApiException subtype that carries only a message, with no cause.
 */
package net.evdebex.vsp.acs.client.exception;

public class UnsupportedNuageEntityException extends NuageVspApiException {
    private static final long serialVersionUID = 1L;

    public UnsupportedNuageEntityException(final String errorMessage) {
        super(errorMessage);
    }
}
