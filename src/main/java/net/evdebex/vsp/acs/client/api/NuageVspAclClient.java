package net.evdebex.vsp.acs.client.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspStaticRoute;
import net.evdebex.vsp.acs.client.common.model.Acl.AclTemplatePriorityType;
import net.evdebex.vsp.acs.client.common.model.AclRulesDetails;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Maps firewall rules, network ACLs, default policies, floating IP access control and static
 * routes onto VSD ACL templates, entries and routes.
 */
public interface NuageVspAclClient {

    /**
     * The ids of the ACL entries created while one list of rules is saved.
     */
    class AclProgress {
        public final List<String> successfullyAddedEgressACls = new ArrayList<>();
        public final List<String> successfullyAddedIngressACls = new ArrayList<>();
    }

    /**
     * The one template of that type and priority under the parent, or null.
     */
    NuageVspObject findACLTemplate(NuageVspEntity parentType, String parentId, NuageVspEntity aclTemplateType, AclTemplatePriorityType priorityType, Integer priority)
            throws NuageVspApiException;

    NuageVspObject findOrCreateACLTemplate(String externalId, NuageVspEntity parentType, String parentId, NuageVspEntity aclTemplateType,
            AclTemplatePriorityType priorityType, Integer priority) throws NuageVspApiException;

    List<NuageVspObject> getACLTemplatesAssociatedToDomain(String networkUuid, NuageVspEntity domainType, String domainId, NuageVspEntity aclTemplateType,
            AclTemplatePriorityType priorityType, boolean throwExceptionIfNotPresent) throws NuageVspException;

    List<NuageVspObject> getACLEntriesAssociatedToLocation(String aclNetworkLocationId, NuageVspEntity aclTemplateType, String aclTemplateId) throws NuageVspApiException;

    Map<String, NuageVspObject> getACLEntriesAssociatedToLocationByExternalId(AclRulesDetails aclRulesDetails, String aclNetworkLocationId, NuageVspEntity aclTemplateType,
            String aclTemplateId) throws NuageVspApiException;

    /**
     * Ensures the default top and bottom ingress and egress templates and entries on the domain
     * template of the given domain or domain template.
     */
    void createDefaultRules(VspNetwork vspNetwork, NuageVspEntity nuageVspEntity, String nuageVspEntityId) throws NuageVspApiException;

    /**
     * The network's ingress and egress ACL templates of that priority, created when missing.
     */
    Pair<NuageVspObject, NuageVspObject> findOrCreateAclTemplates(NetworkDetails networkDetails, Integer priority) throws NuageVspApiException;

    void saveAclRule(String enterpriseId, VspNetwork network, AclRulesDetails aclRulesDetails, AclProgress state, VspAclRule vspAclRule) throws NuageVspApiException;

    void createOrDeleteDefaultIngressSubnetBlockAcl(VspNetwork vspNetwork, AclRulesDetails aclRulesDetails) throws NuageVspException;

    void removeAclRule(VspNetwork vspNetwork, AclRulesDetails aclRulesDetails, VspAclRule vspAclRule) throws NuageVspException;

    void resetAllAclRulesInTheNetwork(VspNetwork vspNetwork, NetworkDetails networkDetails, AclRulesDetails aclRulesDetails) throws NuageVspException;

    void applyFIPAccessControl(NuageVspEntity domainType, String domainId, String networkUuid, String staticNatIpUuid, boolean accessControl) throws NuageVspApiException;

    /**
     * Adds, changes and revokes the domain's static routes.
     */
    void applyStaticRoutes(NetworkDetails networkDetails, Collection<VspStaticRoute> staticRoutes) throws NuageVspApiException;
}
