/*
 * A supplier whose get may throw NuageVspException.
 */
package net.evdebex.vsp.acs.client.functional;

import net.evdebex.vsp.acs.client.exception.NuageVspException;

@FunctionalInterface
public interface NuageSupplier<T> {
    T get() throws NuageVspException;
}
