package net.evdebex.vsp.acs.client.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspNic;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspVm;
import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.model.DhcpOptions;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

/**
 * Mirrors the cloud platform's enterprises, users, networks, VMs, NICs, static NATs and DHCP
 * options into the VSD, and queries its entities.
 */
public interface NuageVspApiClient {

    /**
     * What to do with the DHCP options an entity already has: IGNORE them, FETCH them to update
     * those that changed, or FETCH_AND_DELETE to also delete those not asked for.
     */
    enum ExistingDhcpOptionStrategy {
        IGNORE(false, false),
        FETCH(true, false),
        FETCH_AND_DELETE(true, true);

        private final boolean fetch;
        private final boolean deleteUnspecified;

        ExistingDhcpOptionStrategy(final boolean fetch, final boolean deleteUnspecified) {
            this.fetch = fetch;
            this.deleteUnspecified = deleteUnspecified;
        }

        public boolean isFetch() {
            return fetch;
        }

        public boolean isDeleteUnspecified() {
            return deleteUnspecified;
        }
    }

    /**
     * Whether a top-level entity's external id starts with the given uuid.
     */
    boolean entityExists(NuageVspEntity entityType, String entityUuid) throws NuageVspException;

    /**
     * Creates the NIC's vport and the VM with its interface; returns the VM's interfaces.
     */
    List<NuageVspObject> createVMInVSP(VspNetwork vspNetwork, VspVm vspVm, VspNic vspNic, NetworkDetails attachedNetworkDetails, DhcpOptions dhcpOptions)
            throws NuageVspException;

    /**
     * Adds a NIC to an existing VM, or updates its IP or moves it to another subnet; returns the
     * new interface, or null when none was created.
     */
    List<NuageVspObject> addVMInterfaceToVM(VspNetwork vspNetwork, VspVm vspVm, VspNic vspNic, NetworkDetails attachedNetworkDetails, NuageVspObject vm,
            DhcpOptions dhcpOptions) throws NuageVspException;

    List<NuageVspObject> buildVmInterfacesList(VspVm vspVm, VspNic... vspNics);

    void deleteVmInterface(String vmUuid, String macAddr, String vmInterfaceID) throws NuageVspException;

    void deleteVM(String vmUuid, String vmId);

    /**
     * The VM with that uuid, or null.
     */
    NuageVspObject getVMDetails(String vmUuid) throws NuageVspException;

    /**
     * The id of the enterprise of a cloud domain, created with its enterprise profile when missing.
     */
    String getOrCreateVSPEnterprise(String domainUuid, String domainName, String domainPath) throws NuageVspException;

    /**
     * The ids of the enterprise and of the account's group, with the account's user in it.
     */
    Pair<String, String> getOrCreateVSPEnterpriseAndGroup(String networksDomainName, String networksDomainPath, String networksDomainUuid, String networksAccountName,
            String networksAccountUuid, Optional<String> maybeEnterpriseId) throws NuageVspException;

    String createEnterpriseInVSP(String enterpriseExternalUuid, String enterpriseDescription) throws NuageVspException;

    void deleteEnterpriseInVsp(String enterpriseExternalUuid, String enterpriseDescription) throws NuageVspException;

    String createUserInEnterprise(String vsdEnterpriseId, String userNameUuid, String firstName, String lastName, String email, String password) throws NuageVspException;

    NuageVspObject createGroupInEnterprise(String projectOrAccountName, String projectOrAccountUuid, String vsdEnterpriseId) throws NuageVspException;

    /**
     * Finds or creates an L3 network's domain template, domain, zone and subnet, with default ACLs
     * and DHCP options; returns their ids.
     */
    NetworkRelatedVsdIds createNetworkConfigurationWithDefaultACLs(VspNetwork vspNetwork, VspDhcpDomainOption vspDhcpOptions) throws NuageVspException;

    void createDhcpOptions(ExistingDhcpOptionStrategy existingOptionStrategy, NetworkDetails attachedNetworkDetails, VspNetwork vspNetwork, DhcpOptions dhcpOptions)
            throws NuageVspException;

    void createDhcpOptions(ExistingDhcpOptionStrategy existingOptionStrategy, NuageVspEntity nuageVspEntity, String nuageVspEntityUuid, String nuageVspEntityId,
            VspNetwork vspNetwork, DhcpOptions dhcpOptions) throws NuageVspException;

    void removeAllDhcpOptionsWithCode(NuageVspEntity nuageVspEntity, String externalUuid, String entityId, Set<Integer> dhcpOptionCodesToRemove) throws NuageVspException;

    void removeAllDchpOptions(NuageVspEntity nuageVspEntity, String externalUuid, String entityId);

    /**
     * Gives the account's group permission on a VSD-managed network's zone.
     */
    VspNetwork addPermissionL3Network(VspNetwork vspNetwork);

    /**
     * The network completed from its VSD-managed subnet: CIDR, gateway, name and VSD ids.
     */
    VspNetwork findL3Network(VspNetwork vspNetwork);

    NetworkRelatedVsdIds createIsolatedL2NetworkWithDefaultACLs(VspNetwork vspNetwork) throws NuageVspException;

    String getEnterprise(String domainUuid) throws NuageVspException;

    Optional<String> getDomainId(String enterpriseId, VspNetwork vspNetwork, boolean throwExceptionWhenNotFound) throws NuageVspException;

    Optional<String> getZoneId(VspNetwork vspNetwork, NuageVspEntity parentType, String parentId, boolean throwExceptionWhenNotFound);

    Optional<String> getSubnetId(VspNetwork vspNetwork, NuageVspEntity parentType, String parentId, boolean throwExceptionWhenNotFound);

    Pair<String, String> getDomainAndSubnetId(String enterpriseId, VspNetwork vspNetwork, boolean throwExceptionWhenNotFound) throws NuageVspException;

    /**
     * Whether the shared resource was created, and its id.
     */
    Pair<Boolean, String> findOrCreateSharedResource(boolean findByExternalId, NuageVspConstants.SharedNetworkType resourceType, String staticNatNetworkUuid,
            String staticNatVlanGateway, String staticNatVlanNetmask, boolean staticNatVlanUnderlay, String networkName) throws NuageVspException;

    void deleteSharedResourceInVSP(NuageVspConstants.SharedNetworkType resourceType, String staticNatNetworkUuid, String staticNatVlanGateway, String staticNatVlanNetmask)
            throws NuageVspException;

    /**
     * Creates the static NAT's floating IP and attaches it to the NIC's vport; its id, or null.
     */
    String applyStaticNatInVsp(NetworkDetails attachedNetworkDetails, String vportId, VspStaticNat vspStaticNat) throws NuageVspException;

    String allocateFIPToVPortInVsp(NetworkDetails attachedNetworkDetails, String vportId, String vspSharedNetworkId, String staticNatIp, String staticNatIpUuid,
            String nicSecondaryIp4Address, String nicSecondaryIpUuid) throws NuageVspException;

    void updateVPortWithFloatingIPId(String vportId, String floatingIPId) throws NuageVspException;

    void releaseFIPFromVsp(NetworkDetails attachedNetworkDetails, String vportId, String staticNatIpUuid, String nicSecondaryIpUuid) throws NuageVspException;

    List<NuageVspObject> findEntityUsingFilter(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, NuageVspFilter filter) throws NuageVspException;

    /**
     * The enterprise name of a cloud domain: "/ROOT/sub" gives "ROOT-sub", a top domain its name.
     */
    String getEnterpriseName(String domainName, String domainPath);

    List<NuageVspObject> findEntityUsingFilter(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, NuageVspAttribute filterAttr,
            Object filterAttrValue) throws NuageVspException;

    String findEntityIdByExternalUuid(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, String externalId) throws NuageVspException;

    <T> T findFieldValueByExternalUuid(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, String externalId, NuageVspAttribute fieldName)
            throws NuageVspException;

    List<NuageVspObject> findEntityByExternalUuid(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, String externalId) throws NuageVspException;

    String getEntityId(List<NuageVspObject> nuageVspObjects, NuageVspEntity entityType) throws NuageVspException;

    void cleanUpDomainAndTemplate(String enterpriseId, String networkUuid, String domainTemplateName) throws NuageVspException;

    void createVportInVsp(VspNic vspNic, VspNetwork vspNetwork, List<NuageVspObject> vmInterfaceList, NetworkDetails attachedNetworkDetails, DhcpOptions dhcpOptions)
            throws NuageVspException;

    /**
     * Registers this cloud platform with the VSD; returns its new CMS id.
     */
    String generateCmsIdForNuageVsp(String cmsName) throws NuageVspException;

    boolean removeCmsIdForNuageVsp(String cmsId) throws NuageVspException;

    boolean isKnownCmsIdForNuageVsp(String cmsId) throws NuageVspException;

    List<NuageVspObject> parseJsonString(NuageVspEntity entity, String json) throws NuageVspException;

    <T> T parseJsonString(NuageVspEntity entity, String json, Class<T> type) throws NuageVspException;

    void deleteQuietly(NuageVspEntity entityType, String entityId);

    void login() throws NuageVspApiException;

    List<NuageVspObject> getResources(NuageVspEntity enterprise, NuageVspFilter filter) throws NuageVspApiException;

    List<NuageVspObject> getResources(NuageVspObject parent, NuageVspEntity childEntityType) throws NuageVspApiException;

    List<NuageVspObject> getResources(NuageVspEntity entityType) throws NuageVspException;

    <T> T getResources(NuageVspEntity entityType, Class<T> type) throws NuageVspException;

    boolean isExistingResource(NuageVspEntity entity, String entiyId);

    NuageVspObject getResource(NuageVspEntity nuageEntityType, String entityId) throws NuageVspApiException;
}
