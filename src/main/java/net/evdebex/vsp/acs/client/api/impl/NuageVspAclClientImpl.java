/*
 * Keeps VSP ACL templates and their entries in step with network rules, and also applies
 * floating-IP access control and static routes, with every read and write going through the REST
 * wrapper held in api. Default entries are laid down per domain template by
 * findOrCreateACLTemplate, getDefaultAclEntries and the ensure/delete helpers, which key existing
 * entries by priority so repeated runs add only what is absent. Per-rule work in saveAclRule and
 * removeAclRule maps a rule's traffic direction to the opposite VSP template, builds an entry
 * whose priority comes from updatePriorityForAcl and whose network field is resolved from the
 * rule's source CIDRs into enterprise network macros or macro groups, then creates, updates or
 * deletes it by external id. Several methods rewrap NuageVspException through api.handleException
 * with a formatted message naming the network, rule or enterprise.
 */
package net.evdebex.vsp.acs.client.api.impl;

import static net.evdebex.vsp.acs.client.common.model.Acl.AclEntryNetworkType.ANY;
import static net.evdebex.vsp.acs.client.common.model.Acl.AclEntryNetworkType.ENTERPRISE_NETWORK;
import static net.evdebex.vsp.acs.client.common.model.Acl.AclEntryNetworkType.NETWORK_MACRO_GROUP;
import static net.evdebex.vsp.acs.client.common.model.Acl.AclEntryNetworkType.SUBNET;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ENTERPRISE_NTWK_MACRO_ADDRESS;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ENTERPRISE_NTWK_MACRO_NETMASK;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.NAME;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.STATIC_ROUTE_ADDRESS;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.STATIC_ROUTE_NETMASK;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.STATIC_ROUTE_NEXTHOP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.EGRESS_ACLTEMPLATES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_NTWK_MACRO;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_NTWK_MACRO_GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.FLOATING_IP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.INGRESS_ACLTEMPLATES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.STATIC_ROUTE;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.model.Protocol;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspStaticRoute;
import net.evdebex.vsp.acs.client.common.NuageVspApiVersion;
import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.model.Acl.AclAction;
import net.evdebex.vsp.acs.client.common.model.Acl.AclEntryLocationType;
import net.evdebex.vsp.acs.client.common.model.Acl.AclEntryNetworkType;
import net.evdebex.vsp.acs.client.common.model.Acl.AclEtherType;
import net.evdebex.vsp.acs.client.common.model.Acl.AclTemplatePriorityType;
import net.evdebex.vsp.acs.client.common.model.AclRulesDetails;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.utils.Logger;
import net.evdebex.vsp.acs.client.common.utils.NetUtils;
import net.evdebex.vsp.acs.client.common.utils.UuidUtils;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Abstract base that holds the ACL logic; beyond the injected api it keeps no mutable instance
 * state, so callers sharing one client share only the REST wrapper and the static random source.
 */
public abstract class NuageVspAclClientImpl implements NuageVspAclClient {

    private static final Logger s_logger = new Logger(NuageVspAclClientImpl.class);

    /**
     * Shared by every client object; used only by getRandomPriority to pick priorities for rules
     * that are not network ACLs.
     */
    private static final Random RANDOM = new Random();

    /**
     * Every VSP read and write in this class goes through this wrapper, including the API version
     * check via api.vspHost; subclasses reach it directly because it is protected.
     */
    protected final NuageVspRestApi api;

    public NuageVspAclClientImpl(NuageVspRestApi api) {
        this.api = api;
    }

    /**
     * Fetches the domain's ACL templates of the given type whose priority type is NONE and returns
     * the single one; Iterables.getOnlyElement throws NoSuchElementException when none match and
     * IllegalArgumentException when more than one does.
     */
    public NuageVspObject getOnlyACLTemplateAssociatedToDomain(String networkUuid, NuageVspEntity domainType, String domainId,
                                                               NuageVspEntity aclTemplateType)
            throws NuageVspException {
        return Iterables.getOnlyElement(getACLTemplatesAssociatedToDomain(networkUuid, domainType, domainId, aclTemplateType, AclTemplatePriorityType.NONE, true));
    }

    /**
     * Looks a template up under its parent by one attribute: TOP and BOTTOM templates by priority
     * type, anything else, including NONE, by the numeric priority, so priority is consulted only
     * in the latter case. Returns null when nothing matches and throws IllegalArgumentException
     * from getOnlyElement if several do.
     */
    @Override
    public NuageVspObject findACLTemplate(NuageVspEntity parentType, String parentId, NuageVspEntity aclTemplateType, AclTemplatePriorityType priorityType,
                                          Integer priority) throws NuageVspApiException {
        List<NuageVspObject> aclTemplates;
        switch (priorityType) {
            case TOP:
            case BOTTOM:
                aclTemplates = api.getResources(parentType, parentId, aclTemplateType, NuageVspAttribute.ACLTEMPLATES_PRIORITY_TYPE, priorityType);
                break;
            default:
                aclTemplates = api.getResources(parentType, parentId, aclTemplateType, NuageVspAttribute.ACLTEMPLATES_PRIORITY, priority);
                break;
        }

        if (CollectionUtils.isNotEmpty(aclTemplates)) {
            return Iterables.getOnlyElement(aclTemplates);
        }

        return null;
    }

    /**
     * Idempotent create: a template already matched by findACLTemplate is returned untouched, even
     * if its name, flags or external id differ from what would be built here.
     */
    @Override
    public NuageVspObject findOrCreateACLTemplate(String externalId, NuageVspEntity parentType, String parentId, NuageVspEntity aclTemplateType, AclTemplatePriorityType priorityType,
                                                  Integer priority) throws NuageVspApiException {

        NuageVspObject aclTemplate = findACLTemplate(parentType, parentId, aclTemplateType, priorityType, priority);
        if (aclTemplate != null) {
            return aclTemplate;
        }

        // A new template is active, has both allow-IP and allow-non-IP switched off, and takes its
        // name from buildAclTemplateName; for example INGRESS_ACLTEMPLATES with TOP yields the
        // name Ingress ACL Top.
        aclTemplate = api.createNuageVspObject(aclTemplateType);
        aclTemplate.setExternalId(externalId);
        String name = buildAclTemplateName(aclTemplateType, priorityType, priority);
        aclTemplate.set(NuageVspAttribute.NAME, name);
        aclTemplate.set(NuageVspAttribute.ACLTEMPLATES_ACTIVE, true);
        aclTemplate.set(NuageVspAttribute.ACLTEMPLATES_PRIORITY_TYPE, priorityType);
        aclTemplate.set(NuageVspAttribute.ACLTEMPLATES_PRIORITY, priority);
        aclTemplate.set(NuageVspAttribute.ACLTEMPLATES_ALLOW_IP, false);
        aclTemplate.set(NuageVspAttribute.ACLTEMPLATES_ALLOW_NON_IP, false);

        // Only the create call is guarded here; a failure during the lookup above propagates as
        // the NuageVspApiException thrown by findACLTemplate.
        try {
            aclTemplate = api.createResource(parentType, parentId, aclTemplate);
            s_logger.debug("Created Default ACLTemplate for network %s in VSP . Response from VSP is %s.", externalId, aclTemplate);
        } catch (NuageVspException e) {
            throw new NuageVspApiException("Failed to create ACL Template", e);
        }
        return aclTemplate;
    }

    /**
     * Builds a display name from the template kind and priority type. NONE adds no suffix and
     * kinds other than the three listed add no prefix: EGRESS_ACLTEMPLATES with NONE gives Egress
     * ACL, and EGRESS_DOMAIN_FIP_ACLTEMPLATES with BOTTOM gives Egress Domain FIP ACL Bottom.
     */
    protected String buildAclTemplateName(NuageVspEntity aclTemplateType, AclTemplatePriorityType priorityType, Integer priority) {
        StringBuilder name = new StringBuilder();
        switch (aclTemplateType) {
            case INGRESS_ACLTEMPLATES: {
                name.append("Ingress");
                break;
            }
            case EGRESS_ACLTEMPLATES: {
                name.append("Egress");
                break;
            }
            case EGRESS_DOMAIN_FIP_ACLTEMPLATES: {
                name.append("Egress Domain FIP");
                break;
            }
            default:
                break;
        }

        name.append(" ACL");

        switch (priorityType) {
            case TOP:
                name.append(" Top");
                break;
            case BOTTOM:
                name.append(" Bottom");
                break;
            default:
                // Do nothing
                break;
        }

        return name.toString();
    }

    /**
     * Returns the domain's templates of one type, filtered by priority type when one is given and
     * unfiltered when priorityType is null.
     */
    @Override
    public List<NuageVspObject> getACLTemplatesAssociatedToDomain(String networkUuid, NuageVspEntity domainType, String domainId, NuageVspEntity aclTemplateType,
                                                                  AclTemplatePriorityType priorityType, boolean throwExceptionIfNotPresent)
            throws NuageVspException {
        List<NuageVspObject> aclTemplates;
        if (priorityType != null) {
            aclTemplates = api.getResources(domainType, domainId, aclTemplateType, NuageVspAttribute.ACLTEMPLATES_PRIORITY_TYPE, priorityType);
        } else {
            aclTemplates = api.getResources(domainType, domainId, aclTemplateType);
        }
        return aclTemplates;
    }

    /**
     * Maps a template type to its matching entry type; any template type other than ingress,
     * egress and egress domain FIP returns an empty list without a REST call. A null location id
     * returns every entry in the template, otherwise only entries whose location id equals it.
     */
    @Override
    public List<NuageVspObject> getACLEntriesAssociatedToLocation(String aclNetworkLocationId, NuageVspEntity aclTemplateType, String aclTemplateId)
            throws NuageVspApiException {
        NuageVspEntity aclEntryType = null;
        if (aclTemplateType == NuageVspEntity.INGRESS_ACLTEMPLATES) {
            aclEntryType = NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES;
        } else if (aclTemplateType == NuageVspEntity.EGRESS_ACLTEMPLATES) {
            aclEntryType = NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES;
        } else if (aclTemplateType == NuageVspEntity.EGRESS_DOMAIN_FIP_ACLTEMPLATES) {
            aclEntryType = NuageVspEntity.EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES;
        }

        if (aclEntryType == null) {
            return Collections.emptyList();
        }

        List<NuageVspObject> aclTemplateEntries;
        if (aclNetworkLocationId != null) {
            aclTemplateEntries = api.getResources(aclTemplateType, aclTemplateId, aclEntryType, NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID, aclNetworkLocationId);
        } else {
            aclTemplateEntries = api.getResources(aclTemplateType, aclTemplateId, aclEntryType);
        }
        return aclTemplateEntries;
    }

    /**
     * Network ACL entries are looked up at their location, while other rule types are read
     * template-wide with a null location id. The result is keyed by external id via
     * groupByExternalId, so entries without one are dropped from it.
     */
    @Override
    public Map<String, NuageVspObject> getACLEntriesAssociatedToLocationByExternalId(AclRulesDetails aclRulesDetails, String aclNetworkLocationId, NuageVspEntity aclTemplateType, String aclTemplateId)
            throws NuageVspApiException {
        List<NuageVspObject> entries;
        if (aclRulesDetails.isNetworkAcl()) {
            entries = getACLEntriesAssociatedToLocation(aclNetworkLocationId, aclTemplateType, aclTemplateId);
        } else {
            entries = getACLEntriesAssociatedToLocation(null, aclTemplateType, aclTemplateId);
        }
        return groupByExternalId(entries);
    }

    /**
     * Default entries are attached to domain templates, not to instances: template entity types
     * are used as given, DOMAIN and L2DOMAIN are resolved to their template through the
     * TEMPLATE_ID attribute, and any other entity type makes the call return without doing
     * anything.
     */
    @Override
    public void createDefaultRules(VspNetwork vspNetwork, NuageVspEntity nuageVspEntity, String nuageVspEntityId)
            throws NuageVspApiException {

        NuageVspEntity domainTemplateType;
        String domainTemplateId;

        if (nuageVspEntity == NuageVspEntity.DOMAIN_TEMPLATE || nuageVspEntity == NuageVspEntity.L2DOMAIN_TEMPLATE) {
            domainTemplateType = nuageVspEntity;
            domainTemplateId = nuageVspEntityId;
        } else if (nuageVspEntity == NuageVspEntity.DOMAIN || nuageVspEntity == NuageVspEntity.L2DOMAIN) {
            // We have the domain object
            try {
                NuageVspObject domain = api.getResource(nuageVspEntity, nuageVspEntityId);
                // A DOMAIN's TEMPLATE_ID is paired with DOMAIN_TEMPLATE and an L2DOMAIN's with
                // L2DOMAIN_TEMPLATE, as chosen on the next line.
                domainTemplateId = domain.get(NuageVspAttribute.TEMPLATE_ID);
                domainTemplateType = nuageVspEntity == NuageVspEntity.DOMAIN ? NuageVspEntity.DOMAIN_TEMPLATE : NuageVspEntity.L2DOMAIN_TEMPLATE;
            } catch (NuageVspException e) {
                // Only the domain lookup is wrapped here; failures while creating the defaults
                // surface from the two helpers with their own messages.
                throw api.handleException("Failed to create Default Ingress Rules ", e);
            }
        } else {
            return;
        }

        // Ingress defaults are laid down before egress ones; a failure in the ingress step throws
        // before any egress template is touched.
        createDefaultIngressAcls(vspNetwork, domainTemplateType, domainTemplateId);
        createDefaultEgressAcls(vspNetwork, domainTemplateType, domainTemplateId);

    }

    @Override
    public Pair<NuageVspObject, NuageVspObject> findOrCreateAclTemplates(NetworkDetails networkDetails, Integer priority) throws NuageVspApiException {
        // Both templates use priority type NONE, so findACLTemplate matches them by the numeric
        // priority; both share that priority and, when created, get the domain UUID as external
        // id.
        String vpcOrSubnetUuid = networkDetails.getDomainUuid();
        NuageVspEntity domainType = networkDetails.getDomainType();
        String domainId = networkDetails.getDomainId();
        NuageVspObject ingressTemplate = findOrCreateACLTemplate(vpcOrSubnetUuid, domainType, domainId, INGRESS_ACLTEMPLATES, AclTemplatePriorityType.NONE,
                priority);
        NuageVspObject egressTemplate = findOrCreateACLTemplate(vpcOrSubnetUuid, domainType, domainId, EGRESS_ACLTEMPLATES, AclTemplatePriorityType.NONE, priority);

        return Pair.of(ingressTemplate, egressTemplate);
    }

    /**
     * Upserts one rule's VSP entry, located by the rule UUID as external id plus the location id,
     * in the template opposite to the rule's traffic direction. A missing entry is created
     * whatever the rule type; an existing one is rebuilt and possibly rewritten only when
     * aclRulesDetails marks a network ACL, and is otherwise left as it is.
     */
    @Override
    public void saveAclRule(String enterpriseId, VspNetwork network, AclRulesDetails aclRulesDetails, AclProgress state, VspAclRule vspAclRule)
            throws NuageVspApiException {
        boolean isNetworkAcl = aclRulesDetails.isNetworkAcl();

        String vspSubnetId = aclRulesDetails.getAclNetworkLocationId();
        // The filter always includes the location id here, whereas removeAclRule adds it only for
        // network ACLs.
        NuageVspFilter filter = NuageVspFilter.where(NuageVspAttribute.EXTERNAL_ID).eq(vspAclRule.getUuid()).and(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID).eq(vspSubnetId);
        NuageVspObject newParentEntity;
        NuageVspEntity newEntityType;
        NuageVspObject oldParentEntity;
        NuageVspEntity oldEntityType;
        if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Ingress)) {
            // Ingress rules are stored as VSP egress entries
            newParentEntity = aclRulesDetails.getEgressAclTemplate();
            newEntityType = EGRESS_ACLTEMPLATES_ENTRIES;

            oldParentEntity = aclRulesDetails.getIngressAclTemplate();
            oldEntityType = INGRESS_ACLTEMPLATES_ENTRIES;
        } else {
            // Egress rules are stored as VSP ingress entries
            newParentEntity = aclRulesDetails.getIngressAclTemplate();
            newEntityType = INGRESS_ACLTEMPLATES_ENTRIES;

            oldParentEntity = aclRulesDetails.getEgressAclTemplate();
            oldEntityType = EGRESS_ACLTEMPLATES_ENTRIES;
        }
        // A rule whose direction was flipped can still have an entry in the other template with
        // the same UUID and location; deleting the first such entry before the create below keeps
        // one UUID from living in both templates.
        if (vspAclRule.isAddedNetworkAclRule()) {
            //Check existing ACL type in VSP
            List<NuageVspObject> oldEntryJson = api.getResources(oldParentEntity, oldEntityType, filter);
            oldEntryJson.stream().findFirst().ifPresent(oldEntry -> {
                s_logger.debug(
                        "ACS %s rule %s is getting added to network %s but an VSP Ingress rule is with same " +
                                "UUID %s already exists in VSP. This means the existing CS Egress rule type has been modified to CS Ingress. So, " +
                                "delete this rule from VSP and create a new Egress rule",
                        vspAclRule.getTrafficType(), vspAclRule, network.getName(), vspAclRule.getUuid());
                api.deleteQuietly(oldEntry);
            });
        }

        // The static NAT destination only selects which debug message is logged below;
        // buildEgressAclEntry reads the same static NAT itself to set the address override.
        String destVmIp = vspAclRule.getStaticNat() != null ? vspAclRule.getStaticNat().getDestinationIp() : null;
        List<NuageVspObject> entries = api.getResources(newParentEntity, newEntityType, filter);
        Optional<NuageVspObject> maybeEntry = entries.stream().findFirst();

        // No entry yet: ingress rules become egress entries and egress rules ingress entries, and
        // the created entry's id is appended to the matching list in state only when the create
        // returns.
        if (!maybeEntry.isPresent()) {
            if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Ingress)) {
                createEgressACLEntryInVsp(enterpriseId, newParentEntity, vspAclRule, vspSubnetId, network.getId(), state.successfullyAddedEgressACls);
                if (destVmIp != null) {
                    String debugMsg = "ACS Ingress rule %s is getting added to network %s and it does not exists in VSP." +
                            " The source IP is %s. Enterprise macro with same source IP network will be either created if its not present in " +
                            "VSP. Then a rule will be created using the macro.";
                    s_logger.debug(debugMsg, vspAclRule, network.getName(), destVmIp);
                } else {
                    String debugMsg = "ACS Ingress rule %s is getting added to network %s and it does not exists in VSP." +
                            " So, ACL rule is created on the L3 Subnet/L2 Domain with network locationId %s on which the ACL rule is added.";
                    s_logger.debug(debugMsg, vspAclRule, network.getName(), vspSubnetId);
                }
            } else {
                createIngressACLEntryInVsp(isNetworkAcl, enterpriseId, newParentEntity, vspAclRule, vspSubnetId, network.getId(), state.successfullyAddedIngressACls);
                String debugMsg = "ACS Egress rule %s is getting added to network %s and it does not exists in VSP. So, " +
                        "ACL rule is created on the L3 Subnet/L2 Domain with network locationId %s on which the ACL rule is added.";
                s_logger.debug(debugMsg, vspAclRule, network.getName(), vspSubnetId);
            }
        } else if (isNetworkAcl) {
            // The existing entry is compared with a freshly built one and written back only on
            // difference. Its current priority is passed in, but updatePriorityForAcl ignores it
            // for rules of type NetworkACL and derives a new one from network id and rule number.
            NuageVspObject entry = maybeEntry.get();
            String entryId = entry.getId();
            // Unboxed to int, so an entry without a priority value throws NullPointerException
            // here before any update is attempted.
            int oldPriority = entry.get(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY);
            if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Ingress)) {
                updateEgressACLEntryInVsp(enterpriseId, entryId, entry, vspAclRule, vspSubnetId, network.getId(), oldPriority);
            } else {
                updateIngressACLEntryInVsp(enterpriseId, entryId, entry, vspAclRule, vspSubnetId, network.getId(), oldPriority);
            }
        }
    }

    @Override
    public void createOrDeleteDefaultIngressSubnetBlockAcl(VspNetwork vspNetwork, AclRulesDetails aclRulesDetails) throws NuageVspException {
        String networkName = vspNetwork.getName();
        String networkUuid = vspNetwork.getSubnetExternalId();
        try {
            // Put this as the last ingress Rule in the subnet.
            int priority = (int) (10800000L + vspNetwork.getId());
            // The block entry's priority is 10800000 plus the network id, summed as long and
            // narrowed to int: network 42 gives 10800042. Because the value depends on the network
            // id, each network has its own slot, and existence is detected by that priority alone,
            // so any entry already holding it counts as the block rule.
            List<NuageVspObject> ingressAclEntries = api.getResources(INGRESS_ACLTEMPLATES, aclRulesDetails.getIngressAclTemplateId(), INGRESS_ACLTEMPLATES_ENTRIES,
                    NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY, priority);
            // When a block is needed and the slot is free, a DROP entry for any protocol is
            // created at the subnet location with network type ANY; passing a null map makes
            // ensureDefaultIngressAclEntry skip its own existence check and create
            // unconditionally.
            if (aclRulesDetails.isNeedsBlockRule()) {
                if (ingressAclEntries.isEmpty()) {
                    try {
                        String description = "Default Subnet ACL to block traffic as there is an " +
                                "ACL list associated with it";
                        ensureDefaultIngressAclEntry(null, aclRulesDetails.getIngressAclTemplate(),
                                false, Protocol.ANY, AclAction.DROP, priority, description, AclEntryLocationType.SUBNET, aclRulesDetails.getAclNetworkLocationId(),
                                AclEntryNetworkType.ANY, networkName, networkUuid);
                        s_logger.debug("Default ACL to block subnets traffic is added with priority " + priority);
                    } catch (NuageVspApiException e) {
                        // Every NuageVspApiException from creating the block entry ends here. Only
                        // the duplicate-priority conflict is logged and let go; any other is rethrown.
                        if (e.getHttpErrorCode() == HttpURLConnection.HTTP_CONFLICT && e.getNuageErrorCode() == NuageVspConstants.ErrorCode.DUPLICATE_ACL_PRIORITY) {
                            s_logger.debug("Looks like the ACL Entry with priority " + priority + " already exists. So, it is not re-created");
                        } else {
                            throw e;
                        }
                    }
                }
            } else {
                // Only the first entry found at the block priority is deleted.
                if (!ingressAclEntries.isEmpty()) {
                    s_logger.debug("There are no Egress ACLs added to the network " + networkName + ". So, delete default subnet block ACL");
                    api.deleteQuietly(INGRESS_ACLTEMPLATES_ENTRIES, ingressAclEntries.iterator().next().get(NuageVspAttribute.ID));
                }
            }
        } catch (NuageVspException e) {
            // The verb in the message follows the same flag that chose the branch, so a failed
            // creation reads Failed to create default Subnet ACL and a failed removal Failed to
            // delete.
            throw api.handleException("Failed to %s default Subnet ACL to block traffic for network %s", e, aclRulesDetails.isNeedsBlockRule() ? "create" : "delete",
                    networkName);
        }
    }

    @Override
    public void removeAclRule(VspNetwork vspNetwork, AclRulesDetails aclRulesDetails, VspAclRule vspAclRule) throws NuageVspException {
        // Deletes every entry matching the rule UUID, plus the location id for network ACLs, from
        // the template opposite to the rule's traffic direction; when nothing matches it only
        // logs.
        NuageVspFilter filter = NuageVspFilter.where(NuageVspAttribute.EXTERNAL_ID).eq(vspAclRule.getUuid());
        if (aclRulesDetails.isNetworkAcl()) {
            filter = filter.and(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID).eq(aclRulesDetails.getAclNetworkLocationId());
        }
        NuageVspEntity entryType;
        NuageVspObject aclTemplate;

        String networkName = vspNetwork.getName();
        if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Egress)) {
            entryType = INGRESS_ACLTEMPLATES_ENTRIES;
            aclTemplate = aclRulesDetails.getIngressAclTemplate();
        } else if (vspAclRule.getTrafficType().equals(VspAclRule.ACLTrafficType.Ingress)) {
            entryType = EGRESS_ACLTEMPLATES_ENTRIES;
            aclTemplate = aclRulesDetails.getEgressAclTemplate();
        } else {
            // Reached only for a traffic type that is neither Egress nor Ingress, before any REST
            // call has been made.
            throw new IllegalStateException();
        }

        List<NuageVspObject> entries = api.getResources(aclTemplate, entryType, filter);
        if (CollectionUtils.isNotEmpty(entries)) {
            for (NuageVspObject aclEntry : entries) {
                s_logger.debug("ACS ACL rule " + vspAclRule + " associated to network " + networkName + " is in Revoke state. This ACL " + aclEntry.getId() +
                        " exists in VSP and it is deleted");
                api.deleteQuietly(aclEntry);
            }
        } else {
            s_logger.debug("ACS ACL rule " + vspAclRule + " associated to network " + networkName + " is in Revoke state. But, this ACL does not exist in VSP. So, it" +
                    " is ignored");
        }
    }

    @Override
    public void resetAllAclRulesInTheNetwork(VspNetwork vspNetwork, NetworkDetails networkDetails, AclRulesDetails aclRulesDetails)
            throws NuageVspException {
        // Defaults are ensured before stale entries are removed; failures in either step propagate
        // and stop the rest.
        createDefaultRules(vspNetwork, networkDetails.getDomainType(), networkDetails.getDomainId());
        cleanStaleAclsFromVsp(aclRulesDetails);
    }

    @Override
    public void applyFIPAccessControl(NuageVspEntity domainType, String domainId, String networkUuid, String staticNatIpUuid, boolean accessControl)
            throws NuageVspApiException {
        // Floating IPs are found by a composite external id of network UUID and static NAT IP UUID
        // joined with a colon, for example net-1:ip-7. When none exists the call changes nothing
        // and reports no error; otherwise only the access-control flag is set and the object
        // written back.
        String fipExternalId = networkUuid + ":" + staticNatIpUuid;
        try {
            Optional<NuageVspObject> maybeFloatingIp = api.getEntityByExternalId(domainType, domainId, FLOATING_IP, fipExternalId);
            if (maybeFloatingIp.isPresent()) {
                NuageVspObject floatingIp = maybeFloatingIp.get();
                floatingIp.set(NuageVspAttribute.FLOATING_IP_ACCESS_CONTROL, accessControl);
                api.updateResource(floatingIp);
            }
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to apply FIP Access control", exception);
        }
    }

    @Override
    public void applyStaticRoutes(NetworkDetails networkDetails, Collection<VspStaticRoute> staticRoutes) throws NuageVspApiException {
        try {
            // The domain is located under the enterprise by its own UUID as external id; when it
            // is missing the call fails with Domain not found on VSD before any route is touched.
            NuageVspObject domain = api.getEntityByExternalId(ENTERPRISE, networkDetails.getEnterpriseId(), networkDetails.getDomainType(), networkDetails.getDomainUuid())
                    .orElseThrow(() -> new NuageVspApiException("Domain not found on VSD"));
            for (VspStaticRoute staticRoute : staticRoutes) {
                // NetUtils splits the CIDR into the address and netmask pair that fillStaticRoute
                // stores on the route object.
                Pair<String, String> subnetNetmask = NetUtils.cidrToSubnetNetmask(staticRoute.getCidr());

                // Routes are matched to VSP objects by the route UUID as external id, which
                // fillStaticRoute writes when a route is created.
                Optional<NuageVspObject> maybeStaticRoute = api.getEntityByExternalId(DOMAIN, domain.getId(), STATIC_ROUTE, staticRoute.getUuid());
                if (staticRoute.isRevoke() && maybeStaticRoute.isPresent()) {
                    api.deleteResource(maybeStaticRoute.get());
                }
                // Absent routes are created unless revoked; a revoked route that does not exist
                // needs no call at all.
                if (!maybeStaticRoute.isPresent()) {
                    if (!staticRoute.isRevoke()) {
                        NuageVspObject staticRouteResource = api.createNuageVspObject(STATIC_ROUTE);
                        fillStaticRoute(staticRoute, subnetNetmask, staticRouteResource);
                        api.createResource(domain, staticRouteResource);
                    }
                } else {
                    NuageVspObject staticRouteResource = maybeStaticRoute.get();
                    if (staticRoute.isRevoke()) {
                        api.deleteResource(staticRouteResource);
                    } else if (!staticRoute.getNextHop().equals(staticRouteResource.get(STATIC_ROUTE_NEXTHOP))) {
                        fillStaticRoute(staticRoute, subnetNetmask, staticRouteResource);
                        api.updateResource(staticRouteResource);
                    }
                }
            }
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to apply static routes", exception);
        }
    }

    /**
     * Writes address, netmask and next hop and tags the object with the route UUID, so the same
     * helper serves both the create and the update path.
     */
    private void fillStaticRoute(VspStaticRoute staticRoute, Pair<String, String> subnetNetmask, NuageVspObject staticRouteResource) {
        staticRouteResource.set(STATIC_ROUTE_ADDRESS, subnetNetmask.getLeft());
        staticRouteResource.set(STATIC_ROUTE_NETMASK, subnetNetmask.getRight());
        staticRouteResource.set(STATIC_ROUTE_NEXTHOP, staticRoute.getNextHop());

        staticRouteResource.setExternalId(staticRoute.getUuid());
    }

    /**
     * Deletes entries whose external id no longer matches a current rule and returns the ids
     * deleted. Ingress-direction rules live in the egress template and egress ones in the ingress
     * template, hence each direction is checked against the opposite template; a direction with no
     * rules at all is skipped, leaving its template untouched.
     */
    private List<String> cleanStaleAclsFromVsp(AclRulesDetails aclRulesDetails)
            throws NuageVspException {
        List<String> cleanedUpVspAclEntries = new LinkedList<>();
        Consumer<NuageVspObject> deleteQuietly = api::deleteQuietly;
        // Composes delete then record, so each id is added to the list after deleteQuietly returns
        // for that entry.
        Consumer<NuageVspObject> deleteAndRecord = deleteQuietly.andThen(nvo -> cleanedUpVspAclEntries.add(nvo.getId()));
        String aclNetworkLocationId = aclRulesDetails.getAclNetworkLocationId();

        if (aclRulesDetails.hasIngressRules()) {
            getACLEntriesAssociatedToLocationByExternalId(aclRulesDetails, aclNetworkLocationId, EGRESS_ACLTEMPLATES, aclRulesDetails.getEgressAclTemplateId())
                    .values()
                    .stream()
                    .filter(aclRulesDetails::isMissingIngressRule)
                    .forEach(deleteAndRecord);
        }
        if (aclRulesDetails.hasEgressRules()) {
            getACLEntriesAssociatedToLocationByExternalId(aclRulesDetails, aclNetworkLocationId, INGRESS_ACLTEMPLATES, aclRulesDetails.getIngressAclTemplateId())
                    .values()
                    .stream()
                    .filter(aclRulesDetails::isMissingEgressRule)
                    .forEach(deleteAndRecord);

        }
        return cleanedUpVspAclEntries;
    }

    /**
     * Ensures the default ingress entries of one domain template in its TOP and BOTTOM ingress
     * templates, both created with priority 0 if absent and tagged with the left part of
     * getVpcOrSubnetInfo. Each default is identified only by its priority slot: 0 in TOP, and 1,
     * 2, 3 or 10000001 in BOTTOM.
     */
    private void createDefaultIngressAcls(VspNetwork vspNetwork, NuageVspEntity domainType, String domainId) throws NuageVspApiException {
        String domainLevelExternalId = vspNetwork.getVpcOrSubnetInfo().getLeft();
        String networkName = vspNetwork.getName();
        try {
            NuageVspObject topTemplate = findOrCreateACLTemplate(domainLevelExternalId, domainType, domainId, INGRESS_ACLTEMPLATES, AclTemplatePriorityType.TOP, 0);
            NuageVspObject bottomTemplate = findOrCreateACLTemplate(domainLevelExternalId, domainType, domainId, INGRESS_ACLTEMPLATES, AclTemplatePriorityType.BOTTOM, 0);

            // Existing entries are read once per template; the ensure helpers add whatever they
            // create to these maps, so later checks in the same run see it.
            Map<Integer, NuageVspObject> currentTopAclEntries = getDefaultAclEntries(topTemplate);
            Map<Integer, NuageVspObject> currentBottomAclEntries = getDefaultAclEntries(bottomTemplate);

            // A shared network gets a single allow-all at priority 10000001 and none of the other
            // defaults; the clean-up of slots 1 to 3 in the else branch does not run for it.
            if (vspNetwork.isShared()) {
                ensureDefaultIngressAclEntry(currentBottomAclEntries, bottomTemplate, false, Protocol.ANY, AclAction.FORWARD, 10000001,
                        "Default Allow All", AclEntryLocationType.ANY, null, AclEntryNetworkType.ANY, networkName, domainLevelExternalId);
            } else {
                // Non-shared networks always get the intra-subnet allow in the TOP template at
                // slot 0.
                ensureDefaultIngressAclEntry(currentTopAclEntries, topTemplate, false, Protocol.ANY, AclAction.FORWARD, 0,
                        "Default Intra-Subnet Allow ACL", AclEntryLocationType.ANY, null, AclEntryNetworkType.ENDPOINT_SUBNET, networkName, domainLevelExternalId);
                // VPCs and networks with a default-allow egress policy get stateful TCP and UDP
                // allows and a stateless ICMP allow at slots 1, 2 and 3; in the else branch those
                // slots are freed, so switching the policy off undoes them.
                if (vspNetwork.isVpc() || vspNetwork.isEgressDefaultPolicy()) {
                    ensureDefaultIngressAclEntry(currentBottomAclEntries, bottomTemplate, true, Protocol.TCP, AclAction.FORWARD, 1, "Default Allow TCP",
                            AclEntryLocationType.ANY, null, AclEntryNetworkType.ANY, networkName, domainLevelExternalId);
                    ensureDefaultIngressAclEntry(currentBottomAclEntries, bottomTemplate, true, Protocol.UDP, AclAction.FORWARD, 2, "Default Allow UDP",
                            AclEntryLocationType.ANY, null, AclEntryNetworkType.ANY, networkName, domainLevelExternalId);
                    ensureDefaultIngressAclEntry(currentBottomAclEntries, bottomTemplate, false, Protocol.ICMP, AclAction.FORWARD, 3, "Default Allow ICMP",
                            AclEntryLocationType.ANY, null, AclEntryNetworkType.ANY, networkName, domainLevelExternalId);
                } else {
                    // Remove any existing default TCP, UDP and ICMP allow rules.
                    deleteDefaultAclEntry(currentBottomAclEntries, INGRESS_ACLTEMPLATES_ENTRIES, 1);
                    deleteDefaultAclEntry(currentBottomAclEntries, INGRESS_ACLTEMPLATES_ENTRIES, 2);
                    deleteDefaultAclEntry(currentBottomAclEntries, INGRESS_ACLTEMPLATES_ENTRIES, 3);
                }
            }
        } catch (NuageVspException exception) {
            // The message names the domain-level external id rather than the network name.
            throw api.handleException("Failed to create default Ingress ACL for network %s", exception, domainLevelExternalId);
        }
    }

    /**
     * Egress counterpart of createDefaultIngressAcls with the same TOP/BOTTOM templates and
     * priority-keyed slots; the entries built here carry no external id and no location id.
     */
    private void createDefaultEgressAcls(VspNetwork vspNetwork, NuageVspEntity domainType, String domainId) throws NuageVspApiException {
        boolean isVpc = vspNetwork.isVpc();
        String domainLevelExternalId = vspNetwork.getVpcOrSubnetInfo().getLeft();
        boolean egressDefaultAllowPolicy = vspNetwork.isEgressDefaultPolicy();
        String networkName = vspNetwork.getName();
        try {
            NuageVspObject topTemplate = findOrCreateACLTemplate(domainLevelExternalId, domainType, domainId, EGRESS_ACLTEMPLATES, AclTemplatePriorityType.TOP, 0);
            NuageVspObject bottomTemplate = findOrCreateACLTemplate(domainLevelExternalId, domainType, domainId, EGRESS_ACLTEMPLATES, AclTemplatePriorityType.BOTTOM, 0);

            Map<Integer, NuageVspObject> currentTopAclEntries = getDefaultAclEntries(topTemplate);
            Map<Integer, NuageVspObject> currentBottomAclEntries = getDefaultAclEntries(bottomTemplate);

            // Shared: one allow-all at 10000001 in BOTTOM. Non-shared: intra-subnet allow at slot
            // 0 in TOP, and for VPCs an intra-domain DROP at slot 0 in BOTTOM, which is a separate
            // template and map from TOP.
            if (vspNetwork.isShared()) {
                ensureDefaultEgressAclEntry(currentBottomAclEntries, bottomTemplate, false, Protocol.ANY, AclAction.FORWARD, 10000001,
                        "Default Allow All", AclEntryNetworkType.ANY, networkName);
            } else {
                // First add the top rules:
                ensureDefaultEgressAclEntry(currentTopAclEntries, topTemplate, false, Protocol.ANY, AclAction.FORWARD, 0,
                        "Default Intra-Subnet Allow ACL", AclEntryNetworkType.ENDPOINT_SUBNET, networkName);
                if (isVpc) {
                    ensureDefaultEgressAclEntry(currentBottomAclEntries, bottomTemplate, false, Protocol.ANY, AclAction.DROP, 0,
                            "Default Intra-Domain Deny ACL", AclEntryNetworkType.ENDPOINT_DOMAIN, networkName);
                }
                // On this side only ICMP follows the egress policy; slots 1 and 2 are neither
                // created nor cleared here.
                if (egressDefaultAllowPolicy) {
                    // Allow all ICMP traffic.
                    ensureDefaultEgressAclEntry(currentBottomAclEntries, bottomTemplate, false, Protocol.ICMP, AclAction.FORWARD, 3, "Default Allow ICMP",
                            AclEntryNetworkType.ANY, networkName);
                } else {
                    deleteDefaultAclEntry(currentBottomAclEntries, EGRESS_ACLTEMPLATES_ENTRIES, 3);
                }
            }
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to create default Egress ACL for network %s", exception, domainLevelExternalId);
        }
    }

    /**
     * Removes the entry holding a priority slot, if any; a free slot is a no-op. The map itself is
     * not updated, so a later ensure call on the same map would still treat the slot as taken.
     */
    private void deleteDefaultAclEntry(Map<Integer, NuageVspObject> currentAclEntries, NuageVspEntity aclType, int aclPriority) {
        if (!currentAclEntries.containsKey(aclPriority)) {
            return;
        }
        NuageVspObject aclEntry = currentAclEntries.get(aclPriority);
        String id = aclEntry.get(ID);
        api.deleteQuietly(aclType, id);
    }

    /**
     * Creates a default egress entry unless the map already has one at that priority, then records
     * it in the map, which must not be null. Port fields are wildcarded only for protocols that
     * carry ports, and DSCP is a wildcard in every case.
     */
    private void ensureDefaultEgressAclEntry(Map<Integer, NuageVspObject> currentAclEntries, NuageVspObject aclTemplate, boolean isReflexive, Protocol protocol,
                                             AclAction action, int aclPriority, String aclEntryDescription, AclEntryNetworkType sourceNetwork, String networkName)
            throws NuageVspException {
        if (currentAclEntries.containsKey(aclPriority)) {
            // A default ACL entry with this priority is already there. So, ignore it.
            return;
        }

        NuageVspObject egressACLEntryEntity = api.createNuageVspObject(EGRESS_ACLTEMPLATES_ENTRIES);
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ETHER_TYPE, AclEtherType.IPv4);
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ACTION, action);
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_TYPE, AclEntryLocationType.ANY);
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_TYPE, sourceNetwork);
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PROTOCOL, protocol.getProtocolNumber());
        if (protocol.hasPort()) {
            egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_SOURCE_PORT, "*");
            egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DEST_PORT, "*");
        }
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DSCP, "*");
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_STATEFUL, isReflexive);
        egressACLEntryEntity.set(NuageVspAttribute.DESCRIPTION, aclEntryDescription);

        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY, aclPriority);

        NuageVspObject egressACLEntry = api.createResource(aclTemplate, egressACLEntryEntity);
        currentAclEntries.put(aclPriority, egressACLEntry);
        s_logger.debug("Created Default egressACLTemplateEntry for network " + networkName + " in VSP . Response from VSP is " + egressACLEntry);
    }

    /**
     * Ingress variant that also sets the location type and, when given, the location id, and
     * stamps the network UUID in parentheses as external id, for example (net-1). A null map skips
     * both the existence check and the bookkeeping, so each such call creates an entry.
     */
    private void ensureDefaultIngressAclEntry(Map<Integer, NuageVspObject> currentAclEntries, NuageVspObject aclTemplate, boolean isReflexive,
                                              Protocol protocol, AclAction action, int aclPriority, String aclEntryDescription, AclEntryLocationType locationType,
                                              String locationId, AclEntryNetworkType destinationNetwork, String networkName, String networkUuid) throws NuageVspException {
        if (currentAclEntries != null && (currentAclEntries.containsKey(aclPriority))) {
            // A default ACL entry with this priority is already there. So, ignore it.
            return;
        }
        NuageVspObject ingressACLEntryEntity = api.createNuageVspObject(INGRESS_ACLTEMPLATES_ENTRIES);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ETHER_TYPE, AclEtherType.IPv4);

        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ACTION, action);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_TYPE, locationType);
        if (locationId != null) {
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID, locationId);
        }

        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_TYPE, destinationNetwork);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PROTOCOL, protocol.getProtocolNumber());
        if (protocol.hasPort()) {
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_SOURCE_PORT, "*");
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DEST_PORT, "*");
        }
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DSCP, "*");
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_STATEFUL, isReflexive);
        ingressACLEntryEntity.set(NuageVspAttribute.DESCRIPTION, aclEntryDescription);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY, aclPriority);

        ingressACLEntryEntity.setExternalId('(' + networkUuid + ')');
        NuageVspObject ingressACLEntry = api.createResource(aclTemplate, ingressACLEntryEntity);
        if (currentAclEntries != null) {
            currentAclEntries.put(aclPriority, ingressACLEntry);
        }

        s_logger.debug("Created Default IngressACLTemplateEntry for network " + networkName + " in VSP . Response from VSP is " + ingressACLEntry);
    }

    /**
     * Builds and creates a new entry for a rule: the source CIDRs are resolved to a network type
     * and id, then the builder is chosen by the template's entity type, egress only for
     * EGRESS_ACLTEMPLATES and ingress for any other type. isUpdate false with -1 makes rules that
     * are not network ACLs draw a random priority.
     */
    private String createAclEntry(NuageVspObject aclTemplate, NuageVspEntity aclTemplateEntryType, String vsdEnterpriseId,
                                  VspAclRule rule, long networkId, String vspSubnetId) throws NuageVspException {
        boolean isEgress = aclTemplate.getEntityType().equals(EGRESS_ACLTEMPLATES);

        Pair<AclEntryNetworkType, String> aclEntryNetwork = getAclEntryNetworkForCidr(vsdEnterpriseId, rule.getSourceCidrList());

        NuageVspObject aclEntryEntity = isEgress ?
                buildEgressAclEntry(rule, vspSubnetId, networkId, aclEntryNetwork, false, -1) :
                buildIngressAclEntry(rule, vspSubnetId, networkId, aclEntryNetwork, false, -1);

        return createAclEntry(aclTemplate, aclTemplateEntryType, aclEntryEntity);
    }

    /**
     * Creates the entry under its template, passing the duplicate-priority error code to
     * createResource, and returns the id VSP assigned to it.
     */
    private String createAclEntry(NuageVspObject aclTemplate, NuageVspEntity aclTemplateEntryType, NuageVspObject aclEntryEntity) throws NuageVspException {
        NuageVspObject aclEntryJson = api.createResource(aclTemplate, aclEntryEntity, NuageVspConstants.ErrorCode.DUPLICATE_ACL_PRIORITY);
        s_logger.debug("Created " + aclTemplateEntryType + " ACL Entry in VSP. Response from VSP is " + aclEntryJson);
        return aclEntryJson.getId();
    }

    /**
     * Creates the entry for an ingress-direction rule; the id is appended only after
     * createAclEntry returns, and any NuageVspException is rewrapped with the rule and enterprise.
     */
    private void createEgressACLEntryInVsp(String vsdEnterpriseId, NuageVspObject egressAclTemplate, VspAclRule rule, String vspSubnetId,
                                           long networkId, List<String> successfullyAddedEgressACls) throws NuageVspApiException {
        try {
            String egressAclEntryId = createAclEntry(egressAclTemplate, EGRESS_ACLTEMPLATES_ENTRIES, vsdEnterpriseId, rule, networkId, vspSubnetId);
            successfullyAddedEgressACls.add(egressAclEntryId);
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to create Egress ACL Entry for rule %s in VSP enterprise %s)",
                    exception, rule, vsdEnterpriseId);
        }
    }

    private void createIngressACLEntryInVsp(boolean isNetworkAcl, String vsdEnterpriseId, NuageVspObject ingressAclTemplate, VspAclRule rule, String aclNetworkLocationId,
                                            long networkId, List<String> successfullyAddedIngressACls) throws NuageVspApiException {
        // This resolution runs before the try block, so its failures, such as several CIDRs
        // against API version 3.2, reach the caller without the message added below.
        getAclEntryNetworkForCidr(vsdEnterpriseId, rule.getSourceCidrList());
        try {
            String ingressAclEntryId = createAclEntry(ingressAclTemplate, INGRESS_ACLTEMPLATES_ENTRIES, vsdEnterpriseId, rule, networkId, aclNetworkLocationId);
            successfullyAddedIngressACls.add(ingressAclEntryId);
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to create Ingress ACL Entry for rule %s with CIDR %s in VSP enterprise %s. ",
                    exception, rule, rule.getSourceCidrList(), vsdEnterpriseId);
        }
    }

    /**
     * True when the freshly built entry differs from the stored one according to entriesEqualTo,
     * called on the built entry.
     */
    private boolean isModified(NuageVspObject origRule, NuageVspObject newRule) {
        return !origRule.entriesEqualTo(newRule);
    }

    private void updateIngressACLEntryInVsp(String vsdEnterpriseId, String ingressAclEntryId,
                                            NuageVspObject ingressEntryData, VspAclRule rule, String aclNetworkLocationId,
                                            long networkId, int oldPriority) throws NuageVspApiException {

        // As in createIngressACLEntryInVsp, macro resolution runs outside the try, so its
        // exceptions are not rewrapped here.
        getAclEntryNetworkForCidr(vsdEnterpriseId, rule.getSourceCidrList());
        try {
            // isUpdate true with the stored priority keeps a firewall rule's priority stable
            // across updates; network ACL priorities are recomputed in any case.
            NuageVspObject modifiedIngressACLEntryEntity =
                    buildIngressAclEntryByCidr(vsdEnterpriseId, rule, aclNetworkLocationId, networkId, rule.getSourceCidrList(), true, oldPriority);
            if (isModified(modifiedIngressACLEntryEntity, ingressEntryData)) {
                // The built object has no id of its own; copying the stored entry's id makes
                // updateResource target that entry.
                modifiedIngressACLEntryEntity.setId(ingressEntryData.getId());
                String ingressAclEntryJson = api.updateResource(modifiedIngressACLEntryEntity);
                s_logger.debug("Updated Ingress ACL Entry for rule " + rule + " with CIDR " + rule.getSourceCidrList() + " in VSP. Response from VSP is " + ingressAclEntryJson);

            }
        } catch (NuageVspException exception) {
            // A no-change response from VSP is treated as success and swallowed; any other failure
            // is rewrapped.
            if (!exception.isNoChangeInEntityException()) {
                throw api.handleException("Failed to Modify Ingress ACL Entry for rule %s with CIDR %s in VSP enterprise %s. ",
                        exception, rule, rule.getSourceCidrList(), vsdEnterpriseId);
            }
        }
    }

    /**
     * Same flow as the ingress update, but macro resolution happens inside
     * buildEgressAclEntryByCidr, within the try, and only for NetworkACL rules, so firewall egress
     * entries carry no network type or id.
     */
    private void updateEgressACLEntryInVsp(String vsdEnterpriseId, String egressAclEntryId,
                                           NuageVspObject egressEntryData, VspAclRule rule, String aclNetworkLocationId,
                                           long networkId, int oldPriority) throws NuageVspApiException {
        try {
            NuageVspObject modifiedEgressACLEntryEntity = buildEgressAclEntryByCidr(vsdEnterpriseId, rule, aclNetworkLocationId, networkId, true, oldPriority);
            if (isModified(modifiedEgressACLEntryEntity, egressEntryData)) {
                modifiedEgressACLEntryEntity.setId(egressEntryData.getId());
                String egressAclEntryJson = api.updateResource(modifiedEgressACLEntryEntity);
                s_logger.debug("Updated Ingress ACL Entry for rule %s with CIDR %s in VSP. Response from VSP is %s", rule,
                        rule.getSourceCidrList(), egressAclEntryJson);
            }
        } catch (NuageVspException exception) {
            if (!exception.isNoChangeInEntityException()) {
                throw api.handleException("Failed to Modify Egress ACL Entry for rule %s with CIDR %s in VSP enterprise %s. ",
                        exception, rule, rule.getSourceCidrList(), vsdEnterpriseId);
            }
        }
    }

    /**
     * Resolves the source network only for NetworkACL rules and leaves it null for other types, in
     * which case buildEgressAclEntry sets no network fields.
     */
    private NuageVspObject buildEgressAclEntryByCidr(String vsdEnterpriseId, VspAclRule rule, String aclNetworkLocationId, long networkId,
                                                     boolean isUpdate, int oldPriority) throws NuageVspApiException {
        Pair<AclEntryNetworkType, String> aclEntryNetwork = null;
        if (rule.getType().equals(VspAclRule.ACLType.NetworkACL)) {
            aclEntryNetwork = getAclEntryNetworkForCidr(vsdEnterpriseId, rule.getSourceCidrList());
        }
        return buildEgressAclEntry(rule, aclNetworkLocationId, networkId, aclEntryNetwork, isUpdate, oldPriority);
    }

    /**
     * Takes the CIDR list explicitly instead of reading it from the rule; resolution again applies
     * only to NetworkACL rules, since firewall rules carry their CIDRs in the address override set
     * by buildIngressAclEntry.
     */
    private NuageVspObject buildIngressAclEntryByCidr(String vsdEnterpriseId, VspAclRule rule, String aclNetworkLocationId, long networkId,
                                                      List<String> sourceCidrList, boolean isUpdate, int oldPriority) throws NuageVspApiException {
        Pair<AclEntryNetworkType, String> aclEntryNetwork = null;
        if (rule.getType().equals(VspAclRule.ACLType.NetworkACL)) {
            aclEntryNetwork = getAclEntryNetworkForCidr(vsdEnterpriseId, sourceCidrList);
        }
        return buildIngressAclEntry(rule, aclNetworkLocationId, networkId, aclEntryNetwork, isUpdate, oldPriority);
    }

    /**
     * Points the entry at a given VSD subnet by pairing network type SUBNET with that id, instead
     * of resolving CIDRs into macros.
     */
    private NuageVspObject buildIngressAclEntryBySubnet(VspAclRule rule, String aclNetworkLocationId, long networkId,
                                                        String vsdSubnetId, boolean isUpdate, int oldPriority) throws NuageVspApiException {
        Pair<AclEntryNetworkType, String> aclEntryNetwork = Pair.of(SUBNET, vsdSubnetId);
        return buildIngressAclEntry(rule, aclNetworkLocationId, networkId, aclEntryNetwork, isUpdate, oldPriority);
    }

    /**
     * Builds an egress entry without writing it. The priority is computed first and must land in 0
     * to 9999999: network 12 with rule number 34 gives 1234 and passes, while a result of 10000000
     * or more is logged and thrown. Location is the given subnet, static NAT sets the address
     * override to the destination IP, and ports are set only for port-carrying protocols.
     */
    private NuageVspObject buildEgressAclEntry(VspAclRule rule, String aclNetworkLocationId, long networkId,
                                               Pair<AclEntryNetworkType, String> aclEntryNetwork, boolean isUpdate, int oldPriority) throws NuageVspApiException {
        NuageVspObject egressACLEntryEntity = api.createNuageVspObject(EGRESS_ACLTEMPLATES_ENTRIES);
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ETHER_TYPE, AclEtherType.IPv4);
        // Allow maps to FORWARD and every other action to DROP.
        egressACLEntryEntity
                .set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ACTION, rule.getAction().equals(VspAclRule.ACLAction.Allow) ? AclAction.FORWARD : AclAction.DROP);
        egressACLEntryEntity
                .set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PROTOCOL, rule.getProtocol().getProtocolNumber());
        egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DSCP, "*");
        egressACLEntryEntity.setExternalId(rule.getUuid());

        // rule now refers to the object returned by updatePriorityForAcl, so the range check and
        // the priority field below use the computed priority.
        rule = updatePriorityForAcl(rule, networkId, isUpdate, oldPriority);
        if (rule.getPriority() >= 0 && rule.getPriority() < 10000000) {
            egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY, rule.getPriority());
            egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_TYPE, AclEntryLocationType.SUBNET);
            egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID, aclNetworkLocationId);

            VspStaticNat staticNat = rule.getStaticNat();
            if (staticNat != null) {
                egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ADDR_OVERRIDE, staticNat.getDestinationIp());
            }

            if (aclEntryNetwork != null) {
                egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_TYPE, aclEntryNetwork.getLeft());
                egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_ID, aclEntryNetwork.getRight());
            }

            if (rule.getProtocol().hasPort()) {
                egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DEST_PORT, rule.getPortRange());
                egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_SOURCE_PORT, "*");
            }
            egressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_STATEFUL, rule.isStateful());
            return egressACLEntryEntity;
        } else {
            String error = new StringBuilder().append("Rule number ").append(rule.getPriority())
                    .append(" can not be greater than ").append(10000000)
                    .append(" as it is used as rule numbers for predefined rules in VSP").toString();
            s_logger.error(error);
            throw new NuageVspApiException(error);
        }
    }

    private NuageVspObject buildIngressAclEntry(VspAclRule rule, String aclNetworkLocationId, long networkId,
                                                Pair<AclEntryNetworkType, String> aclEntryNetwork, boolean isUpdate, int oldPriority) throws NuageVspApiException {
        NuageVspObject ingressACLEntryEntity = api.createNuageVspObject(INGRESS_ACLTEMPLATES_ENTRIES);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ETHER_TYPE, AclEtherType.IPv4);
        ingressACLEntryEntity
                .set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ACTION, rule.getAction().equals(VspAclRule.ACLAction.Allow) ? AclAction.FORWARD : AclAction.DROP);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PROTOCOL, rule.getProtocol().getProtocolNumber());
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DSCP, "*");
        ingressACLEntryEntity.setExternalId(rule.getUuid());

        rule = updatePriorityForAcl(rule, networkId, isUpdate, oldPriority);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY, rule.getPriority());

        // Location type and id are set after this branch in both cases, so firewall and network
        // ACL entries alike sit on the given location.
        if (rule.getType().equals(VspAclRule.ACLType.Firewall)) {
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_ADDR_OVERRIDE, Joiner.on(",").join(rule.getSourceCidrList()));
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_TYPE, AclEntryNetworkType.ANY);
        } else if (aclEntryNetwork != null) {
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_TYPE, aclEntryNetwork.getLeft());
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_NETWORK_ID, aclEntryNetwork.getRight());
        }
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_TYPE, AclEntryLocationType.SUBNET);
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID, aclNetworkLocationId);
        if (rule.getProtocol().hasPort()) {
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_DEST_PORT, rule.getPortRange());
            ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_SOURCE_PORT, "*");
        }
        ingressACLEntryEntity.set(NuageVspAttribute.ACLTEMPLATES_ENTRY_STATEFUL, rule.isStateful());

        return ingressACLEntryEntity;
    }

    /**
     * Computes the VSP priority of a rule. Network ACL priorities are prefixed with the network id, so they are unique per tier;
     * other rules keep their old priority on update and get a random one otherwise.
     */
    private VspAclRule updatePriorityForAcl(VspAclRule rule, long networkId, boolean isUpdate, int oldPriority) throws NuageVspApiException {
        int newPriority;
        switch (rule.getType()) {
            case NetworkACL:
                // The 9999 cap is checked on the caller's rule number before concatenation; a
                // larger number is logged and thrown.
                if (rule.getPriority() > 9999) {
                    String error = "Rule number can not be greater than 9999 as it is used to generate a unique rule per tier in VSP";
                    s_logger.error(error);
                    throw new NuageVspApiException(error);
                }
                // Network id and rule number are concatenated as decimal strings, not added:
                // network 42 with rule 7 gives 427 and with rule 123 gives 42123. A result beyond
                // int range makes parseInt throw NumberFormatException.
                newPriority = Integer.parseInt(String.valueOf(networkId) + String.valueOf(rule.getPriority()));
                break;
            case Firewall:
            default:
                // Updates keep the stored priority; new firewall rules and other types draw one
                // from getRandomPriority.
                if (isUpdate) {
                    newPriority = oldPriority;
                } else {
                    newPriority = getRandomPriority();
                }
        }

        // Returns a rule built from the original through its builder with only the priority
        // replaced.
        return new VspAclRule.Builder()
                .fromObject(rule)
                .priority(newPriority)
                .build();
    }

    /**
     * nextDouble lies in [0, 1), so the product is below 99999 and truncates to 0 through 99998;
     * the modulo by 1000000 leaves that unchanged and the +1 gives 1 through 99999. A draw of 0.5
     * gives 49999 + 1 = 50000.
     */
    private int getRandomPriority() {
        return (int) (RANDOM.nextDouble() * 99999.0) % 1000000 + 1;
    }

    private Pair<AclEntryNetworkType, String> getAclEntryNetworkForCidr(String vsdEnterpriseId, List<String> sourceCidrList) throws NuageVspApiException {
        if (sourceCidrList.stream().anyMatch(cidr -> cidr.endsWith("/0"))) {
            return Pair.of(ANY, null);
        } else if (sourceCidrList.size() > 1) {
            if (api.vspHost.getApiVersion() == NuageVspApiVersion.V3_2) {
                throw new NuageVspApiException("Multiple CIDRs are not supported in VSP 3.2");
            } else {
                // The list is joined with a comma and a space, which the comma-plus-whitespace
                // split in findOrCreateNetworkMacroGroup takes apart again.
                String groupId = findOrCreateNetworkMacroGroup(vsdEnterpriseId, Joiner.on(", ").join(sourceCidrList));
                return Pair.of(NETWORK_MACRO_GROUP, groupId);
            }
        } else {
            String cidr = sourceCidrList.get(0);
            String macroId = findOrCreateNetworkMacro(vsdEnterpriseId, cidr);
            return Pair.of(ENTERPRISE_NETWORK, macroId);
        }
    }

    /**
     * Ensures one macro per CIDR, then a group whose external id is derived from the whole CIDR
     * string and which is linked to those macros; the group's REST id is returned.
     */
    public String findOrCreateNetworkMacroGroup(String vsdEnterpriseId, String sourceCidrList) throws NuageVspApiException {
        try {
            // The TreeSet drops duplicate macro ids, for example when two CIDRs resolve to the
            // same existing macro, and hands them over in sorted order.
            Set<String> macroIds = new TreeSet<>();
            for (String sourceCidr : sourceCidrList.split(",\\s*")) {
                String macroId = findOrCreateNetworkMacro(vsdEnterpriseId, sourceCidr);
                macroIds.add(macroId);
            }

            String networkMacroGroupUuid = UuidUtils.generateUuidFromCidr(sourceCidrList, null);

            // findOrCreateChild gets one callback that fills name and description before creation
            // and another, applied to the created group, that links the macros.
            NuageVspObject group = api.findOrCreateChild(
                    ENTERPRISE,
                    vsdEnterpriseId,
                    ENTERPRISE_NTWK_MACRO_GROUP,
                    networkMacroGroupUuid,
                    groupEntity -> {
                        groupEntity.set(NuageVspAttribute.NAME, "CIDR List" + networkMacroGroupUuid);
                        groupEntity.set(NuageVspAttribute.DESCRIPTION, sourceCidrList);
                    },
                    createdGroup -> api.setRelatedEntities(createdGroup, ENTERPRISE_NTWK_MACRO, macroIds)
            );

            // A second lookup by the same external id follows; if it finds nothing, a group is
            // created and linked here directly and that object's id is returned instead.
            Optional<NuageVspObject> maybeGroup = api.getEntityByExternalId(ENTERPRISE, vsdEnterpriseId, ENTERPRISE_NTWK_MACRO_GROUP, networkMacroGroupUuid);
            if (!maybeGroup.isPresent()) {
                NuageVspObject macroGroupEntity = api.createNuageVspObject(ENTERPRISE_NTWK_MACRO_GROUP);
                macroGroupEntity.set(NuageVspAttribute.NAME, "CIDR List" + networkMacroGroupUuid);
                macroGroupEntity.set(NuageVspAttribute.DESCRIPTION, sourceCidrList);
                macroGroupEntity.setExternalId(networkMacroGroupUuid);
                group = api.createResource(ENTERPRISE, vsdEnterpriseId, macroGroupEntity);
                api.setRelatedEntities(group, ENTERPRISE_NTWK_MACRO, macroIds);
            }

            return group.getId();
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to read Public network macro Group %s in VSP enterprise %s.  Json response from VSP REST API is  %s",
                    exception, sourceCidrList, vsdEnterpriseId, exception.getMessage());
        }
    }

    /**
     * Reuses the first macro with the same address and netmask whatever its name or external id;
     * only when none exists is one created with an external id derived from the CIDR.
     */
    public String findOrCreateNetworkMacro(String vsdEnterpriseId, String sourceCidr) throws NuageVspApiException {
        try {
            Pair<String, String> subnetNetmask = NetUtils.cidrToSubnetNetmask(sourceCidr);
            List<NuageVspObject> macros = api.getResources(ENTERPRISE, vsdEnterpriseId, ENTERPRISE_NTWK_MACRO, NuageVspFilter.where()
                    .field(ENTERPRISE_NTWK_MACRO_ADDRESS).eq(subnetNetmask.getLeft())
                    .and().field(ENTERPRISE_NTWK_MACRO_NETMASK).eq(subnetNetmask.getRight()));

            return macros
                    .stream()
                    .findFirst()
                    .orElseGet(() -> {

                        String networkMacroUuid = UuidUtils.generateUuidFromCidr(sourceCidr);

                        NuageVspObject macroEntity = api.createNuageVspObject(ENTERPRISE_NTWK_MACRO);
                        macroEntity.set(NAME, "CIDR " + sourceCidr.replace('.', ' ').replace("/", " - "));
                        macroEntity.set(ENTERPRISE_NTWK_MACRO_ADDRESS, subnetNetmask.getLeft());
                        macroEntity.set(ENTERPRISE_NTWK_MACRO_NETMASK, subnetNetmask.getRight());
                        macroEntity.setExternalId(networkMacroUuid);

                        return api.createResource(ENTERPRISE, vsdEnterpriseId, macroEntity);
                    })
                    .getId();
        } catch (NuageVspException exception) {
            throw api.handleException("Failed to read Public network macro %s in VSP enterprise %s.  Json response from VSP REST API is  %s",
                    exception, sourceCidr, vsdEnterpriseId, exception.getMessage());
        }
    }

    /**
     * Entries without an external id are skipped; when two share one, the later in list order
     * wins.
     */
    public Map<String, NuageVspObject> groupByExternalId(List<NuageVspObject> aclEntries) {
        Map<String, NuageVspObject> externalUuidToAcl = new HashMap<>();
        for (NuageVspObject entry : aclEntries) {
            String externalUuid = entry.getExternalId();
            if (externalUuid != null) {
                externalUuidToAcl.put(externalUuid, entry);
            }
        }
        return externalUuidToAcl;
    }

    /**
     * Keys every entry of a template by its priority, the slot key used by the ensure and delete
     * helpers; a null location id reads all entries, and entries sharing a priority collapse to
     * the last one read.
     */
    public Map<Integer, NuageVspObject> getDefaultAclEntries(NuageVspObject aclTemplate) throws NuageVspException {
        List<NuageVspObject> defaultVspAclEntries = getACLEntriesAssociatedToLocation(null, aclTemplate.getEntityType(), aclTemplate.getId());
        Map<Integer, NuageVspObject> aclPriorityToEntry = new HashMap<>();
        for (NuageVspObject aclEntry : defaultVspAclEntries) {
            Integer priority = aclEntry.get(NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY);
            aclPriorityToEntry.put(priority, aclEntry);
        }
        return aclPriorityToEntry;
    }
}
