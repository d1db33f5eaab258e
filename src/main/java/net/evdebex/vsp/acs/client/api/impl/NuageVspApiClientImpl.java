/*
 * Creates, finds, updates and deletes VSD entities for the caller's domains, accounts, networks,
 * VMs, NICs and static NATs, through a REST layer. Entities are tied to caller objects by external
 * IDs, so later calls can find what earlier calls created. Network setup runs in order:
 * enterprise, user and group first, then either domain template, domain, zone and subnet, or L2
 * domain template and L2 domain. Shared networks also get FLOATING and PUBLIC shared resources,
 * and DHCP options are placed on whichever entity ends up holding them. Attaching a VM creates a
 * vport per interface and writes its ID onto the interface object before the VM or interface is
 * sent, then attaches floating IPs on public shared networks. Besides the logger, the only state
 * is the REST layer and the ACL client given to the constructor.
 */
package net.evdebex.vsp.acs.client.api.impl;

import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ASSOC_SHARED_NTWK_ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.PARENT_ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.SUBNET_ADDRESS;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.SUBNET_GATEWAY;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.SUBNET_NETMASK;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN_TEMPLATE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.L2DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.L2DOMAIN_TEMPLATE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.SUBNET;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.USER;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VPORT;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ZONE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspFilter.where;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.NuageVspApiClient;
import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.VspAddressRange;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspDomain;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspNic;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspVm;
import net.evdebex.vsp.acs.client.common.ConfigUtil;
import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.model.Acl;
import net.evdebex.vsp.acs.client.common.model.Dhcp;
import net.evdebex.vsp.acs.client.common.model.DhcpOption;
import net.evdebex.vsp.acs.client.common.model.DhcpOptions;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.common.utils.Logger;
import net.evdebex.vsp.acs.client.common.utils.NetUtils;
import net.evdebex.vsp.acs.client.common.utils.UuidUtils;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

/**
 * REST failures become NuageVspException in one of two ways: through
 * NuageVspRestApi.handleException, or by logging and building a new exception whose message
 * carries the REST error text. The VM and VM interface deletes only log their failures.
 */
public class NuageVspApiClientImpl implements NuageVspApiClient {

    private static final Logger s_logger = new Logger(NuageVspApiClientImpl.class);

    /**
     * Every VSD read and write goes through this object. It is protected, so subclasses reach the
     * same REST layer.
     */
    protected final NuageVspRestApi api;

    /**
     * Used only for createDefaultRules, on a new L3 domain or on a new L2 domain template.
     */
    private final NuageVspAclClient aclClient;

    /**
     * Stores both collaborators as given. Nothing is called on them here.
     */
    public NuageVspApiClientImpl(NuageVspRestApi api, NuageVspAclClient aclClient) {
        this.api = api;
        this.aclClient = aclClient;
    }

    /**
     * The lookup passes no parent and no child type, so only the external ID decides the result.
     * An empty lookup gives false.
     */
    @Override
    public boolean entityExists(final NuageVspEntity entityType, final String entityUuid) throws NuageVspException {
        return api.getEntityByExternalId(entityType, null,null, entityUuid).isPresent();
    }

    /**
     * Builds one interface object for the NIC and creates its vport, which also writes the vport
     * ID onto that object. Only then is the VM sent with that interface list, so the VM is created
     * with its interface already bound to a vport. The VM is created with the account UUID and the
     * enterprise name found for the domain. The interfaces returned are those in VSD's response,
     * not the objects built here.
     */
    @Override
    public List<NuageVspObject> createVMInVSP(final VspNetwork vspNetwork, final VspVm vspVm, final VspNic vspNic, final NetworkDetails attachedNetworkDetails, final DhcpOptions dhcpOptions) throws NuageVspException {
        s_logger.debug("VM with UUID " + vspVm.getUuid() + " does not exist in VSP. So, just add the new VM");
        final List<NuageVspObject> vmInterfacesList = buildVmInterfacesList(vspVm, vspNic);
        createVportInVsp(vspNic, vspNetwork, vmInterfacesList, attachedNetworkDetails, dhcpOptions);

        final NuageVspObject vmEntity = api.createNuageVspObject(NuageVspEntity.VM);
        vmEntity.set(NuageVspAttribute.NAME, vspVm.getName());
        vmEntity.set(NuageVspAttribute.VM_UUID, vspVm.getUuid());
        vmEntity.set(NuageVspAttribute.VM_INTERFACES, vmInterfacesList);
        vmEntity.setExternalId(vspVm.getUuid());

        try {
            final NuageVspObject vm = api.createResource(vmEntity, vspNetwork.getAccountUuid(), getVSPEnterpriseName(vspNetwork.getVspDomain().getUuid()));
            s_logger.debug("Created VM in Nuage. Response from VSP is " + vm);
            return vm.get(NuageVspAttribute.VM_INTERFACES);
        } catch (NuageVspApiException e) {
            throw NuageVspRestApi.handleException("Failed to create VM in VSP using REST API", e);
        }
    }

    /**
     * Handles a NIC for a VM that VSD already knows, using the NIC's MAC to find it among the VM's
     * interfaces. An unknown MAC gets a new vport and interface, and the new interface is returned
     * as a one-element list. A known MAC whose IP changed is either updated in place or moved to a
     * new vport; the move returns the recreated interface. Every other path returns null, after
     * refreshing the vport's DHCP options when options are given.
     */
    @Override
    public List<NuageVspObject> addVMInterfaceToVM(final VspNetwork vspNetwork, final VspVm vspVm, final VspNic vspNic, final NetworkDetails attachedNetworkDetails, final NuageVspObject vm, final DhcpOptions dhcpOptions) throws NuageVspException {

        s_logger.debug("VM with UUID " + vspVm.getUuid() + " already exists in VSP. So, just add the VM new VM interface");

        final String vmId = vm.get(NuageVspAttribute.ID);
        final List<NuageVspObject> vmInterfacesFromNuageVSP = vm.get(NuageVspAttribute.VM_INTERFACES);
        NuageVspObject vmInterface = findVMInterface(vmInterfacesFromNuageVSP, vspNic.getMacAddress());
        if (vmInterface == null) {
            try {
                final List<NuageVspObject> vmInterfacesList = buildVmInterfacesList(vspVm, vspNic);
                createVportInVsp(vspNic, vspNetwork, vmInterfacesList, attachedNetworkDetails, dhcpOptions);

                // Only the first built interface is sent, as a child of the existing VM ID.
                // buildVmInterfacesList got a single NIC, so the list holds exactly one object.
                final NuageVspObject vmInterfaceJson = api.createResource(NuageVspEntity.VM, vmId, vmInterfacesList.get(0), vspNetwork.getAccountUuid(), getVSPEnterpriseName(vspNetwork.getVspDomain().getUuid()));

                s_logger.debug("Added VM interface to VM in Nuage. Response from VSP is " + vmInterfaceJson);

                return Collections.singletonList(vmInterfaceJson);
            } catch (NuageVspApiException exception) {
                throw NuageVspRestApi.handleException("Failed to add VM Interface for the VM with UUID %s for network %s. Json response from VSP REST API is  %s", exception, vspVm.getUuid(), vspNetwork.getUuid(), exception.getMessage());
            }
        } else {
            // StringUtils.equals treats null as a value. An interface with no IP, paired with a
            // NIC that has one, therefore counts as a change.
            String vmInterfaceIp = vmInterface.get(NuageVspAttribute.VM_INTERFACE_IPADDRESS);
            if (!StringUtils.equals(vmInterfaceIp, vspNic.getIp())) {
                try {
                    // Vport and floating IP work is done only for shared networks. For other
                    // networks only the interface IP is rewritten below.
                    if (vspNetwork.isShared()) {
                        String vportId = vmInterface.get(NuageVspAttribute.VM_INTERFACE_VPORT_ID);
                        String vmInterfaceUuid = vmInterface.getExternalId();
                        if (vspNetwork.isPublicAccess()) {
                            // The floating IP is released before either path. It is re-attached by
                            // makeInterfacePubliclyReachable for an in-place change, or by
                            // createVportInVsp for a move.
                            releaseFIPFromVsp(attachedNetworkDetails, vportId, vmInterfaceUuid, null);
                        }
                        // A move happens when NetUtils.isIpWithinCidrRange reports that the
                        // interface's old IP lies outside the network CIDR. Otherwise the
                        // interface keeps its vport and only the IP changes.
                        boolean subnetMove = !(NetUtils.isIpWithinCidrRange(vmInterfaceIp, vspNetwork.getCidr()));
                        if (subnetMove) {
                            // The move returns before the in-place IP update and the DHCP refresh
                            // further down. moveVport recreates the vport, which gets the DHCP
                            // options, and the interface.
                            final NuageVspObject vmInterfaceJson = moveVport(vspNetwork, vspVm, vspNic, attachedNetworkDetails, dhcpOptions, vmId, vmInterface, vportId);
                            return Collections.singletonList(vmInterfaceJson);
                        }
                        if (vspNetwork.isPublicAccess()) {
                            // Re-attaches a floating IP to the same vport for the new address. Its
                            // external ID is built from the interface UUID, the same one used in
                            // the release above, so the old and new floating IPs share one key.
                            makeInterfacePubliclyReachable(vspNetwork, vspNic.getIp(), attachedNetworkDetails, vportId, vmInterfaceUuid);
                        }
                    }

                    // A fresh object with only the interface ID and the new IP is sent, rather
                    // than the fetched interface with all its fields.
                    String vmInterfaceId = vmInterface.get(NuageVspAttribute.ID);
                    final NuageVspObject updatedVmInterface = api.createNuageVspObject(NuageVspEntity.VM_INTERFACE);
                    updatedVmInterface.setId(vmInterfaceId);
                    updatedVmInterface.set(NuageVspAttribute.VM_INTERFACE_IPADDRESS, vspNic.getIp());
                    api.updateResource(updatedVmInterface);

                    s_logger.debug("Updated VM interface IP from " + vmInterfaceIp + " to " + vspNic.getIp());
                } catch (NuageVspApiException exception) {
                    throw NuageVspRestApi.handleException("Failed to update VM Interface with a new IP for the VM with UUID %s for network %s", exception, vspVm.getUuid(), vspNetwork.getUuid());
                }
            }
        }
        // Reached only when the MAC was already known. The vport is found by the NIC UUID under
        // the attached subnet. Passing false selects FETCH_AND_DELETE rather than IGNORE, so
        // existing options on the vport are compared with the requested ones.
        if (dhcpOptions != null) {
            String vportVsdId = findEntityIdByExternalUuid(attachedNetworkDetails.getSubnetType(), attachedNetworkDetails.getSubnetId(), NuageVspEntity.VPORT, vspNic.getUuid());
            createDhcpOptions(false, NuageVspEntity.VPORT, vportVsdId, vspNic.getUuid(), vspNetwork, dhcpOptions);
        }
        // A null result, not an empty list, marks the paths where no new interface object was
        // created.
        return null;
    }

    /**
     * Looks up the FLOATING shared resource keyed by the subnet external ID, the gateway and the
     * netmask derived from the CIDR, and fails if there is none. It then allocates a floating IP
     * for the NIC IP on the vport. Both secondary-IP arguments are null, so
     * allocateFIPToVPortInVsp sets the floating IP on the vport itself and not on a virtual IP.
     */
    private void makeInterfacePubliclyReachable(final VspNetwork vspNetwork, final String nicIp, final NetworkDetails attachedNetworkDetails, final String vportId, final String vmInterfaceUuid) throws NuageVspException {
        String netmask = NetUtils.getCidrNetmask(vspNetwork.getCidr());
        String externalIdFromGateway = vspNetwork.getSubnetExternalId();

        List<NuageVspObject> sharedResourceJson = findSharedResource(true, NuageVspConstants.SharedNetworkType.FLOATING, externalIdFromGateway, vspNetwork.getGateway(), netmask);
        if (CollectionUtils.isEmpty(sharedResourceJson)) {
            String errorMessage = "Failed to find the Floating IP subnet related to shared network " + vspNetwork.getUuid() + ".";
            s_logger.error(errorMessage);
            throw new NuageVspException(errorMessage);
        }
        // getEntityId takes the ID of the first matching resource when several match.
        String sharedResourceId = getEntityId(sharedResourceJson, NuageVspEntity.SHARED_NETWORK);

        allocateFIPToVPortInVsp(attachedNetworkDetails, vportId, sharedResourceId, nicIp, vmInterfaceUuid, null, null);
    }

    /**
     * Deletes the interface before the vport it is bound to. It then rebuilds both in the subnet
     * named by attachedNetworkDetails and re-adds the interface under the same VM ID. The results
     * of both deleteQuietly calls are not checked, so the rebuild goes ahead either way.
     */
    private NuageVspObject moveVport(final VspNetwork vspNetwork,
            final VspVm vspVm,
            final VspNic vspNic,
            final NetworkDetails attachedNetworkDetails,
            final DhcpOptions dhcpOptions,
            final String vmId, final NuageVspObject vmInterface, final String vportId) throws NuageVspException {
        api.deleteQuietly(NuageVspEntity.VM_INTERFACE, vmInterface.get(NuageVspAttribute.ID));
        api.deleteQuietly(NuageVspEntity.VPORT, vportId);

        final List<NuageVspObject> vmInterfacesList = buildVmInterfacesList(vspVm, vspNic);
        createVportInVsp(vspNic, vspNetwork, vmInterfacesList, attachedNetworkDetails, dhcpOptions);

        NuageVspObject vmInterfaceJson = api.createResource(NuageVspEntity.VM, vmId, vmInterfacesList.get(0), vspNetwork.getAccountUuid(), getVSPEnterpriseName(vspNetwork.getVspDomain().getUuid()));

        s_logger.debug("Added VM interface to VM in Nuage. Response from VSP is " + vmInterfaceJson);
        return vmInterfaceJson;
    }

    /**
     * Creates one unsaved interface object per NIC, in argument order. Each is named and
     * externally identified by its NIC UUID and carries the NIC's MAC. The IP is set only for a
     * domain router, where every NIC gets the router IP, or for a NIC using a static IP; otherwise
     * it stays unset. Nothing is sent to VSD here, and createVportInVsp later adds the vport ID to
     * each object.
     */
    @Override
    public List<NuageVspObject> buildVmInterfacesList(final VspVm vspVm, final VspNic... vspNics) {
        final List<NuageVspObject> vmInterfaceList = new ArrayList<>(vspNics.length);

        for (final VspNic vspNic : vspNics) {
            final NuageVspObject vmInterface = api.createNuageVspObject(NuageVspEntity.VM_INTERFACE);
            vmInterface.set(NuageVspAttribute.NAME, vspNic.getUuid());
            vmInterface.set(NuageVspAttribute.VM_INTERFACE_MAC, vspNic.getMacAddress());
            vmInterface.setExternalId(vspNic.getUuid());
            if (vspVm.getDomainRouter() == Boolean.TRUE) {
                vmInterface.set(NuageVspAttribute.VM_INTERFACE_IPADDRESS, vspVm.getDomainRouterIp());
            } else if (vspNic.getUseStaticIp() == Boolean.TRUE) {
                vmInterface.set(NuageVspAttribute.VM_INTERFACE_IPADDRESS, vspNic.getIp());
            }
            vmInterfaceList.add(vmInterface);
        }
        return vmInterfaceList;
    }

    /**
     * A REST failure is logged and not rethrown, so the caller cannot learn from this method
     * whether the interface is gone. The MAC and VM UUID are used only in log messages.
     */
    @Override
    public void deleteVmInterface(final String vmUuid, final String macAddr, final String vmInterfaceID) throws NuageVspException {
        try {
            api.deleteResource(NuageVspEntity.VM_INTERFACE, vmInterfaceID);
            s_logger.debug("VM Interface is getting destroyed for VM with UUID " + vmUuid + " and it exists in NuageVSP. Deleted the VM interface "
                    + vmInterfaceID + " from Nuage VSP");
        } catch (final NuageVspApiException exception) {
            final String errorMessage = "Failed to delete VM Interface with MAC " + macAddr + " for the VM with UUID " + vmUuid
                    + " from NUAGE VSP. Json response from VSP REST API is  " + exception.getMessage();
            s_logger.error(errorMessage, exception);
        }
    }

    /**
     * Follows the same pattern as deleteVmInterface: a REST failure is only logged, and vmUuid
     * appears only in the log text.
     */
    @Override
    public void deleteVM(final String vmUuid, final String vmId) {
        try {
            api.deleteResource(NuageVspEntity.VM, vmId);
            s_logger.debug("VM " + vmUuid + " is getting destroyed and it exists in NuageVSP. Deleted the VM " + vmId + " from Nuage VSP");
        } catch (final NuageVspApiException exception) {
            s_logger.error("VM " + vmUuid + " is getting destroyed. REST API failed to delete the VM " + vmId + " from NuageVsp. Json response from REST API is "
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Queries VMs whose VM_UUID attribute equals the given UUID and returns the first match, or
     * null when there is none. A REST failure is logged and becomes a NuageVspException.
     */
    @Override
    public NuageVspObject getVMDetails(final String vmUuid) throws NuageVspException {
        List<NuageVspObject> vms;
        try {
            vms = api.getResources(NuageVspEntity.VM, where(NuageVspAttribute.VM_UUID).eq(vmUuid));
        } catch (final NuageVspApiException exception) {
            final String errorMessage = "Failed to execute REST API call to VSP to get VM with UUID " + vmUuid
                    + ". So, Failed to get IP for the VM from VSP address for VM " + vmUuid + ".  Json response from VSP REST API is  "
                    + exception.getMessage();
            s_logger.error(errorMessage, exception);
            throw new NuageVspException(errorMessage);
        }
        return vms.stream().findFirst().orElse(null);
    }

    /**
     * An enterprise found by domain UUID with a non-blank ID is reused. Otherwise one is created
     * with the domain UUID as its name and external ID, and with a description from
     * getEnterpriseName. Only the VSD ID is returned.
     */
    @Override
    public String getOrCreateVSPEnterprise(final String domainUuid, final String domainName, final String domainPath) throws NuageVspException {
        Optional<NuageVspObject> entity = findVSPEnterprise(domainUuid);
        String enterpriseId = entity.map(NuageVspObject::getId).orElse(null);
        if (StringUtils.isBlank(enterpriseId)) {
            enterpriseId = createEnterpriseInVSP(domainUuid, getEnterpriseName(domainName, domainPath));
        }
        return enterpriseId;
    }

    /**
     * Returns the NAME of the enterprise matched by domain UUID, or null when none matches. For
     * enterprises made by createEnterpriseInVSP that name is the domain UUID itself. Callers pass
     * the result as the enterprise for createResource.
     */
    private String getVSPEnterpriseName(final String domainUuid) {
        Optional<NuageVspObject> entity = findVSPEnterprise(domainUuid);
        if (entity.isPresent()) {
            return entity.get().get(NuageVspAttribute.NAME);
        }
        return null;
    }

    /**
     * Resolves, in order, the enterprise, a user and a group for the account, and links the user
     * to the group. The result pairs the enterprise ID (left) with the group ID (right). Callers
     * grant the right-hand group permission on new zones and L2 domains.
     */
    @Override
    public Pair<String, String> getOrCreateVSPEnterpriseAndGroup(final String networksDomainName,
                                                                 final String networksDomainPath,
                                                                 final String networksDomainUuid,
                                                                 final String networksAccountName,
                                                                 final String networksAccountUuid,
                                                                 final Optional<String> maybeEnterpriseId) throws NuageVspException {

        // orElseGet runs this supplier only when no enterprise ID was passed in. A caller-provided
        // ID therefore skips both the lookup and the creation.
        Supplier<String> getOrCreateEnterpriseId = () -> getOrCreateVSPEnterprise(networksDomainUuid, networksDomainName, networksDomainPath);
        String enterpriseId = maybeEnterpriseId.orElseGet(getOrCreateEnterpriseId);
        // The user is keyed by the account UUID under the enterprise. A missing user is created
        // with generated first and last names, a fixed email and a password that is the SHA-1 hex
        // of a random UUID. That password is neither returned nor stored by this class.
        String userId = findEntityIdByExternalUuid(ENTERPRISE, enterpriseId, USER, networksAccountUuid);
        if (StringUtils.isBlank(userId)) {
            userId = createUserInEnterprise(enterpriseId, networksAccountUuid, "FN_" + networksAccountUuid, "LN_" + networksAccountUuid, "defaultemail@email.com",
                    DigestUtils.shaHex(UUID.randomUUID().toString()));
        }

        // The group is found or created under the enterprise using the account UUID. The lambda
        // supplies the account UUID as name and the account name as description.
        final NuageVspObject userGroup = api.findOrCreateChild(ENTERPRISE, enterpriseId, GROUP, networksAccountUuid, groupEntity -> {
            groupEntity.set(NuageVspAttribute.NAME, networksAccountUuid);
            groupEntity.set(NuageVspAttribute.DESCRIPTION, networksAccountName);
        });

        // The link is made on every call, whether the user and group were found or just created.
        api.linkRelatedEntity(userGroup, USER, userId);

        return Pair.of(enterpriseId, userGroup.getId());
    }

    /**
     * The enterprise profile is found or made first, because the new enterprise references it
     * through ENTERPRISE_PROFILE_ID. The enterprise's name and external ID are both the given
     * UUID, and the description is stored as given.
     */
    @Override
    public String createEnterpriseInVSP(final String enterpriseExternalUuid, final String enterpriseDescription) throws NuageVspException {
        s_logger.debug("Enterprise with domainUuid " + enterpriseDescription + " does not exist in VSP. So, just create the new Enterprise");
        String enterpriseProfileId = findOrCreateEnterpriseProfileInVsp(enterpriseExternalUuid, enterpriseDescription);
        final NuageVspObject enterpriseEntity = api.createNuageVspObject(NuageVspEntity.ENTERPRISE);
        enterpriseEntity.set(NuageVspAttribute.NAME, enterpriseExternalUuid);
        enterpriseEntity.set(NuageVspAttribute.DESCRIPTION, enterpriseDescription);
        enterpriseEntity.setExternalId(enterpriseExternalUuid);
        enterpriseEntity.set(NuageVspAttribute.ENTERPRISE_PROFILE_ID, enterpriseProfileId);
        try {
            final NuageVspObject enterprise = api.createResource(enterpriseEntity);
            return enterprise.getId();
        } catch (final NuageVspApiException e) {
            final String errorMessage = "Failed to create Enterprise in VSP using REST API. So, Enterprise could not be created in VSP  for domain " + enterpriseExternalUuid + ".  Json response from VSP REST API is  " + e.getMessage();
            s_logger.error(errorMessage, e);
            // The profile is deleted whether findOrCreateEnterpriseProfileInVsp found it or created it.
            api.deleteQuietly(NuageVspEntity.ENTERPRISE_PROFILE, enterpriseProfileId);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Looks the profile up by the enterprise's external UUID at the top level and creates one only
     * when none exists. An existing profile is returned as is, without applying the configured
     * quota or flags to it.
     */
    private String findOrCreateEnterpriseProfileInVsp(final String enterpriseExternalUuid, final String enterpriseDescription) throws NuageVspException {
            String enterpriseProfileId = findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE_PROFILE, null, null, enterpriseExternalUuid);
            if (StringUtils.isBlank(enterpriseProfileId)) {
                final NuageVspObject enterpriseProfileEntity = api.createNuageVspObject(NuageVspEntity.ENTERPRISE_PROFILE);
                enterpriseProfileEntity.set(NuageVspAttribute.NAME, enterpriseExternalUuid);
                enterpriseProfileEntity.set(NuageVspAttribute.DESCRIPTION, enterpriseDescription);
                enterpriseProfileEntity.setExternalId(enterpriseExternalUuid);
                // The defaults passed to ConfigUtil are 100 for the floating IP quota and false
                // for both gateway management and advanced QoS.
                Integer floatingIpQuota = ConfigUtil.getPropertyInteger("floatingIPQuota", 100);
                Boolean allowGatewayMgmt = ConfigUtil.getPropertyBoolean("allowGatewayMgmt", false);
                Boolean allowAdvancedQOS = ConfigUtil.getPropertyBoolean("allowAdvancedQOS", false);

                enterpriseProfileEntity.set(NuageVspAttribute.ENTERPRISE_PROFILE_ADV_QOS, allowAdvancedQOS);
                enterpriseProfileEntity.set(NuageVspAttribute.ENTERPRISE_PROFILE_FLOATING_IP_QUOTA, floatingIpQuota);
                enterpriseProfileEntity.set(NuageVspAttribute.ENTERPRISE_PROFILE_GATEWAY_MGMT, allowGatewayMgmt);
                // The comma list is split without trimming. The default gives six entries, C to H,
                // while a value such as "C, D" gives "C" and " D".
                String availableFwdClass = ConfigUtil.getProperty("availableFwdClass", "C,D,E,F,G,H");
                enterpriseProfileEntity.set(NuageVspAttribute.ENTERPRISE_PROFILE_FWD_CLASSES, Arrays.asList(availableFwdClass.split(",")));

                // A failure here leaves nothing to undo, as this method has created nothing before
                // the request.
                try {
                    final NuageVspObject enterpriseProfile = api.createResource(enterpriseProfileEntity);
                    return enterpriseProfile.getId();
                } catch (final NuageVspApiException e) {
                    final String errorMessage = "Failed to create Enterprise Profile in VSP using REST API. So, Enterprise could not be created in VSP  for domain " + enterpriseExternalUuid + ".  Json response from VSP REST API is  " + e.getMessage();
                    s_logger.error(errorMessage, e);
                    throw new NuageVspException(errorMessage);
                }
            }
        return enterpriseProfileId;
    }

    /**
     * The enterprise is found by external UUID at the top level. When it is absent nothing is
     * deleted, including any profile with the same external UUID.
     */
    @Override
    public void deleteEnterpriseInVsp(final String enterpriseExternalUuid, final String enterpriseDescription) throws NuageVspException {
        try {
            String enterpriseId = findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE, null, null, enterpriseExternalUuid);
            // The profile is removed only after its enterprise, since the enterprise references
            // the profile.
            if (StringUtils.isNotBlank(enterpriseId)) {
                api.deleteResource(NuageVspEntity.ENTERPRISE, enterpriseId);
                s_logger.debug("Enterprise " + enterpriseDescription + " is getting removed and it exists in NuageVSP. Deleted the enterprise "
                        + enterpriseId + " from Nuage VSP");
                deleteEnterpriseProfileInVsp(enterpriseExternalUuid, enterpriseDescription);
            }
        } catch (final NuageVspApiException e) {
            final String errorMessage = "Failed to delete Enterprise in VPS using REST API. Json response from VSP REST API is " + e.getMessage();
            s_logger.error(errorMessage, e);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * The profile is looked up again by external UUID rather than by an ID kept from creation. A
     * missing profile is skipped without error.
     */
    private void deleteEnterpriseProfileInVsp(final String enterpriseExternalUuid, final String enterpriseDescription) throws NuageVspException {
            try {
                String enterpriseProfileId = findEntityIdByExternalUuid(NuageVspEntity.ENTERPRISE_PROFILE, null, null, enterpriseExternalUuid);
                if (StringUtils.isNotBlank(enterpriseProfileId)) {
                    api.deleteResource(NuageVspEntity.ENTERPRISE_PROFILE, enterpriseProfileId);
                    s_logger.debug("Enterprise Profile " + enterpriseDescription + " is getting removed and it exists in NuageVSP. Deleted the enterprise profile "
                            + enterpriseProfileId + " from Nuage VSP");
                }
            } catch (final NuageVspApiException e) {
                final String errorMessage = "Failed to delete Enterprise Profile in VPS using REST API. Json response from VSP REST API is " + e.getMessage();
                s_logger.error(errorMessage, e);
                throw new NuageVspException(errorMessage);
            }
    }

    /**
     * The user is created as a child of the given enterprise. Its external ID is the UUID
     * unchanged, and its username is the UUID with every hyphen removed.
     */
    @Override
    public String createUserInEnterprise(final String vsdEnterpriseId, final String userNameUuid, final String firstName, final String lastName, final String email, final String password)
            throws NuageVspException {
        try {
            final NuageVspObject userEntity = api.createNuageVspObject(NuageVspEntity.USER);
            userEntity.setExternalId(userNameUuid);
            userEntity.set(NuageVspAttribute.USER_USERNAME, userNameUuid.replaceAll("-", ""));
            userEntity.set(NuageVspAttribute.USER_EMAIL, email);
            userEntity.set(NuageVspAttribute.USER_PASSWORD, password);
            userEntity.set(NuageVspAttribute.USER_FIRSTNAME, firstName);
            userEntity.set(NuageVspAttribute.USER_LASTNAME, lastName);

            final NuageVspObject userJson = api.createResource(NuageVspEntity.ENTERPRISE, vsdEnterpriseId, userEntity);

            s_logger.debug("Created user in VSP. Response from VSP is " + userJson);
            return userJson.getId();
        } catch (final NuageVspApiException exception) {
            final String errorMessage = "Failed to create User for VSP enterprise " + vsdEnterpriseId + ".  Json response from VSP REST API is  "
                    + exception.getMessage();
            s_logger.error(errorMessage, exception);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Sends the given group IDs as the entity's related GROUP entities. Every caller here passes a
     * one-element set holding the account's group.
     */
    private void addPermission(final NuageVspEntity entityType, final String entityId, final Set<String> groupIds) throws NuageVspException {
        try {
            api.setRelatedEntities(entityType, entityId, NuageVspEntity.GROUP, groupIds);
            s_logger.debug("Added permission for entity " + entityType + " id " + entityId + " with groups " + groupIds);
        } catch (final NuageVspApiException exception) {
            final String errorMessage = "Failed to add permission for entity " + entityType + " id " + entityId
                    + ".  Json response from VSP REST API is  " + exception.getMessage();
            s_logger.error(errorMessage, exception);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Returns the whole created object, where createUserInEnterprise returns only an ID. Name and
     * external ID are the project or account UUID, and the description is its name.
     */
    @Override
    public NuageVspObject createGroupInEnterprise(final String projectOrAccountName, final String projectOrAccountUuid, final String vsdEnterpriseId) throws NuageVspException {
        try {
            final NuageVspObject groupEntity = api.createNuageVspObject(NuageVspEntity.GROUP);
            groupEntity.set(NuageVspAttribute.NAME, projectOrAccountUuid);
            groupEntity.set(NuageVspAttribute.DESCRIPTION, projectOrAccountName);
            groupEntity.setExternalId(projectOrAccountUuid);
            final NuageVspObject groupJson = api.createResource(NuageVspEntity.ENTERPRISE, vsdEnterpriseId, groupEntity);

            s_logger.debug("Created group for project or account " + projectOrAccountUuid + " in VSP . Response from VSP is " + groupJson);
            return groupJson;
        } catch (final NuageVspApiException exception) {
            final String errorMessage = "Failed to create Group for project or account " + projectOrAccountUuid
                    + ".  Json response from VSP REST API is  " + exception.getMessage();
            s_logger.error(errorMessage, exception);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Links one user to one group by their VSD IDs. REST errors are logged and rethrown as
     * NuageVspException.
     */
    public void addUserToGroup(final String vsdGroupId, final String userId) throws NuageVspException {
        try {
            api.linkRelatedEntity(NuageVspEntity.GROUP, vsdGroupId, NuageVspEntity.USER, userId);
        } catch (final NuageVspApiException exception) {
            final String errorMessage = "Failed to add Users for project or account in VSD " + vsdGroupId
                    + ".  Json response from VSP REST API is  " + exception.getMessage();
            s_logger.error(errorMessage, exception);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Creates, or confirms, the L3 stack for a network in this order: enterprise and group, domain
     * template, domain, zone, subnet. The result holds the VSD IDs of each. Two flags steer the
     * flow. predefinedDomainTemplateSet marks a template named by the network. domainTemplateFound
     * marks a template that existed before this call. Together they decide whether the domain must
     * already exist, whether default ACLs are added, and whether the template is deleted on
     * failure.
     */
    @Override
    public NetworkRelatedVsdIds createNetworkConfigurationWithDefaultACLs(final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions) throws NuageVspException {

        Pair<String, String> enterpriseAndGroupId = getOrCreateVSPEnterpriseAndGroup(vspNetwork);

        s_logger.debug("Create or find a VPC/Isolated/Shared network associated to network " + vspNetwork.getName() + " in VSP");
        final Pair<String, String> vpcOrSubnetInfo = vspNetwork.getVpcOrSubnetInfo();

        String vsdDomainTemplateId = null;
        // Wrapped in a supplier so that the lookup by external ID runs only when the network
        // carries no cached domain ID.
        Supplier<String> findDomainIdByUuid = () -> findEntityIdByExternalUuid(ENTERPRISE, enterpriseAndGroupId.getLeft(), DOMAIN, vpcOrSubnetInfo.getLeft());
        boolean predefinedDomainTemplateSet = false;
        boolean domainTemplateFound;

        String domainTemplateName = vspNetwork.getDomainTemplateName();
        // A named template must already exist under the enterprise, and the first match by name is
        // used. A missing one throws here, outside the try below, after only the enterprise, user
        // and group have been resolved.
        if (StringUtils.isNotBlank(domainTemplateName)) {
            Optional<NuageVspObject> vsdDomainTemplate = findEntityUsingFilter(ENTERPRISE, enterpriseAndGroupId.getLeft(), DOMAIN_TEMPLATE, NuageVspAttribute.NAME,
                    domainTemplateName).stream().findFirst();
            vsdDomainTemplateId = vsdDomainTemplate.map(NuageVspObject::getId)
                    .orElseThrow(() -> buildDomainTemplateNotFoundException(vspNetwork));
            predefinedDomainTemplateSet = true;
            domainTemplateFound = true;
        } else {
            String enterpriseId = enterpriseAndGroupId.getLeft();
            String externalId = vpcOrSubnetInfo.getLeft();

            // Without a template name, the template is keyed by the VPC or subnet UUID and is
            // created when absent. The creation runs inside orElseGet, so a failure in it is also
            // thrown outside the try below.
            Optional<NuageVspObject> vsdDomainTemplate = api.getEntityByExternalId(ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN_TEMPLATE,
                    externalId);
            domainTemplateFound = vsdDomainTemplate.isPresent();
            vsdDomainTemplateId = vsdDomainTemplate.map(NuageVspObject::getId)
                    .orElseGet(() -> createDomainTemplate(vspNetwork, externalId, vpcOrSubnetInfo.getRight(), enterpriseId));
        }

        try {
            // Default ACLs are added only to domains built from templates this code manages, never
            // from a preconfigured one.
            boolean createDefaultAcls = !predefinedDomainTemplateSet;
            // When the template already existed, the domain normally exists too and validateDomain
            // returns its IDs. A missing domain is a sync error for a per-network template. For a
            // preconfigured template it is expected, and the domain is created below.
            if (domainTemplateFound) {
                NetworkRelatedVsdIds vsdIds = validateDomain(vspNetwork, vspDhcpOptions, enterpriseAndGroupId, findDomainIdByUuid);
                if (vsdIds != null) {
                    return vsdIds;
                } else if (!predefinedDomainTemplateSet) {
                    throw new NuageVspException("Domain is not found under the DomainTemplate " + vsdDomainTemplateId + " for network " + vspNetwork.getName()
                            + " in VSP. There is a network sync issue with VSD");
                }
            }
            return createDomainZoneAndSubnet(enterpriseAndGroupId, vsdDomainTemplateId, createDefaultAcls, vspNetwork, vspDhcpOptions);
        } catch (NuageVspException e) {
            // Only a template created during this call is deleted. A found or preconfigured
            // template stays.
            if (!domainTemplateFound) {
                api.deleteQuietly(DOMAIN_TEMPLATE, vsdDomainTemplateId);
            }
            throw e;
        }
    }

    /**
     * Uses the cached domain ID if present, otherwise looks the domain up by external ID, and
     * returns null when neither yields one. When a domain exists, its zone and subnet are checked
     * or completed by the other overload.
     */
    private NetworkRelatedVsdIds validateDomain(final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions, final Pair<String, String> enterpriseAndGroupId, final Supplier<String> findDomainIdByUuid) {
        String domainId = vspNetwork.getNetworkRelatedVsdIds().getVsdDomainId().orElseGet(findDomainIdByUuid);
        if (StringUtils.isNotBlank(domainId)) {
            Pair<String, String> subnetIdAndZoneId = validateDomain(domainId, vspNetwork, vspDhcpOptions);
            // The other overload returns the subnet ID on the left and the zone ID on the right.
            return new NetworkRelatedVsdIds.Builder().vsdDomainId(domainId).vsdEnterpriseId(enterpriseAndGroupId.getLeft()).vsdSubnetId(subnetIdAndZoneId.getLeft()).vsdZoneId(subnetIdAndZoneId.getRight()).build();
        }
        return null;
    }

    /**
     * Creates the per-network domain template under the enterprise, using the VPC or subnet UUID
     * as both name and external ID and the given description. A REST failure becomes a
     * NuageVspException carrying the response text.
     */
    private String createDomainTemplate(VspNetwork vspNetwork, String uuid, String description, String enterpriseId) {
        final NuageVspObject domainTemplateEntity = api.createNuageVspObject(NuageVspEntity.DOMAIN_TEMPLATE);
        domainTemplateEntity.set(NuageVspAttribute.NAME, uuid);
        domainTemplateEntity.set(NuageVspAttribute.DESCRIPTION, description);
        domainTemplateEntity.setExternalId(uuid);
        try {
            NuageVspObject domainTemplateJson = api.createResource(NuageVspEntity.ENTERPRISE, enterpriseId, domainTemplateEntity);
            s_logger.debug("Created DomainTemplate for network " + vspNetwork.getName() + " in VSP . Response from VSP is " + domainTemplateJson);
            return domainTemplateJson.getId();
        } catch (NuageVspApiException exception) {
            throw new NuageVspException(" Failed to create DomainTemplate for network " + vspNetwork.getName() + ". Json response from VSP REST API is " + exception.getMessage());
        }
    }

    /**
     * Returns the exception rather than throwing it, so it can be passed to orElseThrow. VPC
     * networks get an extra hint in the message.
     */
    @Nonnull
    private NuageVspException buildDomainTemplateNotFoundException(final VspNetwork vspNetwork) {
        String errorMessage = "Preconfigured DomainTemplate '" + vspNetwork.getDomainTemplateName() + "' could not be found.";
        if (vspNetwork.isVpc()) {
            errorMessage += " Please remove the VPC Tier before trying again.";
        }
        s_logger.error(errorMessage);
        return new NuageVspException(errorMessage);
    }

    /**
     * Adapts a network to the wider overload. A cached enterprise ID on the network skips the
     * enterprise lookup.
     */
    private Pair<String, String> getOrCreateVSPEnterpriseAndGroup(final VspNetwork vspNetwork) {
        VspDomain vspDomain = vspNetwork.getVspDomain();
        return getOrCreateVSPEnterpriseAndGroup(
                vspDomain.getName(),
                vspDomain.getPath(),
                vspDomain.getUuid(),
                vspNetwork.getAccountName(),
                vspNetwork.getAccountUuid(),
                vspNetwork.getNetworkRelatedVsdIds().getVsdEnterpriseId());
    }

    /**
     * Confirms the subnet and zone under an existing domain and creates the subnet when reuse
     * allows it. Returns the subnet ID on the left and the zone ID on the right.
     */
    private Pair<String, String> validateDomain(String domainId, final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions) throws NuageVspException {
        Supplier<String> findSubnetIdByUuid = () -> findEntityIdByExternalUuid(DOMAIN, domainId, NuageVspEntity.SUBNET, vspNetwork.getSubnetExternalId());

        // A cached subnet ID is kept only if VSD still has that subnet. Optional.filter calls
        // isExistingResource at once, not lazily.
        Optional<String> maybeCachedSubnet = vspNetwork.getNetworkRelatedVsdIds().getVsdSubnetId()
                .filter(id -> api.isExistingResource(NuageVspEntity.SUBNET, id));
        String subnetId = maybeCachedSubnet.orElseGet(findSubnetIdByUuid);

        // A missing subnet is tolerated only when the domain is meant to be reused, for example a
        // further tier, and is then created by createL3Subnet below.
        if (!vspNetwork.shouldReuseDomain() && StringUtils.isBlank(subnetId)) {
            throw new NuageVspException("Subnet is not found under the Domain " + domainId + " for network "
                    + vspNetwork.getName() + " in VSP. There is a network sync issue with VSD");
        }

        // Check if the zone and subnet exists. If subnet is not found but zone is found, create only subnet
        String zoneExternalId = vspNetwork.getVpcOrSubnetInfo().getLeft();
        Supplier<String> findZoneIdByUuid = () -> findEntityIdByExternalUuid(DOMAIN, domainId, ZONE, zoneExternalId);
        // A cached zone ID is accepted without a request when the cached subnet was confirmed
        // above. Otherwise it is checked against VSD, and failing that the zone is looked up under
        // the domain by the VPC or subnet UUID.
        String zoneId = vspNetwork.getNetworkRelatedVsdIds().getVsdZoneId()
                .filter(id -> maybeCachedSubnet.isPresent() || api.isExistingResource(NuageVspEntity.ZONE, id))
                .orElseGet(findZoneIdByUuid);

        if (StringUtils.isBlank(zoneId)) {
            throw new NuageVspException("Zone corresponding to network " + zoneExternalId + " does not exist in VSP. "
                    + "There is a data sync issue. Please a check VSP or create a new network");
        }

        // A blank subnet ID can reach this point only when the domain is reused, given the check
        // above.
        if (StringUtils.isBlank(subnetId)) {
            subnetId = createL3Subnet(zoneId, vspNetwork, vspDhcpOptions);
        } else {
            s_logger.debug(" Subnet " + subnetId + " already exists for network " + vspNetwork.getName() + " in VSP");
        }

        return Pair.of(subnetId, zoneId);
    }

    /**
     * Creates the domain from the template, then the zone, then the subnet. Domain and zone
     * failures are rewrapped with the network name.
     */
    private NetworkRelatedVsdIds createDomainZoneAndSubnet(final Pair<String, String> enterpriseAndGroupId, final String domainTemplateId, final boolean createDefaultAcls,
            final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions) throws NuageVspException {

        final Pair<String, String> vpcOrSubnetInfo = vspNetwork.getVpcOrSubnetInfo();

        String domainId;
        try {
            final NuageVspObject domainEntity = api.createNuageVspObject(NuageVspEntity.DOMAIN);
            domainEntity.set(NuageVspAttribute.NAME, vpcOrSubnetInfo.getLeft());
            domainEntity.set(NuageVspAttribute.DESCRIPTION, vpcOrSubnetInfo.getRight());
            domainEntity.setExternalId(vpcOrSubnetInfo.getLeft());
            domainEntity.set(NuageVspAttribute.TEMPLATE_ID, domainTemplateId);
            // PAT and underlay are both enabled on every domain created here.
            domainEntity.set(NuageVspAttribute.DOMAIN_PATENABLED, "ENABLED");
            domainEntity.set(NuageVspAttribute.DOMAIN_UNDERLAYENABLED, "ENABLED");
            final NuageVspObject domainJson = api.createResource(NuageVspEntity.ENTERPRISE, enterpriseAndGroupId.getLeft(), domainEntity);

            s_logger.debug("Created Domain for network " + vspNetwork.getName() + " in VSP . Response from VSP is " + domainJson);
            domainId = domainJson.getId();
        } catch (final NuageVspException exception) {
            throw new NuageVspException("Failed to instantiate DomainTemplate for network " + vspNetwork.getName() + ". Json response from VSP REST API is "
                    + exception.getMessage());
        }

        // Default rules go on the domain before its zone and subnet exist.
        if (createDefaultAcls) {
            aclClient.createDefaultRules(vspNetwork, NuageVspEntity.DOMAIN, domainId);
        }

        String zoneId;

        try {
            final NuageVspObject zoneEntity = api.createNuageVspObject(NuageVspEntity.ZONE);
            // The zone shares the domain's external ID and is named with a zone_ prefix, so
            // external ID abc gives the zone name zone_abc. The zone is public exactly when the
            // network is shared.
            zoneEntity.set(NuageVspAttribute.NAME, "zone_" + vpcOrSubnetInfo.getLeft());
            zoneEntity.set(NuageVspAttribute.DESCRIPTION, vpcOrSubnetInfo.getRight());
            zoneEntity.setExternalId(vpcOrSubnetInfo.getLeft());
            zoneEntity.set(NuageVspAttribute.ZONE_PUBLIC, vspNetwork.isShared());
            final NuageVspObject zoneJson = api.createResource(NuageVspEntity.DOMAIN, domainId, zoneEntity);
            zoneId = zoneJson.getId();
            s_logger.debug("Created Zone for network " + vspNetwork.getName() + " in VSP. Response from VSP is " + zoneJson);

            Set<String> groupIds = ImmutableSet.of(enterpriseAndGroupId.getRight());
            // The account's group gets permission on the zone, not on the domain or subnet.
            addPermission(NuageVspEntity.ZONE, zoneId, groupIds);
        } catch (final NuageVspException exception) {
            throw new NuageVspException("Failed to create Zone for network " + vspNetwork.getName() + ". Json response from VSP REST API is " + exception.getMessage());
        }

        // Not wrapped here, because createL3Subnet already wraps its own failures.
        String subnetId = createL3Subnet(zoneId, vspNetwork, vspDhcpOptions);

        return new NetworkRelatedVsdIds.Builder().vsdEnterpriseId(enterpriseAndGroupId.getLeft()).vsdZoneId(zoneId).vsdSubnetId(subnetId).vsdDomainId(domainId).build();
    }

    private String createL3Subnet(final String zoneId, final VspNetwork vspNetwork, final VspDhcpDomainOption vspDhcpOptions) throws NuageVspException {
        try {
            final SubnetUtils.SubnetInfo subnetInfo = new SubnetUtils(vspNetwork.getCidr()).getInfo();
            final NuageVspObject subnetEntity = api.createNuageVspObject(NuageVspEntity.SUBNET);
            subnetEntity.set(NuageVspAttribute.NAME, vspNetwork.getSubnetExternalId());
            subnetEntity.set(NuageVspAttribute.DESCRIPTION, vspNetwork.getName());
            subnetEntity.set(NuageVspAttribute.SUBNET_ADDRESS, subnetInfo.getNetworkAddress());
            subnetEntity.set(NuageVspAttribute.SUBNET_NETMASK, subnetInfo.getNetmask());
            subnetEntity.set(NuageVspAttribute.SUBNET_GATEWAY, vspNetwork.getGateway());
            subnetEntity.setExternalId(vspNetwork.getSubnetExternalId());

            DhcpOptions dhcpOptions = null;
            // With the virtual router as DNS provider, the options carry its IP, the DNS servers
            // and the network domain; otherwise they carry only the DNS servers. Without domain
            // options no DHCP options are built at all.
            if (vspDhcpOptions != null) {
                if (vspDhcpOptions.getVrIsDnsProvider()) {
                    dhcpOptions = new DhcpOptions(vspNetwork.getVirtualRouterIp(), vspDhcpOptions.getDnsServers(), vspDhcpOptions.getNetworkDomain());
                } else {
                    dhcpOptions = new DhcpOptions (null, vspDhcpOptions.getDnsServers(), null);
                }
            }

            // For a shared network, the shared resources are created first and the subnet is
            // linked to the PUBLIC one. DHCP options then go on the shared resources instead of
            // the subnet, see createL3SubnetSharedResources.
            if (vspNetwork.isShared()) {
                String sharedL3SubnetId = createL3SubnetSharedResources(vspNetwork, subnetInfo, dhcpOptions);
                subnetEntity.set(NuageVspAttribute.ASSOC_SHARED_NTWK_ID, sharedL3SubnetId);
            }
            final NuageVspObject subnetJson = api.createResource(NuageVspEntity.ZONE, zoneId, subnetEntity);

            s_logger.debug("Created subnet for network " + vspNetwork.getName() + " in VSP. Response from VSP is " + subnetJson);
            String subnetId = subnetJson.getId();
            // Passing true selects IGNORE, because the subnet has just been created. Shared
            // networks skip this step, since their options were put on the shared resources.
            if (!vspNetwork.isShared() && dhcpOptions != null) {
                    createDhcpOptions(true, NuageVspEntity.SUBNET, subnetId, vspNetwork.getUuid(), vspNetwork, dhcpOptions);
            }
            return subnetId;
        } catch (final NuageVspException exception) {
            throw new NuageVspException("Failed to create Subnet for network " + vspNetwork.getName() + ". Json response from VSP REST API is "
                    + exception.getMessage());
        }
    }

    /**
     * Finds or creates the shared resources for a shared network and returns the PUBLIC one's ID
     * for the subnet to link to. Public access needs both FLOATING and PUBLIC resources, otherwise
     * PUBLIC alone.
     */
    private String createL3SubnetSharedResources(final VspNetwork vspNetwork, final SubnetUtils.SubnetInfo subnetInfo, DhcpOptions dhcpOptions) throws NuageVspException {

        String sharedL3SubnetId = null;
        //With public access both a floating and a public shared resource are needed
        Set<NuageVspConstants.SharedNetworkType> resourceTypes = vspNetwork.isPublicAccess() ?
                EnumSet.of(NuageVspConstants.SharedNetworkType.FLOATING, NuageVspConstants.SharedNetworkType.PUBLIC) :
                EnumSet.of(NuageVspConstants.SharedNetworkType.PUBLIC);

        // Both types are keyed by the subnet external ID, the gateway and the netmask, and the
        // type tells FLOATING from PUBLIC.
        String externalIdFromGateway = vspNetwork.getSubnetExternalId();
        for (NuageVspConstants.SharedNetworkType resourceType : resourceTypes) {
            List<NuageVspObject> sharedResourceJson = findSharedResource(true, resourceType, externalIdFromGateway, vspNetwork.getGateway(), subnetInfo.getNetmask());
            // An existing resource is reused as is and gets no new DHCP options. For PUBLIC, its
            // ID becomes the subnet's link.
            if (CollectionUtils.isNotEmpty(sharedResourceJson)) {
                s_logger.debug("Shared resource with UUID " + externalIdFromGateway + " and gateway " + vspNetwork.getGateway() + " is already created");
                if (resourceType == NuageVspConstants.SharedNetworkType.PUBLIC) {
                    sharedL3SubnetId = sharedResourceJson.stream().map(NuageVspObject::getId).findFirst().orElse(null);
                }
                continue;
            }

            // Searches, per address range, for a resource of the same type keyed by a UUID derived
            // from the network UUID and the range gateway. The first range that matches ends the
            // search.
            for (VspAddressRange vspAddressRange : vspNetwork.getAddressRanges()) {
                String externalId = UuidUtils.generateUuidFromExternalIdAndIp(vspNetwork.getUuid(), vspAddressRange.getGateway());
                sharedResourceJson = findSharedResource(true, resourceType, externalId, vspAddressRange.getGateway(), vspAddressRange.getNetmask());
                if (CollectionUtils.isNotEmpty(sharedResourceJson)) {
                    break;
                }
            }

            // If no range matched, or there are no ranges, the list is empty and getFirst gives
            // null, so the new resource has no parent. Otherwise the match's PARENT_ID becomes the
            // new resource's parent.
            NuageVspObject sharedResource = Iterables.getFirst(sharedResourceJson, null);
            String sharedResourceParentId = sharedResource != null ? sharedResource.get(NuageVspAttribute.PARENT_ID) : null;
            // Only a FLOATING resource on a VLAN-underlay network is marked underlay. PUBLIC never
            // is.
            String sharedResourceId = createSharedResource(resourceType, sharedResourceParentId, externalIdFromGateway, vspNetwork.getGateway(), subnetInfo.getNetmask(),
                    resourceType.equals(NuageVspConstants.SharedNetworkType.FLOATING) && vspNetwork.isVlanUnderlay(),
                    vspNetwork.getName());

            if (dhcpOptions != null) {
                createDhcpOptions(true, NuageVspEntity.SHARED_NETWORK, sharedResourceId, externalIdFromGateway, vspNetwork, dhcpOptions);
            }

            if (resourceType == NuageVspConstants.SharedNetworkType.PUBLIC) {
                sharedL3SubnetId = sharedResourceId;
            }
        }

        // PUBLIC is in both type sets, so the returned ID always comes from the PUBLIC pass.
        return sharedL3SubnetId;
    }

    /**
     * Chooses where a network's DHCP options live, then delegates to the main overload with the
     * given strategy.
     */
    @Override
    public void createDhcpOptions(final ExistingDhcpOptionStrategy existingOptionStrategy, final NetworkDetails attachedNetworkDetails, final VspNetwork vspNetwork, final DhcpOptions dhcpOptions)
            throws NuageVspException {
        // For shared networks the options go on the PUBLIC shared resource found by subnet
        // external ID, gateway and netmask, as in createL3Subnet. getEntityId yields an empty
        // string when no resource matches.
        if (vspNetwork.isShared()) {
            String externalIdFromGateway = vspNetwork.getSubnetExternalId();
            List<NuageVspObject> sharedResourceJson = findSharedResource(true, NuageVspConstants.SharedNetworkType.PUBLIC, externalIdFromGateway, vspNetwork.getGateway(),
                    NetUtils.getCidrNetmask(vspNetwork.getCidr()));
            String sharedResourceId = getEntityId(sharedResourceJson, NuageVspEntity.SHARED_NETWORK);
            createDhcpOptions(existingOptionStrategy, NuageVspEntity.SHARED_NETWORK, externalIdFromGateway, sharedResourceId, vspNetwork, dhcpOptions);
        } else {
            // For other networks the options go on the attached subnet or L2 domain and are tagged
            // with the network UUID.
            createDhcpOptions(existingOptionStrategy, attachedNetworkDetails.getSubnetType(), vspNetwork.getUuid(), attachedNetworkDetails.getSubnetId(), vspNetwork, dhcpOptions);
        }
    }

    /**
     * Maps the boolean to a strategy: true (a new entity) gives IGNORE, false gives
     * FETCH_AND_DELETE. The ID and UUID arguments swap places between this overload and the one it
     * calls.
     */
    public void createDhcpOptions(final boolean isCreateDhcpOption, final NuageVspEntity nuageVspEntity, final String nuageVspEntityId, final String nuageVspEntityUuid,
            final VspNetwork vspNetwork, final DhcpOptions dhcpOptions) throws NuageVspException {
        ExistingDhcpOptionStrategy existingOptionStrategy = isCreateDhcpOption ? ExistingDhcpOptionStrategy.IGNORE : ExistingDhcpOptionStrategy.FETCH_AND_DELETE;
        createDhcpOptions(existingOptionStrategy, nuageVspEntity, nuageVspEntityUuid, nuageVspEntityId, vspNetwork, dhcpOptions);
    }

    /**
     * Brings the entity's DHCP options in line with the requested ones. Existing options are
     * fetched when the strategy asks for it. Each requested option updates the existing option
     * with the same code or is created when none matches. Existing options left unmatched are
     * deleted when the strategy asks for it.
     */
    @Override
    public void createDhcpOptions(final ExistingDhcpOptionStrategy existingOptionStrategy, final NuageVspEntity nuageVspEntity, final String nuageVspEntityUuid, final String nuageVspEntityId,
            final VspNetwork vspNetwork, final DhcpOptions dhcpOptions) throws NuageVspException {
        List<NuageVspObject> existingDhcpOptions = Collections.emptyList();
        // The VSD-managed flag counts only when the target is a SUBNET. In that case every option
        // on the subnet is fetched, including options with no external ID.
        boolean isVSDManagedNetwork = vspNetwork.getNetworkRelatedVsdIds().isVsdManaged() && nuageVspEntity == NuageVspEntity.SUBNET;
        if (existingOptionStrategy.isFetch()) {
            if (isVSDManagedNetwork) {
                existingDhcpOptions = api.getResources(nuageVspEntity, nuageVspEntityId, NuageVspEntity.DHCP_OPTIONS);
            } else {
                // Otherwise only options tagged with the given UUID are fetched, so options from
                // other sources are neither updated nor deleted.
                existingDhcpOptions = findEntityByExternalUuid(nuageVspEntity, nuageVspEntityId, NuageVspEntity.DHCP_OPTIONS, nuageVspEntityUuid);
            }
        }

        for (DhcpOption dhcpOption : dhcpOptions.getOptions()) {
            // Options are matched by code, and the first existing option with the same code is
            // used.
            Optional<NuageVspObject> optionalExistingDhcpOption = existingDhcpOptions.stream().filter(option -> matchesDhcpType(dhcpOption, option)).findFirst();
            if (optionalExistingDhcpOption.isPresent()) {
                NuageVspObject existingDhcpOption = optionalExistingDhcpOption.get();
                // An option with no external ID was not created by this code. On a VSD-managed
                // network such an option still counts as a match, which prevents a duplicate, but
                // its value is left alone.
                boolean isVSDManagedOption = existingDhcpOption.getExternalId() == null;

                if (!isVSDManagedOption || !isVSDManagedNetwork) {
                    updateDhcpOptionIfChanged(vspNetwork, dhcpOption, existingDhcpOption);
                }
                // Matched options are dropped from the list, so whatever remains afterwards is the
                // set of existing options that were not requested.
                existingDhcpOptions.remove(existingDhcpOption);

            } else {
                NuageVspObject dhcpOptionToCreate = createDhcpOption(nuageVspEntityUuid, dhcpOption);
                NuageVspObject dhcpResponseJson = api.createResource(nuageVspEntity,  nuageVspEntityId, dhcpOptionToCreate);
                s_logger.debug("Created DHCP options for network " + vspNetwork.getName() + " in VSP. Response from VSP is " + dhcpResponseJson);
            }
        }

        // For example, with existing codes 6 and 15 and requested codes 6 and 119 under a deleting
        // strategy: 6 is updated if its value differs, 119 is created and 15 is deleted.
        if (existingDhcpOptions != null && existingOptionStrategy.isDeleteUnspecified()) {
            for (NuageVspObject dhcpOptionToRemove : existingDhcpOptions) {
                s_logger.debug("Network (" + nuageVspEntityUuid + ") DNS server's setting "
                        + dhcpOptionToRemove.get(NuageVspAttribute.DHCP_OPTIONS_VALUE) + " is removed. So, " + "delete the DHCPOption for the network");
                String dhcpOptionId = dhcpOptionToRemove.getId();
                api.deleteQuietly(NuageVspEntity.DHCP_OPTIONS, dhcpOptionId);
            }
        }
    }

    /**
     * Unboxes the stored ACTUAL_TYPE and compares it with the requested code.
     */
    private boolean matchesDhcpType(final DhcpOption dhcpOption, final NuageVspObject option) {
        return ((int)option.get(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_TYPE)) == dhcpOption.getCode();
    }

    /**
     * Raw options compare the stored hex value with the requested hex; typed options compare value
     * lists. An update is sent only when they differ.
     */
    private void updateDhcpOptionIfChanged(final VspNetwork vspNetwork, final DhcpOption dhcpOption, final NuageVspObject existingDhcpOption) {
        boolean dhcpOptionValueChanged;
        if (dhcpOption.getOptionType() == Dhcp.DhcpOptionType.RAW) {
            final String dhcpOptionValue = existingDhcpOption.get(NuageVspAttribute.DHCP_OPTIONS_VALUE);
            dhcpOptionValueChanged = !(dhcpOptionValue.equals(dhcpOption.getValueAsHex()));
        } else {
            final List<String> dhcpOptionValue = existingDhcpOption.get(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_VALUES);
            dhcpOptionValueChanged = !(dhcpOptionValue.equals(dhcpOption.getValue()));
        }
        if (dhcpOptionValueChanged) {
            updateDhcpOption(existingDhcpOption, dhcpOption);
            api.updateResource(existingDhcpOption);
            s_logger.debug("Network (" + vspNetwork.getName() + ") DNS server's setting is changed to new value " + dhcpOption.getValue() + ". So, the DHCPOption for the network is updated");
        }
    }

    /**
     * Deletes only the options tagged with the external UUID whose typed code is in the set. Other
     * codes and untagged options stay.
     */
    @Override
    public void removeAllDhcpOptionsWithCode(final NuageVspEntity nuageVspEntity, final String externalUuid, final String entityId, final Set<Integer> dhcpOptionCodesToRemove) throws NuageVspException {
        List<NuageVspObject> foundDhcpOptions = findEntityByExternalUuid(nuageVspEntity, entityId, NuageVspEntity.DHCP_OPTIONS, externalUuid);
        foundDhcpOptions.stream().filter(vspObject -> dhcpOptionCodesToRemove.contains(vspObject.get(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_TYPE))).forEach(api::deleteQuietly);
    }

    /**
     * Deletes every option tagged with the external UUID under the entity, whatever its code.
     */
    @Override
    public void removeAllDchpOptions(final NuageVspEntity nuageVspEntity, final String externalUuid, final String entityId) {
        List<NuageVspObject> foundDhcpOptions = findEntityByExternalUuid(nuageVspEntity, entityId, NuageVspEntity.DHCP_OPTIONS, externalUuid);
        foundDhcpOptions.forEach(api::deleteQuietly);
    }

    /**
     * Edits the fetched object in place, so the following updateResource sends the rewritten
     * fields on the existing option.
     */
    private void updateDhcpOption(final NuageVspObject existingDhcpOption, final DhcpOption dhcpOption) {
        if (dhcpOption.getOptionType() == Dhcp.DhcpOptionType.RAW) {
            existingDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_LENGTH, dhcpOption.getLengthAsHex());
            existingDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_TYPE, dhcpOption.getCodeAsHex());
            existingDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_VALUE, dhcpOption.getValueAsHex());
            // Switching to the raw form unsets the typed fields, and the reverse below, so the
            // update never sends both representations.
            existingDhcpOption.unset(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_TYPE);
            existingDhcpOption.unset(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_VALUES);
        } else {
            existingDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_TYPE, dhcpOption.getCode());
            existingDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_VALUES, dhcpOption.getValue());
            existingDhcpOption.unset(NuageVspAttribute.DHCP_OPTIONS_LENGTH);
            existingDhcpOption.unset(NuageVspAttribute.DHCP_OPTIONS_TYPE);
            existingDhcpOption.unset(NuageVspAttribute.DHCP_OPTIONS_VALUE);
        }
    }

    /**
     * The external ID set here lets later fetches by UUID, removeAllDchpOptions and
     * removeAllDhcpOptionsWithCode find this option.
     */
    private NuageVspObject createDhcpOption(final String externalId, final DhcpOption dhcpOption) {
        NuageVspObject newDhcpOption = api.createNuageVspObject(NuageVspEntity.DHCP_OPTIONS);
        if (dhcpOption.getOptionType() == Dhcp.DhcpOptionType.RAW) {
            newDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_LENGTH, dhcpOption.getLengthAsHex());
            newDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_TYPE, dhcpOption.getCodeAsHex());
            newDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_VALUE, dhcpOption.getValueAsHex());
        } else {
            newDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_TYPE, dhcpOption.getCode());
            newDhcpOption.set(NuageVspAttribute.DHCP_OPTIONS_ACTUAL_VALUES, dhcpOption.getValue());
        }
        newDhcpOption.setExternalId(externalId);
        return newDhcpOption;
    }

    /**
     * Resolves and checks the network in VSD first, so a bad subnet ID fails before any enterprise
     * or group is created. The account's group then gets permission on the zone. The exception
     * text for a missing zone ID reads "vsdSubnetId missing".
     */
    @Override
    public VspNetwork addPermissionL3Network(final VspNetwork vspNetwork) {
        VspNetwork foundVspNetwork = findL3Network(vspNetwork);
        final Pair<String, String> enterpriseAndGroupId = getOrCreateVSPEnterpriseAndGroup(vspNetwork);
        addPermission(NuageVspEntity.ZONE, foundVspNetwork.getNetworkRelatedVsdIds().getVsdZoneId().orElseThrow(() -> new IllegalArgumentException("vsdSubnetId missing")), ImmutableSet.of(enterpriseAndGroupId.getRight()));
        return foundVspNetwork;
    }

    /**
     * Rebuilds a network from a subnet that already exists in VSD, given by its cached subnet ID.
     * Any other cached IDs must agree with the subnet's real parents.
     */
    @Override
    public VspNetwork findL3Network(final VspNetwork vspNetwork) {
        NetworkRelatedVsdIds vsdIds = vspNetwork.getNetworkRelatedVsdIds();
        String vsdSubnetId = vsdIds.getVsdSubnetId().orElseThrow(() -> new IllegalArgumentException("vsdSubnetId missing"));
        Optional<String> vsdEnterpriseId = vsdIds.getVsdEnterpriseId();
        // The enterprise id may still be empty after this lookup. Its check in
        // assertCachedIdMatching then always passes.
        if (!vsdEnterpriseId.isPresent()) { //Fall back to looking up the enterprise by the domain
            vsdEnterpriseId = findVSPEnterprise(vspNetwork.getVspDomain().getUuid()).map(NuageVspObject::getId);
        }
        // A subnet that cannot be fetched, or one linked to a shared network, is refused.
        NuageVspObject subnet = api.getResource(SUBNET, vsdSubnetId);
        if (subnet == null) {
            throw new NuageVspException("Unable to find Subnet by id");
        }
        if (subnet.get(ASSOC_SHARED_NTWK_ID) != null) {
            throw new NuageVspException("Specified Subnet id is linked to a Shared subnet.");
        }
        // Walks up from subnet to zone, domain and enterprise through PARENT_ID, throwing as soon
        // as a cached ID differs from the real parent.
        NuageVspObject zone = getParentEntity(subnet, vsdIds.getVsdZoneId(), ZONE);
        NuageVspObject domain = getParentEntity(zone, vsdIds.getVsdDomainId(), DOMAIN);
        NuageVspObject enterprise = getParentEntity(domain, vsdEnterpriseId, ENTERPRISE);

        String cidr = new SubnetUtils(subnet.get(SUBNET_ADDRESS), subnet.get(SUBNET_NETMASK)).getInfo().getCidrSignature();

        // These IDs are marked VSD-managed. That later makes createDhcpOptions fetch every option
        // on the subnet.
        NetworkRelatedVsdIds ids = new NetworkRelatedVsdIds.Builder()
                .vsdSubnetId(vsdSubnetId)
                .vsdZoneId(zone.getId())
                .vsdDomainId(domain.getId())
                .vsdEnterpriseId(enterprise.getId())
                .vsdManaged()
                .build();
        // Copies the input network and overrides its type, CIDR, gateway, name and IDs with the
        // values from VSD.
        return new VspNetwork.Builder().fromObject(vspNetwork)
                .networkType(VspNetwork.NetworkType.L3)
                .cidr(cidr)
                .gateway(subnet.get(SUBNET_GATEWAY))
                .name(subnet.getName())
                .networkRelatedVsdIds(ids)
                .build();
    }

    /**
     * The enterprise is not fetched. A stand-alone object holding only the type and parent ID is
     * returned, and findL3Network reads nothing but its ID.
     */
    private NuageVspObject getParentEntity(NuageVspObject child, Optional<String> expectedId, NuageVspEntity parentType) {
        String parentId = child.get(PARENT_ID);
        assertCachedIdMatching(parentId, expectedId, parentType.name().toLowerCase());
        if (parentType == ENTERPRISE) {
            return new NuageVspObject(ENTERPRISE, parentId);
        } else {
            return api.getResource(parentType, parentId);
        }
    }

    /**
     * An empty cache always matches. A cached zone ID z1 against a real parent z2 throws a message
     * naming "zone", the lower-cased type.
     */
    private void assertCachedIdMatching(String vsdId, Optional<String> cachedId, String entity) {
        boolean match = cachedId.map(s -> s.equals(vsdId)).orElse(true);
        if (!match) {
            throw new NuageVspException("Specified Subnet id belongs to an other " + entity + ".");
        }
    }

    /**
     * Finds or creates an L2 domain template and an L2 domain keyed by the network UUID. Errors
     * are collected in errorMessage, so the default rules and the template cleanup still run
     * before the single throw at the end.
     */
    @Override
    public NetworkRelatedVsdIds createIsolatedL2NetworkWithDefaultACLs(final VspNetwork vspNetwork) throws NuageVspException {
        Pair<String, String> enterpriseAndGroupId = getOrCreateVSPEnterpriseAndGroup(vspNetwork);
        final Set<String> groupIds = ImmutableSet.of(enterpriseAndGroupId.getRight());

        final SubnetUtils.SubnetInfo subnetInfo = new SubnetUtils(vspNetwork.getCidr()).getInfo();
        s_logger.debug("Create or find Isolated L2 Domain for network " + vspNetwork.getUuid() + " in VSP");
        NetworkRelatedVsdIds networkRelatedVsdIds = vspNetwork.getNetworkRelatedVsdIds();
        String l2DomainId = null;
        StringBuffer errorMessage = new StringBuffer();
        // Whether the template exists decides between only checking for the domain and creating
        // both.
        String l2DomainTemplateId = findEntityIdByExternalUuid(ENTERPRISE, enterpriseAndGroupId.getLeft(), L2DOMAIN_TEMPLATE, vspNetwork.getUuid());
        if (StringUtils.isNotBlank(l2DomainTemplateId)) {
            s_logger.debug("L2Domain Template " + l2DomainTemplateId + " already exists.");

            Supplier<String>findL2DomainByUuid = () -> findEntityIdByExternalUuid(ENTERPRISE, enterpriseAndGroupId.getLeft(), L2DOMAIN, vspNetwork.getUuid());
            l2DomainId = networkRelatedVsdIds.getVsdDomainId().orElseGet(findL2DomainByUuid);

            // An existing template without an L2 domain is recorded as an error, not repaired.
            if(StringUtils.isNotBlank(l2DomainId)) {
                s_logger.debug("L2Domain " + l2DomainId + " already exists for network " + vspNetwork.getName() + " in VSP.");
            } else {
                errorMessage.append("L2Domain is not found under the L2DomainTemplate ").append(l2DomainTemplateId).append(" for network ").append(vspNetwork.getName()).append(" in VSP. There is a network sync issue with VSD");
            }
        } else {
            final NuageVspObject l2DomainTemplateEntity = api.createNuageVspObject(NuageVspEntity.L2DOMAIN_TEMPLATE);
            l2DomainTemplateEntity.set(NuageVspAttribute.NAME, vspNetwork.getUuid());
            l2DomainTemplateEntity.set(NuageVspAttribute.DESCRIPTION, vspNetwork.getName());
            l2DomainTemplateEntity.setExternalId(vspNetwork.getUuid());
            l2DomainTemplateEntity.set(NuageVspAttribute.L2DOMAIN_TEMPLATE_ADDRESS, subnetInfo.getNetworkAddress());
            l2DomainTemplateEntity.set(NuageVspAttribute.L2DOMAIN_TEMPLATE_NETMASK, subnetInfo.getNetmask());
            l2DomainTemplateEntity.set(NuageVspAttribute.L2DOMAIN_TEMPLATE_GATEWAY, vspNetwork.getGateway());
            try {
                final NuageVspObject l2DomainTemplateJson = api.createResource(NuageVspEntity.ENTERPRISE, enterpriseAndGroupId.getLeft(), l2DomainTemplateEntity);

                s_logger.debug("Created L2DomainTemplate for network " + vspNetwork.getName() + " in VSP . Response from VSP is " + l2DomainTemplateJson);
                l2DomainTemplateId = l2DomainTemplateJson.getId();
            }catch (NuageVspApiException exception) {
                String error = "Failed to create L2DomainTemplate for network " + vspNetwork.getName()
                        + ".  Json response from VSP REST API is  " + exception.getMessage();
                s_logger.error(error, exception);
                throw new NuageVspException(error);
            }

            try {
                if(errorMessage.length() == 0) {
                    final NuageVspObject l2DomainEntity = api.createNuageVspObject(NuageVspEntity.L2DOMAIN);
                    l2DomainEntity.set(NuageVspAttribute.NAME, vspNetwork.getUuid());
                    l2DomainEntity.set(NuageVspAttribute.DESCRIPTION, vspNetwork.getName());
                    l2DomainEntity.setExternalId(vspNetwork.getUuid());
                    l2DomainEntity.set(NuageVspAttribute.TEMPLATE_ID, l2DomainTemplateId);
                    final NuageVspObject l2DomainJson = api.createResource(NuageVspEntity.ENTERPRISE, enterpriseAndGroupId.getLeft(), l2DomainEntity);

                    s_logger.debug("Created L2Domain for network " + vspNetwork.getName() + " in VSP . Response from VSP is " + l2DomainJson);
                    l2DomainId = l2DomainJson.getId();

                    // The ID is written back onto the local object only. The rest of the method
                    // uses l2DomainId.
                    l2DomainEntity.setId(l2DomainId);

                    try {
                        // A permission failure is collected rather than thrown, so default rules
                        // are still created before the cleanup below.
                        addPermission(L2DOMAIN, l2DomainId, groupIds);
                    } catch (Exception e) {
                        errorMessage.append(e.getMessage());
                    }
                }
            } catch (final NuageVspApiException exception) {
                errorMessage.append("Failed to instantiate L2DomainTemplate for network ").append(vspNetwork.getName()).append(".  Json response from VSP REST API is  ").append(exception.getMessage());
            }
            // Default ACL rules are attached to the new template even when domain creation failed.
            // The template is then deleted below.
            aclClient.createDefaultRules(vspNetwork, NuageVspEntity.L2DOMAIN_TEMPLATE, l2DomainTemplateId);
        }
        // Only the permission and domain-creation failures are collected; a failed template
        // creation has already thrown above.
        if(errorMessage.length() != 0) {
            s_logger.error(errorMessage);
            // On any collected error the template is deleted, including one that already existed
            // before this call.
            api.deleteQuietly(NuageVspEntity.L2DOMAIN_TEMPLATE, l2DomainTemplateId);
            throw new NuageVspException(errorMessage.toString());
        }

        // No zone or subnet IDs are set for an L2 network; the L2 domain ID goes in the domain
        // slot.
        return new NetworkRelatedVsdIds.Builder().vsdEnterpriseId(enterpriseAndGroupId.getLeft()).vsdDomainId(l2DomainId).build();
    }

    /**
     * Unlike getOrCreateVSPEnterprise, this never creates anything. A missing enterprise is logged
     * and thrown.
     */
    @Override
    public String getEnterprise(final String domainUuid) throws NuageVspException {
        return findVSPEnterprise(domainUuid).map(NuageVspObject::getId).orElseThrow(() -> {
            String errorMessage = "Enterprise corresponding to CS domain " + domainUuid + " does not exist in VSP. "
                    + "There is a data sync issue. Please a check VSP or create a new network";
            s_logger.error(errorMessage);
            return new NuageVspException(errorMessage);
        });
    }

    /**
     * A null domain UUID gives an empty result without a request.
     */
    private Optional<NuageVspObject> findVSPEnterprise(final String domainUuid) {
        final Optional<NuageVspObject> entity;
        if (domainUuid == null) {
            entity = Optional.empty();
        } else {
            // Matches an enterprise whose ID equals the domain UUID or whose external ID begins
            // with it, so an external ID with text after the UUID still matches. When several
            // match, the first is used.
            final NuageVspFilter filter = where(NuageVspAttribute.ID).eq(domainUuid).or(NuageVspAttribute.EXTERNAL_ID).startsWith(domainUuid);
            entity = getResources(NuageVspEntity.ENTERPRISE, filter).stream().findFirst();
        }
        return entity;
    }

    /**
     * Uses the cached ID if VSD still has that entity, otherwise looks the entity up by external
     * ID under the given parent. When asked, it throws if both fail; the message is built from the
     * child type's name.
     */
    private Optional<String> getEntityId(final NuageVspEntity parentType, final String parentId, final NuageVspEntity childType, final Optional<String> cachedId,
            final String externalId, final boolean throwExceptionWhenNotFound) {
        Supplier<String> findByUuid = () -> api.getEntityByExternalId(parentType, parentId, childType, externalId)
                .map(NuageVspObject::getId).orElse(null);
        Optional<String> maybeEntityId = Optional.ofNullable(cachedId
                .filter(id -> api.isExistingResource(childType, id))
                .orElseGet(findByUuid));
        if (throwExceptionWhenNotFound) {
            maybeEntityId.orElseThrow(() -> new NuageVspException(StringUtils.capitalize(childType.getName()) + " corresponding to network " + externalId + " does not exist in VSP. "
                    + "There is a data sync issue. Please a check VSP or create a new network"));
        }
        return maybeEntityId;
    }

    /**
     * L2 networks look for an L2DOMAIN and other networks for a DOMAIN, both keyed by the VPC or
     * subnet UUID.
     */
    @Override
    public Optional<String> getDomainId(final String enterpriseId, final VspNetwork vspNetwork, boolean throwExceptionWhenNotFound) throws NuageVspException {
        final NuageVspEntity domainType = vspNetwork.isL2() ? L2DOMAIN : DOMAIN;
        final String domainExternalId = vspNetwork.getVpcOrSubnetInfo().getLeft();
        final Optional<String> cachedId = vspNetwork.getNetworkRelatedVsdIds().getVsdDomainId();
        return getEntityId(ENTERPRISE, enterpriseId, domainType, cachedId, domainExternalId, throwExceptionWhenNotFound);
    }

    /**
     * Zones share the domain's external ID, the VPC or subnet UUID, and are looked up under
     * whichever parent the caller gives.
     */
    @Override
    public Optional<String> getZoneId(final VspNetwork vspNetwork, final NuageVspEntity parentType, final String parentId, boolean throwExceptionWhenNotFound) {
        final String externalId = vspNetwork.getVpcOrSubnetInfo().getLeft();
        final Optional<String> cachedId = vspNetwork.getNetworkRelatedVsdIds().getVsdZoneId();
        return getEntityId(parentType, parentId, ZONE, cachedId, externalId, throwExceptionWhenNotFound);
    }

    /**
     * Subnets are keyed by the subnet external ID, unlike domains and zones.
     */
    @Override
    public Optional<String> getSubnetId(final VspNetwork vspNetwork, final NuageVspEntity parentType, final String parentId, boolean throwExceptionWhenNotFound) {
        final String externalId = vspNetwork.getSubnetExternalId();
        final Optional<String> cachedId = vspNetwork.getNetworkRelatedVsdIds().getVsdSubnetId();
        return getEntityId(parentType, parentId, SUBNET, cachedId, externalId, throwExceptionWhenNotFound);
    }

    /**
     * Returns the domain ID on the left and the subnet ID on the right. The zone is resolved along
     * the way but not returned.
     */
    @Override
    public Pair<String, String> getDomainAndSubnetId(final String enterpriseId, final VspNetwork vspNetwork, boolean throwExceptionWhenNotFound) throws NuageVspException {
        final Optional<Pair<String, String>> domainIdAndSubnetId;

        try {
            // Each level is resolved only if the one above was found. Without throwing, any
            // missing level makes the whole result null; with throwing, the first missing level
            // raises the error.
            domainIdAndSubnetId = getDomainId(enterpriseId, vspNetwork, throwExceptionWhenNotFound).flatMap(domainId -> {
                Optional<String> maybeZoneId = getZoneId(vspNetwork, DOMAIN, domainId, throwExceptionWhenNotFound);
                Optional<String> maybeSubnetId = maybeZoneId.flatMap(
                        zoneId -> getSubnetId(vspNetwork, ZONE, zoneId, throwExceptionWhenNotFound));
                return maybeSubnetId.map(subnetId -> Pair.of(domainId, subnetId));
            });
            return domainIdAndSubnetId.orElse(null);
        } catch (final NuageVspApiException exception) {
            String errorMessage = "Failed to get Subnet corresponding to network " + vspNetwork.getUuid() + ".  Json response from VSP REST API is  " + exception.getMessage();
            s_logger.error(errorMessage, exception);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Returns the domain's ingress or egress ACL templates, choosing the type by the flag. An
     * empty result is treated as a sync error and thrown.
     */
    public List<NuageVspObject> getACLAssociatedToDomain(final boolean ingress, final NuageVspEntity domainType, final String domainUuid,
            final String networkUuid) throws NuageVspException {
        final NuageVspEntity aclType = ingress ? NuageVspEntity.INGRESS_ACLTEMPLATES : NuageVspEntity.EGRESS_ACLTEMPLATES;
        final List<NuageVspObject> aclTemplates = api.getResources(domainType, domainUuid, aclType);
        if (CollectionUtils.isNotEmpty(aclTemplates)) {
            return aclTemplates;
        }
        throw new NuageVspException(aclType + " ACL corresponding to network " + networkUuid
                + " does not exist in VSP. There is a data sync issue. Please a check VSP or create a new network");
    }

    /**
     * The entry type follows the template type, and anything other than ingress counts as egress.
     * With no location ID, the entries whose location type is ANY are returned instead.
     */
    public List<NuageVspObject> getACLEntriesAssociatedToLocation(final String aclNetworkLocationId, final NuageVspEntity aclTemplateType, final String aclTemplateId)
            throws NuageVspException {
        final NuageVspEntity aclEntryType = aclTemplateType.equals(NuageVspEntity.INGRESS_ACLTEMPLATES) ? NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES : NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES;
        final List<NuageVspObject> aclTemplateEntries;
        if (aclNetworkLocationId != null) {
            aclTemplateEntries = findEntityUsingFilter(aclTemplateType, aclTemplateId, aclEntryType,
                    NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID, aclNetworkLocationId);
        } else {
            aclTemplateEntries = findEntityUsingFilter(aclTemplateType, aclTemplateId, aclEntryType,
                    NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_TYPE, Acl.AclEntryLocationType.ANY);
        }

        return aclTemplateEntries;
    }

    /**
     * The left value tells whether a resource was created, and the right value is its ID. A match
     * returns false with the first match's ID; otherwise a new resource with no parent is created
     * and true is returned.
     */
    @Override
    public Pair<Boolean, String> findOrCreateSharedResource(boolean findByExternalId, final NuageVspConstants.SharedNetworkType resourceType, final String staticNatNetworkUuid, final String staticNatVlanGateway,
            final String staticNatVlanNetmask, final boolean staticNatVlanUnderlay, String networkName) throws NuageVspException {
        List<NuageVspObject> sharedNetworkJson = findSharedResource(findByExternalId, resourceType, staticNatNetworkUuid, staticNatVlanGateway,
                staticNatVlanNetmask);
        if (CollectionUtils.isNotEmpty(sharedNetworkJson)) {
            return Pair.of(false, getEntityId(sharedNetworkJson, NuageVspEntity.SHARED_NETWORK));
        }

        String sharedResourceId = createSharedResource(resourceType, null, staticNatNetworkUuid, staticNatVlanGateway,
                staticNatVlanNetmask, staticNatVlanUnderlay, networkName);
        return Pair.of(true, sharedResourceId);
    }

    /**
     * With one match, that match is returned. With several, the first choice is the one whose
     * external ID is the UUID derived from the CIDR, then the one whose external ID equals the
     * given network UUID, then simply the first. No match gives empty.
     */
    public Optional<NuageVspObject> findSharedResourceWithFallback(boolean findByExternalId, final NuageVspConstants.SharedNetworkType resourceType, final String staticNatNetworkUuid, final String staticNatVlanGateway,
            final String staticNatVlanNetmask) throws NuageVspException {

        List<NuageVspObject> sharedNetworks = findSharedResource(findByExternalId, resourceType, staticNatNetworkUuid, staticNatVlanGateway, staticNatVlanNetmask);
        if (CollectionUtils.isNotEmpty(sharedNetworks)) {
            Optional<NuageVspObject> firstSharedNetwork = Optional.of(sharedNetworks.get(0));
            if (sharedNetworks.size() == 1) {
                return firstSharedNetwork;
            }

            String cidr = NetUtils.getCidrFromGatewayAndNetmask(staticNatVlanGateway, staticNatVlanNetmask);
            String externalId = UuidUtils.generateUuidFromCidr(cidr);

            final Predicate<NuageVspObject> hasCidrBasedUuid = input -> externalId.equals(input.getExternalId());
            final Predicate<NuageVspObject> hasSubnetUuidBasedUuid = input -> StringUtils.equals(staticNatNetworkUuid, input.getExternalId());

            Optional<NuageVspObject> match = sharedNetworks.stream().filter(hasCidrBasedUuid).findFirst();
            if (!match.isPresent()) {
                match = sharedNetworks.stream().filter(hasSubnetUuidBasedUuid).findFirst();
            }

            return match.isPresent() ? match : firstSharedNetwork;
        }

        return Optional.empty();
    }

    /**
     * Matches on the address that NetUtils.getSubNet derives from gateway and netmask, on the
     * netmask as given, and on type. With findByExternalId, the external ID must also equal the
     * given UUID. The search runs at the top level, with no parent.
     */
    public List<NuageVspObject> findSharedResource(boolean findByExternalId, final NuageVspConstants.SharedNetworkType resourceType, final String staticNatNetworkUuid, final String staticNatVlanGateway,
            final String staticNatVlanNetmask) throws NuageVspException {
        String address = NetUtils.getSubNet(staticNatVlanGateway, staticNatVlanNetmask);
        NuageVspFilter filter = where()
                .field(NuageVspAttribute.SHARED_RESOURCE_ADRESS).eq(address).and()
                .field(NuageVspAttribute.SHARED_RESOURCE_NETMASK).eq(staticNatVlanNetmask).and()
                .field(NuageVspAttribute.SHARED_RESOURCE_TYPE).eq(resourceType);

        if (findByExternalId) {
            filter = filter.and().field(NuageVspAttribute.EXTERNAL_ID).eq(staticNatNetworkUuid);
        }

        return findEntityUsingFilter(NuageVspEntity.SHARED_NETWORK, null, null, filter);
    }

    public String createSharedResource(final NuageVspConstants.SharedNetworkType resourceType, String sharedResourceParentId, final String staticNatNetworkUuid, final String staticNatVlanGateway,
            final String staticNatVlanNetmask, final boolean staticNatVlanUnderlay, String networkName) throws NuageVspException {
        final SubnetUtils subnetUtils = new SubnetUtils(staticNatVlanGateway, staticNatVlanNetmask);
        NuageVspObject sharedNtwkEntity = api.createNuageVspObject(NuageVspEntity.SHARED_NETWORK);
        sharedNtwkEntity.set(NuageVspAttribute.NAME, resourceType.name().charAt(0) + "-" + staticNatNetworkUuid);
        sharedNtwkEntity.set(NuageVspAttribute.DESCRIPTION, networkName);
        sharedNtwkEntity.setExternalId(staticNatNetworkUuid);
        sharedNtwkEntity.set(NuageVspAttribute.SHARED_RESOURCE_GATEWAY, staticNatVlanGateway);
        sharedNtwkEntity.set(NuageVspAttribute.SHARED_RESOURCE_NETMASK, staticNatVlanNetmask);
        sharedNtwkEntity.set(NuageVspAttribute.SHARED_RESOURCE_ADRESS, subnetUtils.getInfo().getNetworkAddress());
        sharedNtwkEntity.set(NuageVspAttribute.SHARED_RESOURCE_TYPE, resourceType);
        sharedNtwkEntity.set(NuageVspAttribute.SHARED_RESOURCE_UNDERLAY, staticNatVlanUnderlay);
        sharedNtwkEntity.set(NuageVspAttribute.SHARED_RESOURCE_PARENT_ID, sharedResourceParentId);

        try {
            sharedNtwkEntity = api.createResource(sharedNtwkEntity);
            String sharedResourceId = sharedNtwkEntity.getId();
            s_logger.debug("Nuage Vsp Shared Network is not available. So, created a new Shared Network " + staticNatNetworkUuid);
            return sharedResourceId;
        } catch (NuageVspApiException e) {
            final String errorMessage = "Failed to create SharedResource in VSP using REST API. Json response from VSP REST API is " + e.getMessage();
            s_logger.error(errorMessage);
            throw new NuageVspException(errorMessage);
        }
    }

    /**
     * Deletes every resource that matches type, external ID, gateway and netmask. With no match,
     * nothing happens.
     */
    @Override
    public void deleteSharedResourceInVSP(final NuageVspConstants.SharedNetworkType resourceType, final String staticNatNetworkUuid, final String staticNatVlanGateway, final String staticNatVlanNetmask)
            throws NuageVspException {
        findSharedResource(true, resourceType, staticNatNetworkUuid, staticNatVlanGateway, staticNatVlanNetmask).forEach(api::deleteResource);
    }

    /**
     * Gets the FLOATING resource for the VLAN by address, netmask and type only, or creates one
     * that takes the VLAN UUID as external ID. It then allocates the NAT IP as a floating IP on
     * the given vport. The NIC's secondary IP, when set, routes it through a virtual IP.
     */
    @Override
    public String applyStaticNatInVsp(final NetworkDetails attachedNetworkDetails, final String vportId, final VspStaticNat vspStaticNat) throws NuageVspException {
        final String sharedNetworkId = findOrCreateSharedResource(false, NuageVspConstants.SharedNetworkType.FLOATING, vspStaticNat.getVlanUuid(), vspStaticNat.getVlanGateway(),
                vspStaticNat.getVlanNetmask(), vspStaticNat.isVlanUnderlay(), null).getRight();

        if (StringUtils.isNotBlank(vportId)) {
            return allocateFIPToVPortInVsp(attachedNetworkDetails, vportId, sharedNetworkId, vspStaticNat.getIpAddress(), vspStaticNat.getIpUuid(),
                    vspStaticNat.getVspNic().getSecondaryIpAddress(), vspStaticNat.getVspNic().getSecondaryIpUuid());
        }

        // Without a vport ID, only L3 domains fall back to finding the vport by NIC UUID under the
        // subnet. Other domain types, or no vport found, return null without attaching anything.
        if (attachedNetworkDetails.getDomainType().equals(NuageVspEntity.DOMAIN)) {
            String vportIdUsingNicUuid = findEntityIdByExternalUuid(NuageVspEntity.SUBNET, attachedNetworkDetails.getSubnetId(), NuageVspEntity.VPORT,
                    vspStaticNat.getVspNic().getUuid());
            if (StringUtils.isNotBlank(vportIdUsingNicUuid)) {
                s_logger.warn("NIC associated to Static NAT " + vspStaticNat.getIpAddress() + "(" + vspStaticNat.getIpUuid() + ") is not present in VSD. "
                        + "But, VM's VPort with externalID " + vspStaticNat.getVspNic().getUuid() + " exists in VSD. So, associate the FIP to the Vport " + vportIdUsingNicUuid);
                return allocateFIPToVPortInVsp(attachedNetworkDetails, vportIdUsingNicUuid, sharedNetworkId, vspStaticNat.getIpAddress(), vspStaticNat.getIpUuid(),
                        vspStaticNat.getVspNic().getSecondaryIpAddress(), vspStaticNat.getVspNic().getSecondaryIpUuid());
            }

            s_logger.warn("Static NAT " + vspStaticNat.getIpAddress() + "(" + vspStaticNat.getIpUuid() + ") is not associated to the VM interface because "
                    + "neither the interface nor the VPort with NIC's UUID " + vspStaticNat.getVspNic().getUuid() + " is not present in VSD");
        }

        return null;
    }

    /**
     * Finds or creates a floating IP in the domain and binds it to the vport, or to a virtual IP
     * on the vport when a secondary IP is given. A floating IP that already existed is rebound,
     * not recreated. The floating IP's ID is returned.
     */
    @Override
    public String allocateFIPToVPortInVsp(final NetworkDetails attachedNetworkDetails, final String vportId, final String vspSharedNetworkId,
                                          final String staticNatIp, final String staticNatIpUuid,
                                          final String nicSecondaryIp4Address, final String nicSecondaryIpUuid) throws NuageVspException {

        // The external ID joins the domain UUID and the IP UUID with a colon, so domain d and IP i
        // give d:i. releaseFIPFromVsp builds the same key.
        final String fipExternalId = attachedNetworkDetails.getDomainUuid() + ":" + staticNatIpUuid;
        String floatingIpId = null;
        boolean isFipCreated = false;
        try {
            floatingIpId = findEntityIdByExternalUuid(attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), NuageVspEntity.FLOATING_IP, fipExternalId);

            if (StringUtils.isBlank(floatingIpId)) {
                final NuageVspObject floatingIpEntity = api.createNuageVspObject(NuageVspEntity.FLOATING_IP);
                floatingIpEntity.set(NuageVspAttribute.FLOATING_IP_ADDRESS, staticNatIp);
                floatingIpEntity.set(NuageVspAttribute.ASSOC_SHARED_NTWK_ID, vspSharedNetworkId);
                floatingIpEntity.setExternalId(fipExternalId);
                // The flag is raised before the create call, so the rollback below also runs when
                // the create request itself fails.
                isFipCreated = true;
                final NuageVspObject floatingIpJson = api.createResource(attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), floatingIpEntity);
                floatingIpId = floatingIpJson.getId();
                s_logger.debug("Created a new FloatingIP in Vsp " + floatingIpJson + " in FLoatingIP shared resource " + vspSharedNetworkId);
            }
            if (nicSecondaryIp4Address != null) {
                createVirtualIPWithFloatingIPId(vportId, nicSecondaryIp4Address, nicSecondaryIpUuid, floatingIpId);
                s_logger.debug("Associated the new FloatingIP " + staticNatIp + " to Virtual IP " + nicSecondaryIp4Address + " of VM with VPort " + vportId);
            } else {
                updateVPortWithFloatingIPId(vportId, floatingIpId);
                s_logger.debug("Associated the new FloatingIP " + staticNatIp + " to VM with VPort " + vportId);
            }
            return floatingIpId;
        } catch (final NuageVspException e) {
            // if we fail to associate the FIP to the VM vport, we need to delete the newly created FIP
            if (isFipCreated && !api.deleteQuietly(NuageVspEntity.FLOATING_IP, floatingIpId)) {
                // a failed rollback is only logged
                s_logger.warn("Failed to rollback the creation of the FIP");
            }
            throw new NuageVspException("Failed to create Floating in VSP using REST API " + e.getMessage());
        }
    }

    /**
     * Binds the floating IP through a virtual IP on the vport, identified by its address and
     * tagged with the secondary IP's UUID.
     */
    private void createVirtualIPWithFloatingIPId(final String vportId, final String nicSecondaryIp4Address, final String nicSecondaryIpUuid, final String floatingIPId)
            throws NuageVspException {
        final NuageVspObject virtualIp = api.createNuageVspObject(NuageVspEntity.VIRTUAL_IP);
        virtualIp.set(NuageVspAttribute.VIRTUAL_IP_FLOATING_IP_ID, floatingIPId);
        virtualIp.set(NuageVspAttribute.VIRTUAL_IP_ADDRESS, nicSecondaryIp4Address);
        virtualIp.setExternalId(nicSecondaryIpUuid);

        try {
            List<NuageVspObject> virtualIps = findEntityUsingFilter(NuageVspEntity.VPORT, vportId, NuageVspEntity.VIRTUAL_IP, NuageVspAttribute.VIRTUAL_IP_ADDRESS, nicSecondaryIp4Address);
            if (CollectionUtils.isNotEmpty(virtualIps)) {
                String existingFloatingIpId = virtualIps.stream().findFirst()
                        .map(nvo -> (String)nvo.get(NuageVspAttribute.VIRTUAL_IP_FLOATING_IP_ID))
                        .orElse(null);
                // A virtual IP with this address bound to the same floating IP, or to none, is
                // left as is and counts as success. Only a different floating IP is a conflict.
                if (existingFloatingIpId != null && !existingFloatingIpId.equals(floatingIPId)) {
                    throw new NuageVspException("Failed to associate the FloatingIP " + floatingIPId + " to the VPort " + vportId + ". Another VirtualIP with the same vip = " + nicSecondaryIp4Address + " exists.");
                }
            }
            else
            {
                api.createResource(NuageVspEntity.VPORT, vportId, virtualIp);
            }
        } catch (NuageVspException e) {
            // The conflict thrown above also passes through this catch and is wrapped, unless it
            // is flagged as a no-change error.
            if(!e.isNoChangeInEntityException()){
                throw new NuageVspException("Failed to associate the FloatingIP " + floatingIPId + " to the VPort " + vportId, e);
            }
        }
    }

    /**
     * Sends a vport holding only its ID and the floating IP ID; releaseFIPFromVsp passes null to
     * detach it. A no-change error is ignored, so setting the same floating IP again is not a
     * failure.
     */
    @Override
    public void updateVPortWithFloatingIPId(final String vportId, final String floatingIPId) throws NuageVspException {
        final NuageVspObject vportEntity = api.createNuageVspObject(NuageVspEntity.VPORT);
        vportEntity.setId(vportId);
        vportEntity.set(NuageVspAttribute.VPORT_FLOATING_IP_ID, floatingIPId);

        try {
            api.updateResource(vportEntity);
        } catch (NuageVspApiException e) {
            if(!e.isNoChangeInEntityException()) {
                throw NuageVspRestApi.handleException("Failed to associated the FloatingIP %s to the VPort %s", e, floatingIPId, vportId);
            }
        }
    }

    /**
     * Finds the floating IP by the same domain-UUID:IP-UUID key that allocation uses. It then
     * detaches it from its vport or virtual IP and deletes it. When no vport is given, the vport
     * holding the floating IP is searched for.
     */
    @Override
    public void releaseFIPFromVsp(final NetworkDetails attachedNetworkDetails, String vportId, final String staticNatIpUuid, final String nicSecondaryIpUuid) throws NuageVspException {
        String fipExternalId = attachedNetworkDetails.getDomainUuid() + ":" + staticNatIpUuid;
        String floatingIpId = findEntityIdByExternalUuid(attachedNetworkDetails.getDomainType(), attachedNetworkDetails.getDomainId(), NuageVspEntity.FLOATING_IP, fipExternalId);
        String virtualIpId = null;

        if(nicSecondaryIpUuid != null){
            virtualIpId = findEntityIdByExternalUuid(attachedNetworkDetails.getSubnetType(), attachedNetworkDetails.getSubnetId(),
                    NuageVspEntity.VIRTUAL_IP, nicSecondaryIpUuid);
        }

        // Without a floating IP there is nothing to release, even when a virtual IP was found.
        if (StringUtils.isBlank(floatingIpId)) {
            s_logger.debug("vportId is null and also FIP with external ID " + staticNatIpUuid + " does not exists in VSP");
            return;
        }

        if (StringUtils.isBlank(vportId)) {
            s_logger.debug("vportId is null. This could be case where VM interface is not present in VSP. So, finding the VPort in " +
                    attachedNetworkDetails.getSubnetId() + " that has the FIP with externalId " + staticNatIpUuid);
            // First asks which vports hold the floating IP directly. If none do, it scans every
            // vport of the subnet for a virtual IP bound to it and stops at the first. That
            // virtual IP replaces any found earlier.
            List<NuageVspObject> vports = api.getResources(NuageVspEntity.FLOATING_IP, floatingIpId, VPORT);
            if (CollectionUtils.isNotEmpty(vports)) {
                vportId = vports.get(0).get(NuageVspAttribute.ID);
            } else {
                vports = api.getResources(attachedNetworkDetails.getSubnetType(), attachedNetworkDetails.getSubnetId(), VPORT);
                for (NuageVspObject vport : vports) {
                    List<NuageVspObject> virtualIps = api.getResources(NuageVspEntity.VPORT, vport.get(NuageVspAttribute.ID), NuageVspEntity.VIRTUAL_IP);
                    Optional<NuageVspObject> linkedVirtualIp = virtualIps.stream().filter(input -> floatingIpId.equals(input.get(NuageVspAttribute.VIRTUAL_IP_FLOATING_IP_ID))).findAny();
                    if (linkedVirtualIp.isPresent()) {
                        vportId = vport.get(NuageVspAttribute.ID);
                        virtualIpId = linkedVirtualIp.get().getId();
                        s_logger.debug("Found a VPort " + vport + " that is associated the stale FIP " + fipExternalId + " in network " + attachedNetworkDetails.getDomainUuid());
                        break;
                    }
                }
            }
        }

        // A floating IP that no vport uses is deleted without a detach step, and the result of
        // that delete is not checked.
        if (StringUtils.isBlank(vportId)) {
            api.deleteQuietly(NuageVspEntity.FLOATING_IP, floatingIpId);
            return;
        }

        // A found virtual IP is deleted to free the floating IP. Otherwise the vport's floating IP
        // field is cleared by sending null.
        if(virtualIpId != null) {
            api.deleteQuietly(NuageVspEntity.VIRTUAL_IP, virtualIpId);
        } else {
            updateVPortWithFloatingIPId(vportId, null);
        }

        s_logger.debug("Removed the association of Floating IP " + fipExternalId + " with VSP VPort " + vportId);

        // Unlike the unused case above, a failed delete here is raised as an exception.
        if (!api.deleteQuietly(NuageVspEntity.FLOATING_IP, floatingIpId)) {
            throw new NuageVspException("Failed to remove Floating IP");
        }
    }

    @Override
    public List<NuageVspObject> findEntityUsingFilter(final NuageVspEntity entityType, final String entityId, final NuageVspEntity childEntityType, final NuageVspFilter filter)
            throws NuageVspException {
        try {
            // When entityId and childEntityType are both null, a top-level query with the filter
            // is made. If either is set, the query is for children of entityType with that ID.
            if (childEntityType == null && entityId == null) {
                return api.getResources(entityType, filter);
            } else {
                return api.getResources(entityType, entityId, childEntityType, filter);
            }
        } catch (final NuageVspApiException exception) {
            throw NuageVspRestApi.handleException("Failed to execute REST API call to VSP to get %s using VSP filter %s."
                    + "  Json response from VSP REST API is %s", exception, entityType, filter, exception.getMessage());
        }
    }

    /**
     * Returns the first interface whose MAC equals the given one, case-sensitively, skipping
     * interfaces without a MAC attribute. Returns null when none match.
     */
    private NuageVspObject findVMInterface(final List<NuageVspObject> vmInterfaces, final String macAddress) throws NuageVspException {
        for (NuageVspObject vmInterface : vmInterfaces) {
            if (vmInterface.hasAttribute(NuageVspAttribute.VM_INTERFACE_MAC)) {
                if (StringUtils.equals(vmInterface.get(NuageVspAttribute.VM_INTERFACE_MAC), macAddress)) {
                    return vmInterface;
                }
            }
        }
        return null;
    }

    /**
     * Strips one leading slash from the path. A path with no further slash returns the domain
     * name, so "/ROOT" or a null path gives domainName. A deeper path joins its parts with
     * hyphens, so "/ROOT/sales" gives "ROOT-sales".
     */
    @Override
    public String getEnterpriseName(final String domainName, String domainPath) {
        domainPath = StringUtils.removeStart(domainPath, "/");
        if (!StringUtils.contains(domainPath, "/")) {
            return domainName;
        }
        return domainPath.replace("/", "-");
    }

    /**
     * Builds a single-attribute filter through NuageVspRestApi.createFilter and runs the filter
     * overload.
     */
    @Override
    public List<NuageVspObject> findEntityUsingFilter(final NuageVspEntity entityType, final String entityId, final NuageVspEntity childEntityType, final NuageVspAttribute filterAttr,
            final Object filterAttrValue) throws NuageVspException {
        return findEntityUsingFilter(entityType, entityId, childEntityType, NuageVspRestApi.createFilter(filterAttr, filterAttrValue));
    }

    /**
     * Returns the matching entity's ID, or null when no entity has that external ID.
     */
    @Override
    public String findEntityIdByExternalUuid(final NuageVspEntity entityType, final String entityId, final NuageVspEntity childEntityType, final String externalId)
            throws NuageVspException {
        Optional<NuageVspObject> entity = api.getEntityByExternalId(entityType, entityId, childEntityType, externalId);
        return entity.map(NuageVspObject::getId).orElse(null);
    }

    /**
     * Returns one attribute of the entity found by external ID, or null when no entity matches.
     */
    @Override
    public <T> T findFieldValueByExternalUuid(final NuageVspEntity entityType, final String entityId, final NuageVspEntity childEntityType, final String externalId, final NuageVspAttribute fieldName) throws NuageVspException {
        final Optional<NuageVspObject> entity = api.getEntityByExternalId(entityType, entityId, childEntityType, externalId);
        return entity.map(e -> e.<T>get(fieldName)).orElse(null);
    }

    /**
     * Returns every child of the given type whose external ID equals externalId, as a list,
     * through an EXTERNAL_ID filter.
     */
    @Override
    public List<NuageVspObject> findEntityByExternalUuid(final NuageVspEntity entityType, final String entityId, final NuageVspEntity childEntityType,
            final String externalId) throws NuageVspException {
        try {
            return findEntityUsingFilter(entityType, entityId, childEntityType, NuageVspAttribute.EXTERNAL_ID, externalId);
        } catch (final NuageVspApiException exception) {
            throw NuageVspRestApi.handleException("Failed to execute REST API call to VSP to get %s using VSP filter %s. "
                    , exception, entityType, externalId);
        }
    }

    /**
     * Returns the first object's ID, or an empty string, not null, when the list is null or empty.
     */
    @Override
    public String getEntityId(final List<NuageVspObject> nuageVspObjects, final NuageVspEntity entityType) throws NuageVspException {
        String id = "";
        if (CollectionUtils.isNotEmpty(nuageVspObjects)) {
            id = nuageVspObjects.iterator().next().get(NuageVspAttribute.ID);
        }
        return id;
    }

    /**
     * Removes a network's L3 resources depending on which template its domain came from. The
     * template ID of the domain keyed by the network UUID is compared with that of the template
     * named domainTemplateName. Both lookups run before the check for a missing domain.
     */
    @Override
    public void cleanUpDomainAndTemplate(final String enterpriseId, final String networkUuid, final String domainTemplateName) throws NuageVspException {
        String networkDomainTemplateId = findFieldValueByExternalUuid(ENTERPRISE, enterpriseId, DOMAIN, networkUuid, NuageVspAttribute.TEMPLATE_ID);
        List<NuageVspObject> domainTemplates = findEntityUsingFilter(ENTERPRISE, enterpriseId, DOMAIN_TEMPLATE, NuageVspAttribute.NAME, domainTemplateName);
        String domainTemplateId = getEntityId(domainTemplates, DOMAIN_TEMPLATE);

        // No domain with the network UUID means nothing is deleted.
        if (networkDomainTemplateId == null) {
            return;
        }

        // When the domain came from the named template, only the domain is deleted and that
        // template stays. If no template has that name, domainTemplateId is an empty string, and
        // the else branch deletes the template keyed by the network UUID.
        if (networkDomainTemplateId.equals(domainTemplateId)) {
            String vspNetworkId = findEntityIdByExternalUuid(ENTERPRISE, enterpriseId, DOMAIN, networkUuid);
            if (StringUtils.isNotBlank(vspNetworkId)) {
                s_logger.debug("Found a VSP L3 network " + vspNetworkId + " that corresponds to network " + networkUuid + " in CS. So, delete it");
                api.deleteQuietly(DOMAIN, vspNetworkId);
            }
        } else {
            String vspNetworkId = findEntityIdByExternalUuid(ENTERPRISE, enterpriseId, NuageVspEntity.DOMAIN_TEMPLATE, networkUuid);
            if (StringUtils.isNotBlank(vspNetworkId)) {
                s_logger.debug("Found a VSP L3 network " + vspNetworkId + " that corresponds to network " + networkUuid + " in CS. So, delete it");
                api.deleteQuietly(DOMAIN_TEMPLATE, vspNetworkId);
            }
        }
    }

    /**
     * For each interface, reuses or creates a vport under the attached subnet keyed by the
     * interface UUID. It then adds DHCP options and, for public shared networks, a floating IP.
     * Finally it writes the vport ID onto the interface. Vports created in this call are deleted
     * if a later vport creation or floating IP step fails.
     */
    @Override
    public void createVportInVsp(final VspNic vspNic, final VspNetwork vspNetwork, final List<NuageVspObject> vmInterfaceList, final NetworkDetails attachedNetworkDetails,
            final DhcpOptions dhcpOptions) throws NuageVspException {
        List<String> vPortIds = new ArrayList<>();
        for (NuageVspObject vmInterface : vmInterfaceList) {
            String vmInterfaceUuid = vmInterface.getExternalId();
            NuageVspEntity networkTypeToBeAttached = attachedNetworkDetails.getSubnetType();
            String networkIdToBeAttached = attachedNetworkDetails.getSubnetId();

            // A vport found by the interface UUID is reused and is not added to vPortIds, so a
            // later failure never deletes it.
            String vPortId = findEntityIdByExternalUuid(networkTypeToBeAttached, networkIdToBeAttached, VPORT, vmInterfaceUuid);
            if (StringUtils.isBlank(vPortId)) {
                // Spoofing is ENABLED when the NIC requires it and INHERITED otherwise.
                NuageVspConstants.AddressSpoofing spoofing = vspNic.isRequiresSpoofing() ? NuageVspConstants.AddressSpoofing.ENABLED : NuageVspConstants.AddressSpoofing.INHERITED;

                final NuageVspObject vmPortEntity = api.createNuageVspObject(NuageVspEntity.VPORT)
                        .set(NuageVspAttribute.NAME, vmInterfaceUuid)
                        .set(NuageVspAttribute.DESCRIPTION, vmInterface.get(NuageVspAttribute.VM_INTERFACE_MAC))
                        .set(NuageVspAttribute.VPORT_ACTIVE, true)
                        .set(NuageVspAttribute.VPORT_TYPE, "VM")
                        .set(NuageVspAttribute.VPORT_ADDRESSSPOOFING, spoofing)
                        .setExternalId(vmInterfaceUuid);

                try {
                    NuageVspObject vport = api.createResource(networkTypeToBeAttached, networkIdToBeAttached, vmPortEntity);
                    s_logger.debug("Created VPort for network " + networkTypeToBeAttached + " with ID " + networkIdToBeAttached + " in Nuage. Response from VSP is " + vport);
                    vPortId = vport.getId();
                    vPortIds.add(vPortId);
                } catch (NuageVspApiException e) {
                    // Only vports created in this call, before the failing one, are deleted.
                    for (String vportId : vPortIds) {
                        api.deleteQuietly(VPORT, vportId);
                    }
                    throw NuageVspRestApi.handleException("Failed to create VPort in VSP using REST API. Json response from VSP REST API is %s ", e, e.getMessage());
                }
            }

            // Options are created on every vport, including reused ones, without comparing them to
            // options already there.
            if (dhcpOptions != null) {
                for (DhcpOption dhcpOption : dhcpOptions.getOptions()) {
                    NuageVspObject dhcpOptionToCreate = createDhcpOption(vmInterfaceUuid, dhcpOption);
                    api.createResource(NuageVspEntity.VPORT, vPortId, dhcpOptionToCreate);
                }
            }

            // The NIC IP comes from the interface object, which holds an IP only for a domain
            // router or a static-IP NIC.
            if(vspNetwork.isShared() && vspNetwork.isPublicAccess()){
                try {
                    String nicIp = vmInterface.get(NuageVspAttribute.VM_INTERFACE_IPADDRESS);
                    makeInterfacePubliclyReachable(vspNetwork, nicIp, attachedNetworkDetails, vPortId, vmInterfaceUuid);
                } catch (NuageVspException e) {
                    for (String vportId : vPortIds) {
                        api.deleteQuietly(VPORT, vportId);
                    }
                    throw e;
                }
            }
            // createVMInVSP, addVMInterfaceToVM and moveVport rely on this ID when they send the
            // interface afterwards.
            vmInterface.set(NuageVspAttribute.VM_INTERFACE_VPORT_ID, vPortId);
        }
    }

    /**
     * Creates a cloud management system entity with the given name and returns its VSD ID. No
     * lookup is made first.
     */
    @Override
    public String generateCmsIdForNuageVsp(final String cmsName) throws NuageVspException{

        try {
            NuageVspObject cmsEntity = api.createNuageVspObject(NuageVspEntity.CLOUD_MGMT_SYSTEMS);
            cmsEntity.set(NuageVspAttribute.NAME, cmsName);

            final NuageVspObject cms = api.createResource(cmsEntity);

            s_logger.debug("Retrieved CMS ID for VSP . Response from VSP is " + cms);
            return cms.getId();
        }catch (NuageVspApiException e) {
            throw NuageVspRestApi.handleException("Failed to retrieve CMS ID VSP.", e);
        }
    }

    @Override
    public boolean removeCmsIdForNuageVsp(final String cmsId) throws NuageVspException{

        try {
            // A blank ID raises a NuageVspApiException inside the try, so it leaves through the
            // same handleException path as a REST failure. The only normal return is true.
            if(StringUtils.isBlank(cmsId)) {
                throw new NuageVspApiException("CMS Id is null while trying to remove the CMS Id.");
            }
            api.deleteResource(NuageVspEntity.CLOUD_MGMT_SYSTEMS, cmsId);
            s_logger.debug("Deleted CMS ID for VSP.");
            return true;
        }catch (NuageVspApiException exception) {
            throw NuageVspRestApi.handleException("Failed to delete CMS ID VSP.", exception);
        }
    }

    @Override
    public boolean isKnownCmsIdForNuageVsp(final String cmsId) throws NuageVspException {
        try {
            api.getResource(NuageVspEntity.CLOUD_MGMT_SYSTEMS, cmsId, false);
            return true;
        } catch (NuageVspApiException exception) {
            // A 404 means the ID is unknown and gives false. Any other REST error is rethrown.
            if (exception.getHttpErrorCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw NuageVspRestApi.handleException("Failed to retrieve CMS ID VSP.", exception);
        }
    }

    /**
     * The methods from here to the end pass calls straight to the REST layer, adding no handling
     * or logging.
     */
    @Override
    public List<NuageVspObject> parseJsonString(final NuageVspEntity entity, final String json) throws NuageVspException {
        return api.parseJsonString(entity, json);
    }

    @Override
    public <T> T parseJsonString(final NuageVspEntity entity, final String json, final Class<T> type) throws NuageVspException {
        return api.parseJsonString(entity, json, type);
    }

    @Override
    public void deleteQuietly(final NuageVspEntity entityType, final String entityId) {
        api.deleteQuietly(entityType, entityId);
    }

    @Override
    public void login() throws NuageVspApiException {
        api.login();
    }

    @Override
    public List<NuageVspObject> getResources(final NuageVspEntity entityType, final NuageVspFilter filter) throws NuageVspApiException {
        return api.getResources(entityType, filter);
    }

    @Override
    public List<NuageVspObject> getResources(final NuageVspObject parent, final NuageVspEntity childEntityType) throws NuageVspApiException {
        return api.getResources(parent, childEntityType);
    }

    @Override
    public List<NuageVspObject> getResources(final NuageVspEntity entityType) throws NuageVspException {
        return api.getResources(entityType);
    }

    @Override
    public <T> T getResources(final NuageVspEntity entityType, final Class<T> type) throws NuageVspException {
        return api.getResources(entityType, type);
    }

    @Override
    public boolean isExistingResource(final NuageVspEntity entity, final String entityId) {
        return api.isExistingResource(entity, entityId);
    }

    @Override
    public NuageVspObject getResource(final NuageVspEntity nuageEntityType, final String entityId) throws NuageVspApiException {
        return api.getResource(nuageEntityType, entityId);
    }
}
