package net.evdebex.vsp.acs.client.common;

/**
 * The VSD API versions the client speaks. CURRENT is the newest.
 */
public enum NuageVspApiVersion {
    V3_2,
    V4_0,
    V5_0;

    public static final NuageVspApiVersion CURRENT = V5_0;
}
