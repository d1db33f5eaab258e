/*
 * Unchecked root of the client's NuageVspException hierarchy, built from a message and an optional
 * cause.
 */
package net.evdebex.vsp.acs.client.exception;

public class NuageVspException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NuageVspException(final String errorMessage) {
        super(errorMessage);
    }

    public NuageVspException(final String errorMessage, final Throwable cause) {
        super(errorMessage, cause);
    }

    /**
     * Always false here; subclasses can override it to flag a particular kind of failure.
     */
    public boolean isNoChangeInEntityException() {
        return false;
    }
}
