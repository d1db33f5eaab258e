package net.evdebex.vsp.acs.client.api;

import java.util.List;
import java.util.Map;

import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

/**
 * Brings a network's VSD domain in line with the cloud platform: firewall rules and network ACLs,
 * static NATs, DHCP options, and the removal of a network or VPC.
 */
public interface NuageVspElementClient {
    /**
     * Applies the firewall rules and DHCP options and removes the stale floating IPs, those not in
     * floatingIpUuids. False, with nothing applied, when a VSD call failed while the network's VSD
     * details were read or while the floating IPs were cleaned.
     */
    boolean implement(VspNetwork vspNetwork, VspDhcpDomainOption vspDhcpOptions, List<VspAclRule> ingressFirewallRules, List<VspAclRule> egressFirewallRules,
            List<String> floatingIpUuids) throws NuageVspException;

    /**
     * Creates and attaches the floating IP of each static NAT, or releases it when revoked.
     */
    void applyStaticNats(VspNetwork vspNetwork, List<VspStaticNat> vspStaticNats) throws NuageVspException;

    /**
     * Writes the rules into the network's ACL templates: added rules are saved, revoked ones
     * removed; a reset only cleans stale entries and checks the default rules.
     */
    void applyAclRules(VspAclRule.ACLType vspAclRuleType, VspNetwork vspNetwork, List<VspAclRule> vspAclRules, boolean networkReset) throws NuageVspException;

    /**
     * Updates the network's DHCP options as it shuts down; true also when it is not on the VSD.
     */
    boolean shutdownNetwork(VspNetwork vspNetwork, VspDhcpDomainOption vspDhcpOptions);

    /**
     * Deletes the VPC's virtual routers and its domain, or the domain template made for it.
     */
    void shutdownVpc(String domainUuid, String vpcUuid, String domainTemplateName, List<String> domainRouterUuids, NetworkRelatedVsdIds networkRelatedVsdIds)
            throws NuageVspException;

    /**
     * Sets extra DHCP options on a NIC's vport; a blank value removes that option.
     */
    void setDhcpOptionsNic(VspNetwork vspNetwork, String nicUuid, Map<Integer, String> extraDhcpOptions) throws NuageVspException;
}
