/*
 * Empty serializable base type with no members of its own.
 */
package net.evdebex.vsp.acs.client.api.model;

import java.io.Serializable;

class VspObject implements Serializable {

}
