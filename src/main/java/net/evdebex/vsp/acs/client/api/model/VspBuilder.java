/*
 * Base for builders that fill from an existing model object and then build one.
 */
package net.evdebex.vsp.acs.client.api.model;

abstract class VspBuilder<B extends VspBuilder, T> {

    public abstract B fromObject(T value);

    public abstract T build();
}
