/*
 * Unchecked NuageVspException subtype that carries only a message, with no cause.
 */
package net.evdebex.vsp.acs.client.exception;

public class NuageVspUnsupportedRequestException extends NuageVspException {
    private static final long serialVersionUID = 1L;

    public NuageVspUnsupportedRequestException(final String errorMessage) {
        super(errorMessage);
    }
}
