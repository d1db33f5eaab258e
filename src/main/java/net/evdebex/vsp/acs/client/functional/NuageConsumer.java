/*
 * A consumer whose accept may throw the chosen NuageVspException subtype E.
 */
package net.evdebex.vsp.acs.client.functional;

import net.evdebex.vsp.acs.client.exception.NuageVspException;

@FunctionalInterface
public interface NuageConsumer<T, E extends NuageVspException> {
    void accept(final T t) throws E;
}
