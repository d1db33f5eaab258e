/*
 * Implemented by types that expose a string code through getCode.
 */
package net.evdebex.vsp.acs.client.common.model;

public interface CodedEnum {
    String getCode();
}
