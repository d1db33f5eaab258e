/*
 * Brings a network's VSP state in line with the caller's view: stale floating IPs, static NAT,
 * firewall and network ACL entries, DHCP/DNS options and VPC teardown, all through the inherited
 * nuageVspApiClient. Each public entry point first resolves the network's VSP enterprise, domain
 * and subnet with getAttachedNetworkDetails. It then looks objects up by external ID and creates,
 * updates or deletes them to match the input. ACL work starts in applyAclRules, which either
 * resets a network through resetAllAclRulesInTheNetwork and deleteStaleACLEntries or walks each
 * rule through updateACLEntriesInVsp, revokeACLItems and createOrModifyACLitems. The class keeps
 * no state between calls apart from the client and its logger.
 */
package net.evdebex.vsp.acs.client.api.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evdebex.vsp.acs.client.api.NuageVspApiClient;
import net.evdebex.vsp.acs.client.api.NuageVspElementClient;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.common.model.AclRulesDetails;
import net.evdebex.vsp.acs.client.common.model.DhcpOptions;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.model.StaleAclRulesDetails;
import net.evdebex.vsp.acs.client.common.utils.Logger;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

/**
 * Nuage VSP Client operations for Nuage VSP Network Service Provider in CloudStack and it internally makes various
 * REST calls to the VSP and applies the models rules.
 */
public class NuageVspElementClientImpl extends NuageVspClientImpl implements NuageVspElementClient {
    /**
     * Per-instance logger; every message written through it is diagnostic, and no method result
     * here depends on it.
     */
    private final Logger s_logger = new Logger(NuageVspElementClientImpl.class);

    /**
     * Constructs the Nuage VSP Client
     *
     * @param nuageVspApiClient Nuage VSP API client instance
     */
    public NuageVspElementClientImpl(NuageVspApiClient nuageVspApiClient) {
        // The client goes to the parent constructor; every VSP call below uses the inherited
        // nuageVspApiClient field.
        super(nuageVspApiClient);
    }

    /**
     * Works in a fixed order: ingress then egress firewall ACLs, then DHCP options, then removal
     * of floating IPs in the network's VSP domain that are absent from floatingIpUuids. It returns
     * true after logging when the attached details cannot be looked up, and true when the sync
     * finishes. It returns false only when a NuageVspApiException comes out of the DHCP/FIP stage.
     * A NuageVspException from applyAclRules is thrown outside that try block, so it reaches the
     * caller.
     */
    @Override
    public boolean implement(VspNetwork vspNetwork, VspDhcpDomainOption vspDhcpOptions, List<VspAclRule> ingressFirewallRules,
                             List<VspAclRule> egressFirewallRules, List<String> floatingIpUuids) throws NuageVspException {
        NetworkDetails attachedNetworkDetails;
        try {
            // This lookup supplies the enterprise, domain and subnet IDs that every later step
            // reuses; if it fails, nothing below runs.
            attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);
        } catch (NuageVspApiException exception) {
            s_logger.error("Exception occurred while executing implement API. So, FIP clean up could not be execued successfully. " +
                            "Retry restarting the network " + vspNetwork.getName());
            return true;
        }

        s_logger.debug("Starting the sync for network " + vspNetwork.getName() + " at " + new Date());
        // Firewall rules are synced only for non-VPC networks that offer the firewall service.
        // Each list goes in its own applyAclRules call with networkReset false, so it takes the
        // per-rule add/revoke path, and applyAclRules reads the traffic direction from the first
        // rule of each list.
        if (!vspNetwork.isVpc() && vspNetwork.isFirewallServiceSupported()) {
            s_logger.debug("Started Sync Ingress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());
            applyAclRules(VspAclRule.ACLType.Firewall, vspNetwork, ingressFirewallRules, false);
            s_logger.debug("Finished Sync Ingress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());

            s_logger.debug("Started Sync Egress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());
            applyAclRules(VspAclRule.ACLType.Firewall, vspNetwork, egressFirewallRules, false);
            s_logger.debug("Finished Sync Egress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());
        }

        s_logger.debug("Started Sync of Static NAT for network " + vspNetwork.getName() + " at " + new Date());
        try {
            // DHCP options are pushed before the FIP cleanup; updateDhcpOptions logs and absorbs
            // its own NuageVspException, so a DNS sync failure does not stop the cleanup that
            // follows.
            updateDhcpOptions(vspNetwork, vspDhcpOptions, attachedNetworkDetails);

            // The filter selects floating IPs by external ID prefix: for domain UUID d1 it reads
            // "<externalID attribute> beginswith 'd1'", so it matches every FIP in the domain
            // whose external ID starts with that UUID.
            String fipExternalIdFilter = NuageVspAttribute.EXTERNAL_ID.getAttributeName() + " beginswith '" +
                    attachedNetworkDetails.getDomainUuid() + "'";
            String floatingIpsAssoToNetwork = nuageVspApiClient.findEntityUsingFilter(attachedNetworkDetails.getDomainType(),
                    attachedNetworkDetails.getDomainId(), NuageVspEntity.FLOATING_IP, fipExternalIdFilter);
            // Cleanup runs only for networks without public access, and only when the query
            // returned a non-blank JSON body; a public-access network keeps every FIP.
            if (!vspNetwork.isPublicAccess() && StringUtils.isNotBlank(floatingIpsAssoToNetwork)) {
                List<NuageVspObject> fips = nuageVspApiClient.parseJson(floatingIpsAssoToNetwork, NuageVspEntity.FLOATING_IP);
                for (NuageVspObject fip : fips) {
                    String fipId = (String) fip.get(NuageVspAttribute.ID);
                    String externalId = (String) fip.get(NuageVspAttribute.EXTERNAL_ID);
                    String fipIp = (String) fip.get(NuageVspAttribute.FLOATING_IP_ADDRESS);
                    // The ACS UUID is the part of the external ID after the first colon: "d1:ip42"
                    // yields "ip42". With no colon, indexOf returns -1 and the whole external ID
                    // is compared. Any FIP whose UUID is not in floatingIpUuids is treated as
                    // stale.
                    if (!floatingIpUuids.contains(externalId.substring(externalId.indexOf(":") + 1))) {
                        s_logger.debug("Floating IP " + fipIp + " with " + externalId + " does not exists in ACS network "
                                + vspNetwork.getName() + ". So, processing to clean the stale FIP from VSP");
                        String vportJson = null;
                        // A failed VPort lookup is only logged at debug level; vportJson stays
                        // null, no VPort is detached, and the FIP deletion below still runs.
                        try {
                            vportJson = nuageVspApiClient.getResources(NuageVspEntity.FLOATING_IP,
                                    fipId, NuageVspEntity.VPORT);
                        } catch (NuageVspApiException e) {
                            s_logger.debug("Failed to get VPorts from VSP during FIP clean up. " + e.getMessage());
                        }
                        if (StringUtils.isNotBlank(vportJson)) {
                            List<NuageVspObject> vports = nuageVspApiClient.parseJson(vportJson, NuageVspEntity.VPORT);
                            // Only VPorts whose floating IP reference equals this FIP's ID are
                            // detached, by setting their floating IP ID to null; VPorts pointing
                            // elsewhere are left untouched.
                            for (NuageVspObject vport : vports) {
                                if (StringUtils.equals((String) vport.get(NuageVspAttribute.VPORT_FLOATING_IP_ID), fipId)) {
                                    String vportId = (String) vport.get(NuageVspAttribute.ID);
                                    nuageVspApiClient.updateVPortWithFloatingIPId(vportId, null);
                                    s_logger.debug("Found a VPort " + vport + " that is associated the stale " +
                                            "FIP in network " + vspNetwork.getName() + ". " +
                                            "Removed the association to clean the FIP " + fipIp);
                                }
                            }
                        }
                        s_logger.debug("Clean the stale FIP " + fipIp + " associated to network " +
                                vspNetwork.getName() + " from VSP");
                        // The FIP is deleted after every matching VPort has been detached from it.
                        nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.FLOATING_IP, fipId);
                    }
                }
            }
            return true;
        } catch (NuageVspApiException exception) {
            s_logger.error("Exception occurred while executing implement API. So, FIP clean up could not be execued successfully. " +
                    "Retry restarting the network " + vspNetwork.getName());
            return false;
        }
    }

    /**
     * Check the network uses Preconfigured Domain Template
     *
     * @param enterpriseId        enterprise ID
     * @param networkUuid         network uuid
     * @param domainTemplateName  domain template name
     * @throws NuageVspException throws when executing the API fails
     */
    private boolean usesPreconfiguredDomainTemplate(String enterpriseId, String networkUuid, String domainTemplateName) throws NuageVspException {
        // Reads the domain template ID recorded on the enterprise's VSP domain whose external UUID
        // is networkUuid.
        String networkDomainTemplateId = (String) nuageVspApiClient.findFieldValueByExternalUuid(
                NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, networkUuid,
                NuageVspAttribute.DOMAIN_TEMPLATE_ID.getAttributeName());
        // Looks up the enterprise's domain template by name and takes its ID from the returned
        // JSON.
        String domainTemplateEntity = nuageVspApiClient.findEntityUsingFilter(
                NuageVspEntity.ENTERPRISE, enterpriseId,
                NuageVspEntity.DOMAIN_TEMPLATE, NuageVspAttribute.NAME, domainTemplateName);
        String domainTemplateId = nuageVspApiClient.getEntityId(domainTemplateEntity, NuageVspEntity.DOMAIN_TEMPLATE);
        // True only when both IDs are non-blank and equal. A domain built from some other template
        // gives false, and so does a template name with no match in the enterprise.
        return StringUtils.isNotBlank(networkDomainTemplateId) && StringUtils.isNotBlank(domainTemplateId) &&
                networkDomainTemplateId.equals(domainTemplateId);
    }

    /**
     * Handles each static NAT in list order against the network's VSP domain: every revoke calls
     * releaseFIPFromVsp and every other entry calls applyStaticNatInVsp. An exception from any
     * call ends the loop, and later entries are left unprocessed.
     */
    @Override
    public void applyStaticNats(VspNetwork vspNetwork, List<VspStaticNat> vspStaticNats) throws NuageVspException {
        NetworkDetails attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);

        for (VspStaticNat vspStaticNat : vspStaticNats) {
            // Both NIC-derived values are null when the entry carries no NIC; in that case
            // vspNicUuid goes to the VPort lookup below as null.
            String vspNicUuid = vspStaticNat.getVspNic() != null ? vspStaticNat.getVspNic().getUuid() : null;
            String vspNicSecondaryIpUuid = vspStaticNat.getVspNic() != null ? vspStaticNat.getVspNic().getSecondaryIpUuid() : null;

            // A revoke for a NIC with no MAC address releases the floating IP with a null VPort ID
            // and skips the VPort lookup entirely.
            if (vspStaticNat.getVspNic() != null && vspStaticNat.getVspNic().getMacAddress() == null &&
                    vspStaticNat.getRevoke() == Boolean.TRUE) {
                s_logger.debug("VM is getting deleted with out disabling the Static NAT " + vspStaticNat.getIpAddress() + "(" +
                        vspStaticNat.getIpUuid() + ")" + ". So, floating IP is disassociated from VM and is deleted from VSP");
                nuageVspApiClient.releaseFIPFromVsp(attachedNetworkDetails, null, vspStaticNat.getIpUuid(), vspNicSecondaryIpUuid);
                continue;
            }

            // The VPort is found inside the attached domain by the NIC UUID used as external UUID;
            // the same ID serves both the release and the apply branch.
            String vportId = nuageVspApiClient.findEntityIdByExternalUuid(attachedNetworkDetails.getDomainType(),
                    attachedNetworkDetails.getDomainId(), NuageVspEntity.VPORT, vspNicUuid);

            // A null revoke flag fails this comparison, so such an entry takes the apply branch.
            if (vspStaticNat.getRevoke() == Boolean.TRUE) {
                s_logger.debug("Static NAT " + vspStaticNat.getIpAddress() + "(" + vspStaticNat.getIpUuid() +
                        ") is deleted from the VM. " + "So, disassociate the Floating IP from VM's VPort " + vportId +
                        " and delete the Floating IP");
                nuageVspApiClient.releaseFIPFromVsp(attachedNetworkDetails, vportId, vspStaticNat.getIpUuid(), vspNicSecondaryIpUuid);
            } else {
                s_logger.debug("Static NAT " + vspStaticNat.getIpAddress() + "(" + vspStaticNat.getIpUuid() +
                        ") is associated to the VM. " + "So, create a new Floating IP " +
                        vspStaticNat.getIpAddress() + " and associate it to VM with VPort " + vportId);
                nuageVspApiClient.applyStaticNatInVsp(attachedNetworkDetails, vportId, vspStaticNat);
            }
        }
    }

    /**
     * Entry point for firewall and network ACL sync. It returns without touching the VSP when the
     * network lookup fails, when the domain ID or subnet ID is blank, or when the domain uses the
     * preconfigured template, where it throws if any rule is not a revoke. Otherwise it resets the
     * network's ACLs when networkReset is set, or applies the rules one by one when both ingress
     * and egress template IDs were found.
     */
    @Override
    public void applyAclRules(VspAclRule.ACLType vspAclRuleType, VspNetwork vspNetwork,
                              List<VspAclRule> vspAclRules, boolean networkReset) throws NuageVspException {
        // random is 0 to 999 and appears only in the final debug line next to the elapsed time, as
        // a label for that line.
        final int random = RandomUtils.nextInt(1000);
        final long initialStartTime = System.currentTimeMillis();
        String ingressACLTempId = null;
        String egressACLTempId = null;
        Boolean ingressFirewallRules = null;
        // A null list becomes an empty one so that size() and the rule loops further down can run.
        if (vspAclRules == null) {
            vspAclRules = Lists.newArrayList();
        }

        // For firewall rules the whole list is assumed to share the first rule's direction:
        // [Ingress, ...] gives true and [Egress, ...] gives false. The value stays null for
        // network ACLs or an empty list.
        if (CollectionUtils.isNotEmpty(vspAclRules) && vspAclRuleType == VspAclRule.ACLType.Firewall) {
            ingressFirewallRules = vspAclRules.get(0).getTrafficType() == VspAclRule.ACLTrafficType.Ingress;
        }

        NetworkDetails attachedNetworkDetails;
        // Any NuageVspException from the lookup, not only an API failure, is logged at debug level
        // and the method returns quietly. A missing enterprise or domain therefore gives the
        // caller no error.
        try {
            attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);
        } catch (NuageVspException e) {
            s_logger.debug("Enterprise or Domain does not exists in VSP. So, ACLs update is ignored for network " +
                    vspNetwork.getName() + ". " + e.getMessage());
            return;
        }

        // With the preconfigured template only revocations are accepted. An empty list, or one
        // where every rule is Revoke, returns with nothing sent to the VSP; the first non-Revoke
        // rule throws.
        boolean usesPreConfiguredDomainTemplate = usesPreconfiguredDomainTemplate(attachedNetworkDetails.getEnterpriseId(),
                attachedNetworkDetails.getDomainUuid(), vspNetwork.getDomainTemplateName());
        if (usesPreConfiguredDomainTemplate) {
            if (CollectionUtils.isNotEmpty(vspAclRules)) {
                for (VspAclRule rule : vspAclRules) {
                    if (rule.getState() != VspAclRule.ACLState.Revoke) {
                        s_logger.info("CloudStack ACLs are not supported with Nuage Preconfigured Domain Template");
                        throw new NuageVspException("CloudStack ACLs are not supported with Nuage Preconfigured Domain Template");
                    }
                }
            }
            return;
        }

        // With no VSP domain ID the method ends with no VSP change and no log line.
        if (StringUtils.isNotBlank(attachedNetworkDetails.getDomainId())) {
            // The ingress and egress ACL templates are looked up separately. When several are
            // associated only the first returned is used, and an empty result leaves that template
            // ID null.
            List<NuageVspObject> associatedIngressAclTemplates = nuageVspApiClient.getACLAssociatedToDomain(true,
                    attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), vspNetwork.getUuid());
            List<NuageVspObject> associatedEgressAclTemplates = nuageVspApiClient.getACLAssociatedToDomain(false,
                    attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), vspNetwork.getUuid());
            if (CollectionUtils.isNotEmpty(associatedIngressAclTemplates)) {
                NuageVspObject ingressAclTemplate = associatedIngressAclTemplates.iterator().next();
                ingressACLTempId = (String) ingressAclTemplate.get(NuageVspAttribute.ID);
            }
            if (CollectionUtils.isNotEmpty(associatedEgressAclTemplates)) {
                NuageVspObject egressAclTemplate = associatedEgressAclTemplates.iterator().next();
                egressACLTempId = (String) egressAclTemplate.get(NuageVspAttribute.ID);
            }

            String aclNetworkLocationId = attachedNetworkDetails.getSubnetId();
            if (!StringUtils.isBlank(aclNetworkLocationId)) {
                // The second argument marks network ACLs as opposed to firewall rules, and the
                // third carries the firewall direction worked out above. This one details object
                // drives both the reset path and the update path.
                final AclRulesDetails aclRulesDetails = new AclRulesDetails(vspAclRules,
                        vspAclRuleType == VspAclRule.ACLType.NetworkACL, ingressFirewallRules, true, aclNetworkLocationId,
                        ingressACLTempId, egressACLTempId);

                // networkReset skips per-rule processing entirely and only cleans stale and
                // default entries; the timing line is not logged on this path.
                if (networkReset) {
                    s_logger.debug("Network is restarted to just cleanup the stale ACL rules and checking " +
                            "for default rules for " + vspNetwork.getName());
                    resetAllAclRulesInTheNetwork(attachedNetworkDetails.getDomainType(),
                            attachedNetworkDetails.getDomainId(), vspNetwork, aclRulesDetails);
                    return;
                }

                // Rule-by-rule updates need both template IDs, because each rule may be looked up
                // in both templates. If either is missing the rules are not applied, yet the
                // timing line below is still logged.
                if (StringUtils.isNotBlank(ingressACLTempId) && StringUtils.isNotBlank(egressACLTempId)) {
                    updateACLEntriesInVsp(attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainUuid(),
                            attachedNetworkDetails.getEnterpriseId(), vspNetwork, aclRulesDetails);
                }
                // Elapsed time is in milliseconds from the start of this call and includes the
                // template and rule lookups as well as the updates.
                s_logger.debug("Network " + vspNetwork.getName() + "(" + random + ") " +
                        "  total time taken to process this thread with " + vspAclRules.size() + " rules is " +
                        (System.currentTimeMillis() - initialStartTime));
            } else {
                s_logger.debug("VSP subnet corresponding to network " + vspNetwork.getName() + " is not found. So, skipping ACL application");
            }
        }
    }

    /**
     * Reset all Acl rules in the network by cleaning up the stale and default ACL entries
     *
     * @param attachedNetworkType  the enum type of the domain to which ACL is associated
     * @param attachedNetworkId    the ID of the domain to which ACL is associated
     * @param aclRulesDetails      the acl rule details
     * @param vspNetwork           vsp network
     * @throws NuageVspException throws when executing the API fails
     */
    private void resetAllAclRulesInTheNetwork(NuageVspEntity attachedNetworkType,
                                              String attachedNetworkId, VspNetwork vspNetwork,
                                              AclRulesDetails aclRulesDetails) throws NuageVspException {
        // Collects the ingress and egress entries at the subnet location and passes each set
        // through filterDefaultACLEntries. It then fetches each template's default entries keyed
        // by priority. All four collections and the rule details are bundled into a
        // StaleAclRulesDetails for deleteStaleACLEntries, which does the deleting and any
        // recreation of defaults.
        List<NuageVspObject> ingressACLEntriesAssocToSubnet = nuageVspApiClient.getACLEntriesAssociatedToLocation(
                aclRulesDetails.getAclNetworkLocationId(), NuageVspEntity.INGRESS_ACLTEMPLATES,
                aclRulesDetails.getIngressAclTemplateId());
        List<NuageVspObject> egressACLEntriesAssocToSubnet = nuageVspApiClient.getACLEntriesAssociatedToLocation(
                aclRulesDetails.getAclNetworkLocationId(), NuageVspEntity.EGRESS_ACLTEMPLATES,
                aclRulesDetails.getEgressAclTemplateId());

        Map<String, NuageVspObject> ingressAclEntries = nuageVspApiClient.filterDefaultACLEntries(ingressACLEntriesAssocToSubnet);
        Map<String, NuageVspObject> egressAclEntries = nuageVspApiClient.filterDefaultACLEntries(egressACLEntriesAssocToSubnet);

        Map<Integer, NuageVspObject> defaultIngressAclEntries = nuageVspApiClient.getDefaultAclEntries(true,
                aclRulesDetails.getIngressAclTemplateId());
        Map<Integer, NuageVspObject> defaultEgressAclEntries = nuageVspApiClient.getDefaultAclEntries(false,
                aclRulesDetails.getEgressAclTemplateId());

        StaleAclRulesDetails staleAclRulesDetails = new StaleAclRulesDetails(aclRulesDetails,
                ingressAclEntries, egressAclEntries, defaultIngressAclEntries, defaultEgressAclEntries);
        deleteStaleACLEntries(attachedNetworkType, attachedNetworkId, vspNetwork, staleAclRulesDetails);
    }

    /**
     * Deletes the stale ACL entries and performs the cleanup during the network restart
     *
     * @param attachedNetworkType   the type of the network or domain to which VM is attached.
     * @param attachedNetworkId     the ID of the network or domain to which VM is attached.
     * @param vspNetwork            the network which has VM and VM's primary NIC is connected to that network
     * @param staleAclRulesDetails  the staleAclRulesDetails
     * @throws NuageVspException throws when executing the API fails
     */
    protected List<String> deleteStaleACLEntries(NuageVspEntity attachedNetworkType, String attachedNetworkId,
                                                 VspNetwork vspNetwork,
                                                 StaleAclRulesDetails staleAclRulesDetails) throws NuageVspException {
        // Returns null when the default-entry deletion is skipped, otherwise the list of deleted
        // VSP IDs, which may be empty.
        List<String> deletedEntries = null;
        // Default entries are removed only when the network's egress default policy is false and
        // at least one default entry exists in either direction; with the egress default policy
        // true, every default is kept.
        if (!vspNetwork.isEgressDefaultPolicy() &&
                (staleAclRulesDetails.getDefaultIngressAclEntries().size() > 0 ||
                 staleAclRulesDetails.getDefaultEgressAclEntries().size() > 0)) {
            deletedEntries = deleteDefaultAclEntries(vspNetwork.getName(),
                    staleAclRulesDetails.getDefaultIngressAclEntries(),
                    staleAclRulesDetails.getDefaultEgressAclEntries());
        }
        // Defaults are recreated only when the details request it, and only after the deletion
        // above has finished.
        if (staleAclRulesDetails.isCreateDefaultRules()) {
            nuageVspApiClient.createDefaultAcls(attachedNetworkType, attachedNetworkId,
                    staleAclRulesDetails.getIngressAclTemplateId(),
                    staleAclRulesDetails.getDefaultIngressAclEntries(),
                    staleAclRulesDetails.getEgressAclTemplateId(),
                    staleAclRulesDetails.getDefaultEgressAclEntries(),
                    vspNetwork);
        }
        // The remaining stale entries are cleaned last, whichever earlier branches ran.
        nuageVspApiClient.cleanStaleAclsFromVsp(staleAclRulesDetails);
        return deletedEntries;
    }

    /**
     * Delete the Default ACLs from the VSP if they are cleaned up or not used in ACS
     *
     * @param networkName               name of the network for logging purpose
     * @param defaultIngressAclEntries  Default Ingress Acl entries
     * @param defaultEgressAclEntries   default Egress Acl entries
     * @return deleted VSD default policy IDs
     */
    protected List<String> deleteDefaultAclEntries(String networkName,
                    Map<Integer, NuageVspObject> defaultIngressAclEntries,
                    Map<Integer, NuageVspObject> defaultEgressAclEntries) {
        // Walks the ingress map and then the egress map. An entry is deleted only when its
        // priority is non-zero and isDefaultPriorityACL accepts it, and its ID is added to the
        // result after the delete call returns.
        List<String> cleanedUpVspAclEntryIds = new ArrayList<>();

        for (Map.Entry<Integer, NuageVspObject> defaultIngressAclEntry : defaultIngressAclEntries.entrySet()) {
            int priority = defaultIngressAclEntry.getKey();

            // Priority 0 is the Default Ingress Subnet 'Allow' ACL and it is not cleaned
            if (priority != 0) {
                // Priority 0 is kept and logged; a non-zero priority that isDefaultPriorityACL
                // rejects is left in place with no log line.
                if (nuageVspApiClient.isDefaultPriorityACL(priority)) {
                    String id = (String)defaultIngressAclEntry.getValue().get(NuageVspAttribute.ID);
                    s_logger.debug("Default Ingress ACL entries for network " + networkName +
                            " are found and egress policy is deny. " +
                            "Network offering default behavior has been changed. " +
                            "So, delete the default ACLs with VSD ID " + id);
                    nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES, id);
                    cleanedUpVspAclEntryIds.add(id);
                }
            } else {
                s_logger.debug("This is a Default Ingress Subnet Allow ACL entries for network " + networkName +
                        " So, this default ACL is not cleaned");
            }
        }

        for (Map.Entry<Integer, NuageVspObject> defaultEgressAclEntry : defaultEgressAclEntries.entrySet()) {
            int priority = defaultEgressAclEntry.getKey();
            // Same rule as for ingress: priority 0 is never deleted, and other priorities only
            // when isDefaultPriorityACL accepts them.
            if (priority != 0) {
                if (nuageVspApiClient.isDefaultPriorityACL(priority)) {
                    String id = (String)defaultEgressAclEntry.getValue().get(NuageVspAttribute.ID);
                    s_logger.debug("Default Egress ACL entries for network " + networkName +
                            " are found and egress policy is deny. " +
                            "Network offering default behavior has been changed. " +
                            "So, delete the default ACLs with VSD ID " + id);
                    nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES, id);
                    cleanedUpVspAclEntryIds.add(id);
                }
            } else {
                s_logger.debug("This is a Default Egress Subnet Allow ACL entries for network " + networkName +
                        " So, this default ACL is not cleaned");
            }
        }
        // Ingress IDs come first, then egress IDs, each in its map's iteration order.
        return cleanedUpVspAclEntryIds;
    }


    /**
     * Performs the operations of updating ACL in VSP.
     *
     * @param attachedNetworkType   the enum type of the domain to which ACL is associated
     * @param attachedNetworkId     the ID of the domain to which ACL is associated
     * @param enterpriseId          enterpise ID
     * @param vspNetwork            vsp network
     * @param aclRulesDetails       the acl rule details
     * @throws NuageVspException throws when executing the API fails
     */
    private void updateACLEntriesInVsp(NuageVspEntity attachedNetworkType, String attachedNetworkId,
                                       String enterpriseId, VspNetwork vspNetwork,
                                       AclRulesDetails aclRulesDetails)
            throws NuageVspException {
        // Both lists are handed to the VSP create calls and are not read again in this method.
        List<String> successfullyAddedIngressACls = new ArrayList<>();
        List<String> successfullyAddedEgressACls = new ArrayList<>();
        // noOfActiveOrAddedAcsEgressAcls feeds createOrDeleteDefaultIngressSubnetBlockAcl at the
        // end; noOfActiveAclsFrmOriginalList counts rules that arrived Active, for firewall and
        // network ACLs alike.
        int noOfActiveOrAddedAcsEgressAcls = 0;
        int noOfActiveAclsFrmOriginalList = 0;

        // The first pass acts on state: Add rules are created or modified, Revoke rules are
        // deleted, and Active network-ACL Egress Allow rules are only counted. No other Active
        // rule gets a VSP call in this pass.
        for (VspAclRule vspAclRule : aclRulesDetails.getVspAclRules()) {
            if (vspAclRule.getState().equals(VspAclRule.ACLState.Add)) {
                noOfActiveOrAddedAcsEgressAcls += createOrModifyACLitems(enterpriseId, vspNetwork, aclRulesDetails,
                        vspAclRule, successfullyAddedIngressACls, successfullyAddedEgressACls, noOfActiveOrAddedAcsEgressAcls);
            } else if (vspAclRule.getState().equals(VspAclRule.ACLState.Revoke)) {
                revokeACLItems(vspNetwork.getName(), aclRulesDetails.getIngressAclTemplateId(),
                        aclRulesDetails.getEgressAclTemplateId(), vspAclRule, aclRulesDetails.getAclNetworkLocationId());
            } else if (aclRulesDetails.isNetworkAcl() && vspAclRule.getState().equals(VspAclRule.ACLState.Active) &&
                    vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Egress) &&
                    vspAclRule.getAction().equals(VspAclRule.ACLAction.Allow)) {
                noOfActiveOrAddedAcsEgressAcls += 1;
            }

            // Together, these two checks count every Active rule whatever its type; the firewall
            // case also logs it.
            if (aclRulesDetails.isNetworkAcl() && vspAclRule.getState().equals(VspAclRule.ACLState.Active)) {
                noOfActiveAclsFrmOriginalList += 1;
            }

            if (!aclRulesDetails.isNetworkAcl() && vspAclRule.getState().equals(VspAclRule.ACLState.Active)) {
                s_logger.debug("Firewall ACL Rule's original state in input is Active"
                        + vspAclRule + " in network " + vspNetwork.getName());
                noOfActiveAclsFrmOriginalList += 1;
            }
        }

        // A non-empty list whose rules are all Active counts as a full replacement. For 3 rules
        // all Active, 3 == 3, so stale and default entries are reset and every rule goes through
        // createOrModifyACLitems again. A single Add or Revoke rule in the list skips this step.
        if (noOfActiveAclsFrmOriginalList > 0 &&
                noOfActiveAclsFrmOriginalList == aclRulesDetails.getVspAclRules().size()) {
            s_logger.debug("Number(" + noOfActiveAclsFrmOriginalList + ") of ACL rule in network " +
                    vspNetwork.getName() + " in Active state matches the input list. This is a ACLList replace " +
                    "scenario or Network Restart. So, processing the ACL lists.");
            resetAllAclRulesInTheNetwork(attachedNetworkType, attachedNetworkId, vspNetwork,
                    aclRulesDetails);

            // The rules here are Active, so createOrModifyACLitems skips its delete-on-type-change
            // step; it only creates missing entries or, for network ACLs, updates existing ones.
            for (VspAclRule vspAclRule : aclRulesDetails.getVspAclRules()) {
                noOfActiveOrAddedAcsEgressAcls += createOrModifyACLitems(enterpriseId, vspNetwork, aclRulesDetails,
                        vspAclRule, successfullyAddedIngressACls, successfullyAddedEgressACls, noOfActiveOrAddedAcsEgressAcls);
            }
        }

        // For network ACLs only, the final egress-allow count is passed to the client call, which
        // uses it to create or delete the default ingress subnet block ACL.
        if (aclRulesDetails.isNetworkAcl() && noOfActiveOrAddedAcsEgressAcls >= 0) {
            nuageVspApiClient.createOrDeleteDefaultIngressSubnetBlockAcl(vspNetwork.getName(), vspNetwork.getId(),
                    aclRulesDetails.getAclNetworkLocationId(), aclRulesDetails.getIngressAclTemplateId(),
                    noOfActiveOrAddedAcsEgressAcls);
        }
    }

    /**
     * Deletes the VSP entry for a revoked rule, matched by rule UUID as external ID and by subnet
     * location ID. An ACS Egress rule is looked up in the ingress template and an ACS Ingress rule
     * in the egress template, the same crossing createOrModifyACLitems uses when it creates them.
     * A missing entry is only logged, and any other traffic type does nothing.
     */
    private void revokeACLItems(String networkName, String ingressACLTempId,
                                String egressACLTempId, VspAclRule vspAclRule,
                                String aclNetworkLocationId) throws NuageVspException {
        // Rule UUID r1 and location s1 give "<externalID attribute> == 'r1' and <location
        // attribute> == 's1'", so an entry with the same UUID at another location is not touched.
        String filter = NuageVspAttribute.EXTERNAL_ID.getAttributeName() + " == '" + vspAclRule.getUuid() + "' and " +
                NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID.getAttributeName() + " == '" + aclNetworkLocationId + "'";
        if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Egress)) {

            String ingressEntry = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.INGRESS_ACLTEMPLATES,
                    ingressACLTempId, NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES, filter);
            if (StringUtils.isNotBlank(ingressEntry)) {
                String ingressEntryId = nuageVspApiClient.getEntityId(ingressEntry,
                        NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES);
                s_logger.debug("ACS ACL rule " + vspAclRule + " associated to network " + networkName +
                        " is in Revoke state. This ACL " + ingressEntryId + " exists in VSP. So, delete it");
                nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES, ingressEntryId);
            } else {
                s_logger.debug("ACS ACL rule " + vspAclRule + " associated to network " + networkName +
                        " is in Revoke state. But, this ACL does not exist in VSP. So, it is ignored");
            }

        } else if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Ingress)) {
            String egressEntry = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.EGRESS_ACLTEMPLATES,
                    egressACLTempId, NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES, filter);
            if (StringUtils.isNotBlank(egressEntry)) {
                String egressEntryId = nuageVspApiClient.getEntityId(egressEntry,
                        NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES);
                nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES, egressEntryId);
                s_logger.debug("ACS ACL rule " + vspAclRule + " associated to network " + networkName +
                        " is in Revoke state. This ACL " + egressEntryId + " exists in VSP and it is deleted");
            } else {
                s_logger.debug("ACS ACL rule " + vspAclRule + " associated to network " + networkName +
                        " is in Revoke state. But, this ACL does not exist in VSP. So, it is ignored");
            }
        }
    }

    /**
     * Creates or updates the VSP entry for one rule and returns the count passed in, raised by one
     * for a network-ACL Egress Allow rule; every other rule returns it unchanged. ACS Ingress
     * rules live in the VSP egress template and ACS Egress rules in the ingress template. When a
     * network-ACL rule is being added, an entry with the same UUID in the other template is
     * deleted first.
     */
    private int createOrModifyACLitems(String enterpriseId, VspNetwork vspNetwork,
                                        AclRulesDetails aclRulesDetails, VspAclRule vspAclRule,
                                        List<String> successfullyAddedIngressACls,
                                        List<String> successfullyAddedEgressACls,
                                        int noOfActiveOrAddedAcsEgressAcls) throws NuageVspException {
        // The existing entry is matched by rule UUID and subnet location, as in revokeACLItems.
        String filter = NuageVspAttribute.EXTERNAL_ID.getAttributeName() + " == '" + vspAclRule.getUuid() + "' and " +
                NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID.getAttributeName() + " == '" +
                aclRulesDetails.getAclNetworkLocationId() + "'";
        if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Ingress)) {
            // A network-ACL rule switched from Egress to Ingress still has an entry with its UUID
            // in the ingress template; that entry is deleted before the egress-template entry is
            // created or updated below.
            if (aclRulesDetails.isNetworkAcl() && vspAclRule.getState().equals(VspAclRule.ACLState.Add)) {
                String ingressEntry = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.INGRESS_ACLTEMPLATES,
                        aclRulesDetails.getIngressAclTemplateId(), NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES, filter);
                if (StringUtils.isNotBlank(ingressEntry)) {
                    String ingressEntryId = nuageVspApiClient.getEntityId(ingressEntry,
                            NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES);
                    s_logger.debug("ACS Ingress " + vspAclRule + " is getting added to network " + vspNetwork.getName() +
                            " but an VSP Ingress rule is with same UUID " + vspAclRule.getUuid() + " already exists" +
                            " in VSP. This means the existing CS Egress rule type has been modified to CS Ingress. " +
                            "So, delete this rule from" + " VSP and create a new Egress rule");
                    nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES, ingressEntryId);
                }
            }

            String egressEntry = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.EGRESS_ACLTEMPLATES,
                    aclRulesDetails.getEgressAclTemplateId(), NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES, filter);
            // With no existing entry, a new egress-template entry is created using the rule's
            // source IP. An existing entry is updated only for network ACLs, so a firewall rule
            // already present in the VSP is left as it is.
            if (StringUtils.isBlank(egressEntry)) {
                nuageVspApiClient.createEgressACLEntryInVsp(enterpriseId, aclRulesDetails.getEgressAclTemplateId(),
                        vspAclRule, vspAclRule.getSourceIpAddress(), aclRulesDetails.getAclNetworkLocationId(),
                        vspNetwork.getId(), successfullyAddedEgressACls);

                s_logger.debug("ACS Ingress rule " + vspAclRule + " is getting added to network " + vspNetwork.getName() +
                        " and it does not exists in VSP. The source IP is " + vspAclRule.getSourceIpAddress() +
                        (vspAclRule.getSourceIpAddress() != null ? ". Enterprise macro with same source IP " +
                                "network will be either created if its not present in VSP. Then a rule will be created " +
                                "using the macro"
                        : ". So, ACL rule is created on the L3 Subnet/L2 Domain with network locationId " +
                                aclRulesDetails.getAclNetworkLocationId() +
                                " on which the ACL rule is added."));
            } else {
                if (aclRulesDetails.isNetworkAcl()) {
                    // The first entry in the parsed result is taken as the match; its ID and
                    // current priority are read and passed to the update call.
                    NuageVspObject egressEntryData = (NuageVspObject) nuageVspApiClient.parseJson(egressEntry,
                            NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES).iterator().next();
                    String egressEntryId = (String) egressEntryData.get(NuageVspAttribute.ID);
                    int oldPriority = (Integer) egressEntryData.get(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY);
                    nuageVspApiClient.updateEgressACLEntryInVsp(enterpriseId, egressEntryId, egressEntryData,
                            vspAclRule, vspAclRule.getSourceIpAddress(), aclRulesDetails.getAclNetworkLocationId(),
                            vspNetwork.getId(), oldPriority);
                }
            }
        } else if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Egress)) {
            // Mirror of the Ingress case: an Egress network-ACL rule being added first deletes any
            // entry with its UUID in the egress template, left from when the rule was Ingress.
            if (aclRulesDetails.isNetworkAcl() && vspAclRule.getState().equals(VspAclRule.ACLState.Add)) {
                String egressEntry = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.EGRESS_ACLTEMPLATES,
                        aclRulesDetails.getEgressAclTemplateId(), NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES, filter);
                if (StringUtils.isNotBlank(egressEntry)) {
                    String egressEntryId = nuageVspApiClient.getEntityId(egressEntry,
                            NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES);
                    nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES, egressEntryId);
                    s_logger.debug("ACS Egress rule " + vspAclRule + " associated to network " + vspNetwork.getName() +
                            " is getting added but an VSP Egress rule is with same UUID " + vspAclRule.getUuid() +
                            " already exists" + " in VSP. This means the existing CS Inress rule type has been " +
                            "modified to CS Egress. So, this rule needs is deleted from" + " VSP and a new Ingress rule is created");
                }
            }

            String ingressEntry = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.INGRESS_ACLTEMPLATES,
                    aclRulesDetails.getIngressAclTemplateId(), NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES, filter);
            // A missing ingress-template entry is created without a source IP argument; as above,
            // an existing entry is updated only for network ACLs.
            if (StringUtils.isBlank(ingressEntry)) {
                nuageVspApiClient.createIngressACLEntryInVsp(enterpriseId, aclRulesDetails.getIngressAclTemplateId(),
                        vspAclRule, aclRulesDetails.getAclNetworkLocationId(), vspNetwork.getId(), successfullyAddedIngressACls);
                s_logger.debug("ACS Egress rule " + vspAclRule + " associated to network " + vspNetwork.getName() +
                        " is getting added and does not exists in VSP." + "So, ACL rule is created on the L3 Subnet/L2 " +
                        "Domain with network locationId " + aclRulesDetails.getAclNetworkLocationId() +
                        " on which the ACL rule is added.");
            } else {
                if (aclRulesDetails.isNetworkAcl()) {
                    NuageVspObject ingressEntryData = (NuageVspObject) nuageVspApiClient.parseJson(ingressEntry,
                            NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES).iterator().next();
                    String ingressEntryId = (String) ingressEntryData.get(NuageVspAttribute.ID);
                    int oldPriority = (Integer) ingressEntryData.get(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY);
                    nuageVspApiClient.updateIngressACLEntryInVsp(enterpriseId, ingressEntryId, ingressEntryData, vspAclRule,
                            aclRulesDetails.getAclNetworkLocationId(), vspNetwork.getId(), oldPriority);

                }
            }
            // Only network-ACL Egress Allow rules raise the count, whether their entry was
            // created, updated or left alone; a count of 2 in gives 3 out.
            if (aclRulesDetails.isNetworkAcl() && (vspAclRule.getAction().equals(VspAclRule.ACLAction.Allow))) {
                noOfActiveOrAddedAcsEgressAcls += 1;
            }
        }

        return noOfActiveOrAddedAcsEgressAcls;
    }

    /**
     * Resolves the network and pushes its DHCP options. It returns false when the network details
     * lookup throws; failures in the DHCP push itself are caught inside updateDhcpOptions and
     * still give true.
     */
    @Override
    public boolean shutdownNetwork(VspNetwork vspNetwork, VspDhcpDomainOption vspDhcpOptions) {
        try {
            NetworkDetails attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);
            updateDhcpOptions(vspNetwork, vspDhcpOptions, attachedNetworkDetails);
            return true;
        } catch (NuageVspException e) {
            s_logger.error("Exception occurred while executing shutdown network API. name: " + vspNetwork.getName());
            return false;
        }
    }

    /**
     * Skipped when no options are given or the network is L2. When the virtual router is the DNS
     * provider, its IP and the network domain go along with the DNS servers; otherwise only the
     * DNS servers are sent. A NuageVspException from createDhcpOptions is logged as a warning and
     * not rethrown, so the finish line is still logged.
     */
    private void updateDhcpOptions(VspNetwork vspNetwork, VspDhcpDomainOption vspDhcpOptions,
                                   NetworkDetails attachedNetworkDetails) throws NuageVspException {
        if (vspDhcpOptions != null && !vspNetwork.isL2()) {
            try {
                s_logger.debug("Started Sync of DNS Server setting for network " + vspNetwork.getName() + " at " + new Date());
                DhcpOptions dhcpOptions;
                if (vspDhcpOptions.getVrIsDnsProvider()) {
                    dhcpOptions = new DhcpOptions(vspNetwork.getVirtualRouterIp(), vspDhcpOptions.getDnsServers(),
                            vspDhcpOptions.getNetworkDomain());
                } else {
                    dhcpOptions = new DhcpOptions(null, vspDhcpOptions.getDnsServers(),  null);
                }
                nuageVspApiClient.createDhcpOptions(false, attachedNetworkDetails, vspNetwork, dhcpOptions);
            } catch (NuageVspException e1) {
                s_logger.warn("Failed to update the DNS Server information for network " + vspNetwork.getName());
            }
            s_logger.debug("Finished Sync of DNS Server setting for network " + vspNetwork.getName() + " at " + new Date());
        }
    }

    /**
     * Tears down a VPC in the VSP: first deletes each listed domain router whose VM the VSP still
     * has, then deletes the VPC's VSP domain or domain template. Nothing happens when no
     * enterprise is found for domainUuid.
     */
    @Override
    public void shutdownVpc(String domainUuid, String vpcUuid, String domainTemplateName, List<String> domainRouterUuids) throws NuageVspException {
        String enterpriseId = nuageVspApiClient.getEnterprise(domainUuid);
        if (StringUtils.isNotBlank(enterpriseId)) {
            if (CollectionUtils.isNotEmpty(domainRouterUuids)) {
                for (String domainRouterUuid : domainRouterUuids) {
                    // A null result means the VSP has no VM for this router UUID, so it is
                    // skipped.
                    NuageVspObject domainRouter = nuageVspApiClient.getVMDetails(domainRouterUuid);
                    if (domainRouter != null) {
                        String vmId = (String) domainRouter.get(NuageVspAttribute.ID);
                        nuageVspApiClient.deleteVM(domainRouterUuid, vmId);
                        s_logger.debug("VR " + domainRouterUuid + " in VPC " + vpcUuid + " is deleted as the VPC is deleted");
                    }
                }
            }

            // Compares the template recorded on the VPC's domain with the template named
            // domainTemplateName, the same check usesPreconfiguredDomainTemplate makes.
            String domainTemplateId = (String) nuageVspApiClient.findFieldValueByExternalUuid(
                    NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, vpcUuid,
                    NuageVspAttribute.DOMAIN_TEMPLATE_ID.getAttributeName());

            String vpcDomainTemplateEntity = nuageVspApiClient.findEntityUsingFilter(
                    NuageVspEntity.ENTERPRISE, enterpriseId,
                    NuageVspEntity.DOMAIN_TEMPLATE, NuageVspAttribute.NAME, domainTemplateName);
            String vpcDomainTemplateId = nuageVspApiClient.getEntityId(vpcDomainTemplateEntity,
                    NuageVspEntity.DOMAIN_TEMPLATE);

            // With no template ID found the method ends here, after the router VMs have already
            // been deleted.
            if (domainTemplateId == null) {
                return;
            }

            // With matching templates only the domain is deleted. Otherwise a domain template
            // whose external UUID is the VPC UUID is deleted if one exists, and the domain is
            // deleted only when no such template is found. A null vpcDomainTemplateId never
            // equals, so it always takes the second branch.
            if (domainTemplateId.equals(vpcDomainTemplateId)) {
                String vspNetworkId = nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE,
                        enterpriseId, NuageVspEntity.DOMAIN, vpcUuid);
                if (StringUtils.isNotBlank(vspNetworkId)) {
                    s_logger.debug("Deleting VPC " + vpcUuid + " from VSP");
                    nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.DOMAIN, vspNetworkId);
                }
            } else {
                String vspNetworkId = nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE,
                        enterpriseId, NuageVspEntity.DOMAIN_TEMPLATE, vpcUuid);
                if (StringUtils.isNotBlank(vspNetworkId)) {
                    s_logger.debug("Deleting VPC " + vpcUuid + " from VSP");
                    nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.DOMAIN_TEMPLATE, vspNetworkId);
                } else {
                    vspNetworkId = nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE,
                            enterpriseId, NuageVspEntity.DOMAIN, vpcUuid);
                    if (StringUtils.isNotBlank(vspNetworkId)) {
                        s_logger.debug("Deleting VPC " + vpcUuid + " from VSP");
                        nuageVspApiClient.cleanUpVspStaleObjects(NuageVspEntity.DOMAIN, vspNetworkId);
                    }
                }
            }
        }
    }
}
