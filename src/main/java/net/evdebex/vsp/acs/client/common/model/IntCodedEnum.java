/*
 * Implemented by types that expose an integer code through getCode.
 */
package net.evdebex.vsp.acs.client.common.model;

public interface IntCodedEnum {
    int getCode();
}
