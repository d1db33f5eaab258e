/*
 * Pushes a network's state from the cloud side to the VSP through the inherited nuageVspApiClient
 * and nuageVspAclClient. implement applies firewall ACLs, rewrites DHCP/DNS options and deletes
 * floating IPs that the caller no longer lists; applyStaticNats creates or releases one floating
 * IP per static NAT entry. applyAclRules resolves the attached enterprise, domain and subnet,
 * refuses active rules on a preconfigured domain template, finds or creates the ingress/egress ACL
 * templates and then resets, saves or removes entries. The shutdown methods clear DHCP options or
 * delete a VPC's router VMs, domain or domain template, and setDhcpOptionsNic checks per-NIC DHCP
 * codes before touching the VPort.
 */
package net.evdebex.vsp.acs.client.api.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.NuageVspApiClient;
import net.evdebex.vsp.acs.client.api.NuageVspElementClient;
import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.common.model.AclRulesDetails;
import net.evdebex.vsp.acs.client.common.model.Dhcp;
import net.evdebex.vsp.acs.client.common.model.DhcpOption;
import net.evdebex.vsp.acs.client.common.model.DhcpOptions;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.utils.Logger;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;
import net.evdebex.vsp.acs.client.exception.NuageVspUnsupportedRequestException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Both clients given to the constructor go to the superclass, and every VSP call in this class
 * goes through its nuageVspApiClient and nuageVspAclClient fields.
 */
public class NuageVspElementClientImpl extends NuageVspClientImpl implements NuageVspElementClient {

    /**
     * Priority returned by getAclTemplatePriority and passed to findOrCreateAclTemplates when ACL
     * templates have to be located or created.
     */
    public static final int DEFAULT_TEMPLATE_PRIORITY = 1;

    private final Logger s_logger = new Logger(NuageVspElementClientImpl.class);

    public NuageVspElementClientImpl(final NuageVspApiClient nuageVspApiClient, final NuageVspAclClient nuageVspAclClient) {
        super(nuageVspApiClient, nuageVspAclClient);
    }

    /**
     * Returns false when the network's VSP details cannot be resolved or a VSP API error hits the
     * DHCP/floating-IP stage, true otherwise; exceptions thrown by the two applyAclRules calls are
     * not caught here and reach the caller.
     */
    @Override
    public boolean implement(final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions, final List<VspAclRule> ingressFirewallRules, final List<VspAclRule> egressFirewallRules,
            final List<String> floatingIpUuids) throws NuageVspException {

        // Declared outside the try so the later DHCP and floating-IP steps can use it; if the
        // lookup fails the method returns before any VSP change is made.
        NetworkDetails attachedNetworkDetails = null;
        try {
            attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);
        } catch (NuageVspApiException exception) {
            s_logger.error("Exception occurred while executing implement API" + ". So, FIP clean up could not be execued successfully. Retry restarting the network " +
                    vspNetwork.getName());
            return false;
        }
        s_logger.debug("Starting the sync for network " + vspNetwork.getName() + " at " + new Date());

        //Update Ingress and Egress firewall rules, ignore for VPC.
        if (!vspNetwork.isVpc() && vspNetwork.isFirewallServiceSupported()) {
            s_logger.debug("Started Sync Ingress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());
            applyAclRules(VspAclRule.ACLType.Firewall, vspNetwork, ingressFirewallRules, false);
            s_logger.debug("Finished Sync Ingress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());

            s_logger.debug("Started Sync Egress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());
            applyAclRules(VspAclRule.ACLType.Firewall, vspNetwork, egressFirewallRules, false);
            s_logger.debug("Finished Sync Egress Firewall Rule for network " + vspNetwork.getName() + " at " + new Date());
        }

        //Update Static NAT rules.
        s_logger.debug("Started Sync of Static NAT for network " + vspNetwork.getName() + " at " + new Date());
        try {
            // updateDhcpOptions logs and swallows its own VSP errors, so a DNS update failure does
            // not stop the floating-IP cleanup that follows.
            updateDhcpOptions(vspNetwork, vspDhcpOptions, attachedNetworkDetails);

            // Only floating IPs whose external id starts with this domain's UUID are fetched, so
            // floating IPs of other domains are never candidates for deletion.
            NuageVspFilter fipExternalIdFilter = NuageVspFilter.where().field(NuageVspAttribute.EXTERNAL_ID).startsWith(attachedNetworkDetails.getDomainUuid());
            final List<NuageVspObject> fips = nuageVspApiClient.findEntityUsingFilter(attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), NuageVspEntity.FLOATING_IP,
                    fipExternalIdFilter);
            // Stale floating-IP cleanup runs only for networks without public access; for
            // public-access networks the fetched list is left untouched.
            if (!vspNetwork.isPublicAccess()) {
                if (CollectionUtils.isNotEmpty(fips)) {
                    for (NuageVspObject fip : fips) {
                        String fipId = fip.getId();
                        String externalId = fip.getExternalId();
                        String fipIp = fip.get(NuageVspAttribute.FLOATING_IP_ADDRESS);
                        // The part of the external id after the first colon is the floating IP
                        // UUID compared with floatingIpUuids; for "dom:fip1" that is "fip1", and
                        // an id with no colon gives indexOf -1, so the whole id is compared.
                        if (!floatingIpUuids.contains(externalId.substring(externalId.indexOf(":") + 1))) {
                            s_logger.debug("Floating IP " + fipIp + " with " + externalId + " does not exists in ACS network " + vspNetwork.getName() +
                                    ". So, processing to clean the stale FIP from VSP");
                            List<NuageVspObject> vports = null;
                            // A failure to list the VPorts is only logged, so the floating IP is
                            // still deleted below even when its VPort associations could not be
                            // checked.
                            try {
                                vports = nuageVspApiClient.getResources(fip, NuageVspEntity.VPORT);
                            } catch (NuageVspApiException e) {
                                s_logger.debug("Failed to get VPorts from VSP during FIP clean up. " + e.getMessage());
                            }
                            if (CollectionUtils.isNotEmpty(vports)) {
                                for (NuageVspObject vport : vports) {
                                    // Only VPorts whose floating-IP id equals this floating IP are
                                    // detached, by setting their floating-IP id to null before the
                                    // floating IP itself is deleted.
                                    if (StringUtils.equals(vport.get(NuageVspAttribute.VPORT_FLOATING_IP_ID), fipId)) {
                                        String vportId = vport.get(NuageVspAttribute.ID);
                                        nuageVspApiClient.updateVPortWithFloatingIPId(vportId, null);
                                        s_logger.debug("Found a VPort " + vport + " that is associated the stale FIP in network " + vspNetwork.getName() +
                                                ". Removed the association to clean the FIP " + fipIp);
                                    }
                                }
                            }

                            s_logger.debug("Clean the stale FIP " + fipIp + " associated to network " + vspNetwork.getName() + " from VSP");
                            nuageVspApiClient.deleteQuietly(NuageVspEntity.FLOATING_IP, fipId);
                        }
                    }
                }
            }
            // Reached after DHCP sync and any cleanup, including when the network has public
            // access or no matching floating IPs exist.
            return true;
        } catch (NuageVspApiException exception) {
            s_logger.error("Exception occurred while executing implement API" + ". So, FIP clean up could not be execued successfully. Retry restarting the network " +
                    vspNetwork.getName());
            return false;
        }

    }

    /**
     * True only when the domain whose external UUID is networkUuid has a template id equal to the
     * id of the enterprise's domain template named domainTemplateName; a blank id on either side
     * gives false.
     */
    private boolean usesPreconfiguredDomainTemplate(final String enterpriseId, final String networkUuid, final String domainTemplateName) throws NuageVspException {
        String networkDomainTemplateId = nuageVspApiClient.findFieldValueByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, networkUuid,
                NuageVspAttribute.TEMPLATE_ID);

        List<NuageVspObject> domainTemplates = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN_TEMPLATE, NuageVspAttribute.NAME,
                domainTemplateName);
        String domainTemplateId = nuageVspApiClient.getEntityId(domainTemplates, NuageVspEntity.DOMAIN_TEMPLATE);

        return (StringUtils.isNotBlank(networkDomainTemplateId) && StringUtils.isNotBlank(domainTemplateId) && networkDomainTemplateId.equals(domainTemplateId));
    }

    @Override
    public void applyStaticNats(final VspNetwork vspNetwork, final List<VspStaticNat> vspStaticNats) throws NuageVspException {
        // Each entry falls into one of three cases: VM deleted without revoking the NAT, NAT
        // revoked, or NAT newly associated.
        NetworkDetails attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);
        for (VspStaticNat vspStaticNat : vspStaticNats) {
            // A static NAT with no NIC yields null NIC and secondary-IP UUIDs, which flow into the
            // VPort lookup and release calls below.
            String vspNicUuid = (vspStaticNat.getVspNic() != null ? vspStaticNat.getVspNic().getUuid() : null);
            String vspNicSecondaryIpUuid = (vspStaticNat.getVspNic() != null ? vspStaticNat.getVspNic().getSecondaryIpUuid() : null);
            // A NIC without a MAC address on a revoked entry means the VM is gone, so the floating
            // IP is released with a null VPort id and no VPort lookup is made.
            if (vspStaticNat.getVspNic() != null && vspStaticNat.getVspNic().getMacAddress() == null && vspStaticNat.getRevoke() == Boolean.TRUE) {
                s_logger.debug("VM is getting deleted with out disabling the Static NAT " + vspStaticNat.getIpAddress() + "(" + vspStaticNat.getIpUuid() + "). So, floating IP is disassociated from " +
                        "VM and is deleted from VSP");
                nuageVspApiClient.releaseFIPFromVsp(attachedNetworkDetails, null, vspStaticNat.getIpUuid(), vspNicSecondaryIpUuid);
                continue;
            }

            // The VPort is looked up inside the attached domain by the NIC's UUID used as external
            // id.
            String vportId = nuageVspApiClient.findEntityIdByExternalUuid(attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), NuageVspEntity.VPORT, vspNicUuid);
            // Revoked entries disassociate the floating IP from the looked-up VPort and delete it;
            // the continue skips the create step.
            if (vspStaticNat.getRevoke() == Boolean.TRUE) {
                s_logger.debug("Static NAT %s (%s) is deleted from the VM. So, disassociate the Floating IP from VM's VPort %s and delete the Floating IP", vspStaticNat.getIpAddress(),
                        vspStaticNat
                                .getIpUuid(), vportId);
                nuageVspApiClient.releaseFIPFromVsp(attachedNetworkDetails, vportId, vspStaticNat.getIpUuid(), vspNicSecondaryIpUuid);
                continue;
            }

            s_logger.debug("Static NAT " + vspStaticNat.getIpAddress() + "(" + vspStaticNat.getIpUuid() + ") is associated to the VM. So, create a new Floating IP " + vspStaticNat.getIpAddress() +
                    " and associate it to VM " +
                    "with VPort " + vportId);
            // Entries not revoked get a new floating IP created and attached to the VPort found
            // above.
            nuageVspApiClient.applyStaticNatInVsp(attachedNetworkDetails, vportId, vspStaticNat);
        }
    }

    @Override
    public void applyAclRules(final VspAclRule.ACLType vspAclRuleType, final VspNetwork vspNetwork, List<VspAclRule> vspAclRules, final boolean networkReset)
            throws NuageVspException {
        // The random tag only labels the timing log at the end, so concurrent runs for the same
        // network can be told apart.
        int random = RandomUtils.nextInt(1000);
        long initialStartTime = System.currentTimeMillis();
        Boolean ingressFirewallRules = null;

        // A null list is replaced by an empty one so the emptiness checks, loops and the size() in
        // the timing log do not fail.
        if (vspAclRules == null) {
            vspAclRules = Lists.newArrayList();
        }

        // For firewall rules the first rule's traffic type decides the direction of the whole
        // list, e.g. a list starting with an Egress rule gives false; it stays null for network
        // ACLs and for empty lists.
        if (CollectionUtils.isNotEmpty(vspAclRules) && vspAclRuleType == VspAclRule.ACLType.Firewall) {
            ingressFirewallRules = vspAclRules.get(0).getTrafficType() == VspAclRule.ACLTrafficType.Ingress;
        }

        NetworkDetails attachedNetworkDetails;
        try {
            // Missing enterprise or domain on the VSP is treated as nothing to do: the method logs
            // at debug level and returns without throwing.
            attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);
        } catch (NuageVspException e) {
            s_logger.debug("Enterprise or Domain does not exists in VSP. So, ACLs update is ignored for network " + vspNetwork.getName() + ". " + e.getMessage());
            return;
        }

        // On a preconfigured domain template only revocations are tolerated: any rule in another
        // state throws NuageVspUnsupportedRequestException, and otherwise the method returns
        // without sending anything to the VSP.
        boolean usesPreConfiguredDomainTemplate = usesPreconfiguredDomainTemplate(attachedNetworkDetails.getEnterpriseId(), attachedNetworkDetails.getDomainUuid(), vspNetwork
                .getDomainTemplateName());
        if (usesPreConfiguredDomainTemplate) {
            if (CollectionUtils.isNotEmpty(vspAclRules)) {
                for (VspAclRule rule : vspAclRules) {
                    if (rule.getState() != VspAclRule.ACLState.Revoke) {
                        s_logger.info("CloudStack ACLs are not supported with Nuage Preconfigured Domain Template");
                        throw new NuageVspUnsupportedRequestException("CloudStack ACLs are not supported with Nuage Preconfigured Domain Template");
                    }
                }
            }
            return;
        }

        // With a blank domain id nothing is applied and nothing is logged.
        if (StringUtils.isNotBlank(attachedNetworkDetails.getDomainId())) {
            // Left is the ingress template and right the egress one, found or created at the
            // priority given by getAclTemplatePriority.
            Pair<NuageVspObject, NuageVspObject> aclTemplates = nuageVspAclClient.findOrCreateAclTemplates(attachedNetworkDetails, getAclTemplatePriority(vspNetwork));
            NuageVspObject ingressAclTemplate = aclTemplates.getLeft();
            NuageVspObject egressAclTemplate = aclTemplates.getRight();

            String aclNetworkLocationId = attachedNetworkDetails.getSubnetId();
            // The subnet id is the location the ACL entries are bound to; without it ACL
            // application is skipped.
            if (!StringUtils.isBlank(aclNetworkLocationId)) {

                // The second argument is true only for network ACLs, and ingressFirewallRules may
                // still be null here, as derived above.
                AclRulesDetails aclRulesDetails = new AclRulesDetails(vspAclRules, vspAclRuleType == VspAclRule.ACLType.NetworkACL, ingressFirewallRules, true, aclNetworkLocationId, ingressAclTemplate,
                        egressAclTemplate);
                // On a network reset only the reset is done and the method returns, without the
                // timing log and without checking that both templates exist.
                if (networkReset) {
                    s_logger.debug("Network is restarted to just cleanup the stale ACL rules and checking for default rules for " + vspNetwork.getName());
                    nuageVspAclClient.resetAllAclRulesInTheNetwork(vspNetwork, attachedNetworkDetails, aclRulesDetails);
                    return;
                }

                // Entries are written only when both ingress and egress templates were found or
                // created.
                if (ingressAclTemplate != null && egressAclTemplate != null) {
                    updateACLEntriesInVsp(attachedNetworkDetails, vspNetwork, aclRulesDetails);
                }

                // Elapsed milliseconds since the start of this call, tagged with the random number
                // and the rule count.
                s_logger.debug("Network " + vspNetwork.getName() + "(" + random + ")   total time taken to process this thread with " + vspAclRules.size() + " rules is " +
                        (System.currentTimeMillis() - initialStartTime));
            } else {
                s_logger.debug("VSP subnet corresponding to network " + vspNetwork.getName() + " is not found. So, skipping ACL application");
            }
        }
    }

    /**
     * Protected so a subclass can choose another priority; here it always returns
     * DEFAULT_TEMPLATE_PRIORITY, which is 1.
     */
    protected int getAclTemplatePriority(final VspNetwork vspNetwork) {
        return DEFAULT_TEMPLATE_PRIORITY;
    }

    /**
     * One AclProgress instance is shared by all saveAclRule calls of this pass, so state it tracks
     * spans the whole rule list.
     */
    private void updateACLEntriesInVsp(final NetworkDetails attachedNetworkDetails, final VspNetwork vspNetwork, final AclRulesDetails aclRulesDetails) throws NuageVspException {
        NuageVspAclClient.AclProgress aclProgress = new NuageVspAclClient.AclProgress();
        String enterpriseId = attachedNetworkDetails.getEnterpriseId();

        //If all rules are in active state, it means this method is called as part of either ACLList replace OR Network Restart...
        //... so, processing all the rules
        if (aclRulesDetails.isAllRulesActive()) {
            s_logger.debug("All rules are in in Active state. This is a ACLList replace scenario or Network Restart. So, processing the ACL lists.");
            nuageVspAclClient.resetAllAclRulesInTheNetwork(vspNetwork, attachedNetworkDetails, aclRulesDetails);
            for (VspAclRule vspAclRule : aclRulesDetails.getVspAclRules()) {
                nuageVspAclClient.saveAclRule(enterpriseId, vspNetwork, aclRulesDetails, aclProgress, vspAclRule);
            }
        } else {
            for (VspAclRule vspAclRule : aclRulesDetails.getVspAclRules()) {
                // Otherwise Add rules are saved and Revoke rules removed; rules in any other state
                // are skipped.
                switch (vspAclRule.getState()) {
                    case Add:
                        nuageVspAclClient.saveAclRule(enterpriseId, vspNetwork, aclRulesDetails, aclProgress, vspAclRule);
                        break;
                    case Revoke:
                        nuageVspAclClient.removeAclRule(vspNetwork, aclRulesDetails, vspAclRule);
                        break;
                    default:
                }
            }
        }

        // Only network ACLs get the default ingress subnet block entry created or deleted after
        // the rules are processed; firewall rules do not.
        if (aclRulesDetails.isNetworkAcl()) {
            nuageVspAclClient.createOrDeleteDefaultIngressSubnetBlockAcl(vspNetwork, aclRulesDetails);
        }
    }

    @Override
    public boolean shutdownNetwork(final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions) {
        try {
            NetworkDetails attachedNetworkDetails = getAttachedNetworkDetails(false, vspNetwork);
            if (attachedNetworkDetails == null) {
                s_logger.debug("The network details corresponding to network " + vspNetwork.getUuid() + " could not be found.");
                return true;
            }
            updateDhcpOptions(vspNetwork, vspDhcpOptions, attachedNetworkDetails);
            return true;
        } catch (NuageVspException e) {
            s_logger.error("Exception occurred while executing shutdown network API" + ". name: " + vspNetwork.getName());
            return false;
        }
    }

    /**
     * Skipped when no options are given or the network is L2. When the virtual router is the DNS
     * provider its IP and the network domain are sent with the DNS servers, otherwise only the DNS
     * servers; existing options use the FETCH_AND_DELETE strategy, and errors are logged as
     * warnings without being rethrown.
     */
    private void updateDhcpOptions(final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions, final NetworkDetails attachedNetworkDetails) throws NuageVspException {
        if (vspDhcpOptions != null && !vspNetwork.isL2()) {
            try {
                s_logger.debug("Started Sync of DNS Server setting for network " + vspNetwork.getName() + " at " + new Date());
                DhcpOptions dhcpOptions;
                if (vspDhcpOptions.getVrIsDnsProvider()) {
                    dhcpOptions = new DhcpOptions(vspNetwork.getVirtualRouterIp(), vspDhcpOptions.getDnsServers(), vspDhcpOptions.getNetworkDomain());
                } else {
                    dhcpOptions = new DhcpOptions(null, vspDhcpOptions.getDnsServers(), null);
                }
                nuageVspApiClient.createDhcpOptions(NuageVspApiClient.ExistingDhcpOptionStrategy.FETCH_AND_DELETE, attachedNetworkDetails, vspNetwork, dhcpOptions);
            } catch (NuageVspException e) {
                s_logger.warn("Failed to update the DNS Server information for network " + vspNetwork.getName());
            }

            s_logger.debug("Finished Sync of DNS Server setting for network " + vspNetwork.getName() + " at " + new Date());
        }
    }

    @Override
    public void shutdownVpc(final String domainUuid, final String vpcUuid, final String domainTemplateName, final List<String> domainRouterUuids, final NetworkRelatedVsdIds networkRelatedVsdIds)
            throws NuageVspException {
        String enterpriseId = nuageVspApiClient.getEnterprise(domainUuid);
        String domainTemplateId;
        if (StringUtils.isNotBlank(enterpriseId)) {
            if (CollectionUtils.isNotEmpty(domainRouterUuids)) {
                for (String domainRouterUuid : domainRouterUuids) {
                    NuageVspObject domainRouter = nuageVspApiClient.getVMDetails(domainRouterUuid);
                    // A router with no VM details on the VSP is skipped; for the others the VM id
                    // from the details is passed to deleteVM with the router UUID.
                    if (domainRouter != null) {
                        String vmId = domainRouter.get(NuageVspAttribute.ID);
                        nuageVspApiClient.deleteVM(domainRouterUuid, vmId);
                        s_logger.debug("VR " + domainRouterUuid + " in VPC " + vpcUuid + " is deleted as the VPC is deleted");
                    }
                }
            }

            // when VPC is vsd managed return
            if (networkRelatedVsdIds != null && networkRelatedVsdIds.isVsdManaged()) {
                return;
            }

            // The domain's template id decides the branch below; null means there is no domain to
            // remove, and the method returns after the template lookup.
            domainTemplateId = nuageVspApiClient.findFieldValueByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, vpcUuid, NuageVspAttribute.TEMPLATE_ID);

            List<NuageVspObject> vpcDomainTemplates = nuageVspApiClient.findEntityUsingFilter(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN_TEMPLATE, NuageVspAttribute.NAME,
                    domainTemplateName);
            String currentPredefinedDomTplId = nuageVspApiClient.getEntityId(vpcDomainTemplates, NuageVspEntity.DOMAIN_TEMPLATE);

            if (domainTemplateId == null) {
                return;
            }

            if (domainTemplateId.equals(currentPredefinedDomTplId)) {
                // Without NetworkRelatedVsdIds the domain is searched by VPC UUID; with it the
                // stored VSD domain id is used if present and still existing, and the search is
                // the fallback.
                String vspNetworkId = networkRelatedVsdIds == null
                        ? nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, vpcUuid)
                        : networkRelatedVsdIds.getVsdDomainId()
                        .filter(id -> nuageVspApiClient.entityExists(NuageVspEntity.DOMAIN, id))
                        .orElseGet(() -> nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, vpcUuid));
                if (StringUtils.isNotBlank(vspNetworkId)) {
                    s_logger.debug("Deleting VPC " + vpcUuid + " from VSP");
                    nuageVspApiClient.deleteQuietly(NuageVspEntity.DOMAIN, vspNetworkId);
                }
            } else {
                // A domain template carrying the VPC UUID as external id is deleted when found;
                // deleting the domain is only tried when no such template exists.
                String vspNetworkId = nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN_TEMPLATE, vpcUuid);
                if (StringUtils.isNotBlank(vspNetworkId)) {
                    s_logger.debug("Deleting VPC " + vpcUuid + " from VSP");
                    nuageVspApiClient.deleteQuietly(NuageVspEntity.DOMAIN_TEMPLATE, vspNetworkId);
                } else {
                    vspNetworkId = networkRelatedVsdIds == null
                            ? nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, vpcUuid)
                            : networkRelatedVsdIds.getVsdDomainId()
                            .filter(id -> nuageVspApiClient.entityExists(NuageVspEntity.DOMAIN, id))
                            .orElseGet(() -> nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN, vpcUuid));
                    if (StringUtils.isNotBlank(vspNetworkId)) {
                        s_logger.debug("Deleting VPC " + vpcUuid + " from VSP");
                        nuageVspApiClient.deleteQuietly(NuageVspEntity.DOMAIN, vspNetworkId);
                    }
                }
            }
        }
    }

    /**
     * The options are checked before any VSP lookup, so unsupported codes throw
     * IllegalArgumentException before anything is changed. Codes with blank values are removed
     * from the VPort first, then the remaining options are created with the FETCH strategy.
     */
    @Override
    public void setDhcpOptionsNic(final VspNetwork vspNetwork, final String nicUuid, final Map<Integer, String> extraDhcpOptions) throws NuageVspException {

        DhcpOptions dhcpOptionsToApply = extractDhcpOptions(extraDhcpOptions);
        NetworkDetails attachedNetworkDetails = getAttachedNetworkDetails(vspNetwork);

        // The VPort is found under the attached subnet by the NIC UUID used as external id.
        String vportVsdId = nuageVspApiClient.findEntityIdByExternalUuid(NuageVspEntity.SUBNET, attachedNetworkDetails.getSubnetId(), NuageVspEntity.VPORT, nicUuid);
        nuageVspApiClient.removeAllDhcpOptionsWithCode(NuageVspEntity.VPORT, nicUuid, vportVsdId, dhcpOptionsToApply.getOptionsToBeRemoved());
        nuageVspApiClient.createDhcpOptions(NuageVspApiClient.ExistingDhcpOptionStrategy.FETCH, NuageVspEntity.VPORT, nicUuid, vportVsdId, vspNetwork, dhcpOptionsToApply);
    }

    /**
     * Throws when any code is not a key of Dhcp.dhcpCodeToType or is one of
     * Dhcp.defaultDhcpOptions. For valid codes, non-blank values become options to add and blank
     * ones mark the code for removal, e.g. {100: "v", 101: " "} adds 100 and removes 101.
     */
    private DhcpOptions extractDhcpOptions(final Map<Integer, String> actualDhcpOptions) {
        DhcpOptions toBeAddedDhcpOptions = new DhcpOptions();
        Set<Integer> supportedDhcpCodes = Dhcp.dhcpCodeToType.keySet().stream().map(Dhcp.DhcpOptionCode::getCode).collect(Collectors.toSet());
        Set<Integer> defaultDhcpCodes = Dhcp.defaultDhcpOptions.stream().map(Dhcp.DhcpOptionCode::getCode).collect(Collectors.toSet());

        // Sets.difference finds codes outside the supported set and Sets.intersection finds
        // default codes; either being non-empty rejects the whole map.
        if (!Sets.difference(actualDhcpOptions.keySet(), supportedDhcpCodes).isEmpty() ||
                !Sets.intersection(actualDhcpOptions.keySet(), defaultDhcpCodes).isEmpty()) {
            throw new IllegalArgumentException("Unsupported DHCP option specified.");
        }

        for (Integer dhcpCode : actualDhcpOptions.keySet()) {
            String dhcpCurrentCodeOption = actualDhcpOptions.get(dhcpCode);
            // Whitespace-only values count as blank, so they mark the code for removal rather than
            // being sent as a value.
            if (StringUtils.isNotBlank(dhcpCurrentCodeOption)) {
                DhcpOption option = new DhcpOption(dhcpCode, dhcpCurrentCodeOption);
                toBeAddedDhcpOptions.addOption(option);
            } else {
                toBeAddedDhcpOptions.addOptionToRemove(dhcpCode);
            }
        }
        return toBeAddedDhcpOptions;
    }

}
