package net.evdebex.vsp.acs.client.common.model;

import java.util.List;

import net.evdebex.vsp.acs.client.api.model.VspAclRule;

/**
 * The rules of one ACL update on a network location, with the ingress and egress ACL templates
 * they go into, and what follows from the rules.
 */
public class AclRulesDetails {
    private final List<VspAclRule> vspAclRules;
    private final boolean networkAcl;
    private final Boolean ingressFirewallRules;
    private final String aclNetworkLocationId;
    private final NuageVspObject ingressAclTemplate;
    private final NuageVspObject egressAclTemplate;

    /**
     * @param ingressFirewallRules for firewall rules, whether the list holds ingress rules; null
     *                             for network ACLs and for an empty list
     * @param enabled              true from every caller; it changes nothing
     */
    public AclRulesDetails(final List<VspAclRule> vspAclRules, final boolean networkAcl, final Boolean ingressFirewallRules, final boolean enabled,
            final String aclNetworkLocationId, final NuageVspObject ingressAclTemplate, final NuageVspObject egressAclTemplate) {
        this.vspAclRules = vspAclRules;
        this.networkAcl = networkAcl;
        this.ingressFirewallRules = ingressFirewallRules;
        this.aclNetworkLocationId = aclNetworkLocationId;
        this.ingressAclTemplate = ingressAclTemplate;
        this.egressAclTemplate = egressAclTemplate;
    }

    public List<VspAclRule> getVspAclRules() {
        return vspAclRules;
    }

    public boolean isNetworkAcl() {
        return networkAcl;
    }

    public String getAclNetworkLocationId() {
        return aclNetworkLocationId;
    }

    public NuageVspObject getIngressAclTemplate() {
        return ingressAclTemplate;
    }

    public NuageVspObject getEgressAclTemplate() {
        return egressAclTemplate;
    }

    public String getIngressAclTemplateId() {
        return ingressAclTemplate != null ? ingressAclTemplate.getId() : null;
    }

    public String getEgressAclTemplateId() {
        return egressAclTemplate != null ? egressAclTemplate.getId() : null;
    }

    /**
     * True when every rule is Active and there is at least one: a whole list is being replaced or
     * the network restarted.
     */
    public boolean isAllRulesActive() {
        return !vspAclRules.isEmpty() && vspAclRules.stream().allMatch(rule -> rule.getState() == VspAclRule.ACLState.Active);
    }

    /**
     * A network ACL that allows some egress traffic needs the default rule that blocks the rest of
     * the subnet's ingress traffic.
     */
    public boolean isNeedsBlockRule() {
        return networkAcl && vspAclRules.stream().anyMatch(rule -> rule.getTrafficType() == VspAclRule.ACLTrafficType.Egress
                && rule.getAction() == VspAclRule.ACLAction.Allow
                && (rule.getState() == VspAclRule.ACLState.Add || rule.getState() == VspAclRule.ACLState.Active));
    }

    /**
     * A network ACL covers both directions; a firewall list covers the direction its flag names.
     */
    public boolean hasIngressRules() {
        return networkAcl || Boolean.TRUE.equals(ingressFirewallRules);
    }

    public boolean hasEgressRules() {
        return networkAcl || Boolean.FALSE.equals(ingressFirewallRules);
    }

    /**
     * True when no ingress rule carries the entry's external id. Default entries, whose external
     * id is their network's uuid in parentheses, belong to no rule and are never missing.
     */
    public boolean isMissingIngressRule(final NuageVspObject entry) {
        return isMissingRule(entry, VspAclRule.ACLTrafficType.Ingress);
    }

    public boolean isMissingEgressRule(final NuageVspObject entry) {
        return isMissingRule(entry, VspAclRule.ACLTrafficType.Egress);
    }

    private boolean isMissingRule(final NuageVspObject entry, final VspAclRule.ACLTrafficType trafficType) {
        return !entry.getExternalId().startsWith("(")
                && vspAclRules.stream().noneMatch(rule -> rule.getTrafficType() == trafficType && rule.getUuid().equals(entry.getExternalId()));
    }
}
