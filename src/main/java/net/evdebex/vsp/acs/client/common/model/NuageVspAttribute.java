/*
 * Describes each field the client reads or writes on VSD entities: every constant carries its JSON
 * name, the Java Type its value is read as, and the set of entities that have it. One JSON name
 * can sit on several constants for different entities, so lookup resolves a name only together
 * with an entity. NuageVspEntity.getAttributes filters values() through belongsTo, so declaration
 * order here is the order an entity lists its attributes. Adding an entity to a constant's list is
 * what gives that entity the field.
 */
package net.evdebex.vsp.acs.client.common.model;

import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.CLOUD_MGMT_SYSTEMS;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DHCP_OPTIONS;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN_TEMPLATE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.EGRESS_ACLTEMPLATES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.EGRESS_DOMAIN_FIP_ACLTEMPLATES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_NTWK_MACRO;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_NTWK_MACRO_GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_PROFILE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.FLOATING_IP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.INGRESS_ACLTEMPLATES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.L2DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.L2DOMAIN_TEMPLATE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ME;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.SHARED_NETWORK;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.STATIC_ROUTE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.SUBNET;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.USER;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VERSION;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VIRTUAL_IP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VM;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VM_INTERFACE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VPORT;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ZONE;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.model.gson.NuageVspObjectTypeAdapter;

/**
 * The fields of the VSD entities: each has its JSON name, its Java value type and the entities it
 * belongs to. An attribute declared with no entity belongs to every entity.
 */
public enum NuageVspAttribute {
    /**
     * These four constants name no entity, so they belong to every entity, ME and VERSION
     * included, and lookup matches them whatever entity it is given.
     */
    ID("ID"),
    PARENT_ID("parentID"),
    EXTERNAL_ID("externalID"),
    CMS_ID("cmsID"),
    /**
     * Entities left out of this list, such as USER, FLOATING_IP and DHCP_OPTIONS, get an empty
     * Optional from NuageVspEntity.getNameAttribute.
     */
    NAME("name", CLOUD_MGMT_SYSTEMS, ENTERPRISE, ENTERPRISE_PROFILE, GROUP, DOMAIN_TEMPLATE, DOMAIN, ZONE, SUBNET, L2DOMAIN_TEMPLATE, L2DOMAIN, SHARED_NETWORK, VM,
            VM_INTERFACE, VPORT, ENTERPRISE_NTWK_MACRO, ENTERPRISE_NTWK_MACRO_GROUP, INGRESS_ACLTEMPLATES, EGRESS_ACLTEMPLATES, EGRESS_DOMAIN_FIP_ACLTEMPLATES),
    DESCRIPTION("description", ENTERPRISE, ENTERPRISE_PROFILE, GROUP, DOMAIN_TEMPLATE, DOMAIN, ZONE, SUBNET, L2DOMAIN_TEMPLATE, L2DOMAIN, SHARED_NETWORK, VPORT,
            ENTERPRISE_NTWK_MACRO_GROUP, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    TEMPLATE_ID("templateID", DOMAIN, L2DOMAIN),

    /**
     * The constant names differ from the JSON keys: the VSD sends these as "version" and "status".
     */
    API_VERSION("version", VERSION),
    API_STATUS("status", VERSION),

    APIKEY("APIKey", ME),
    ENTERPRISE_ID("enterpriseID", ME),
    GROUP_ROLE("role", GROUP),
    /**
     * The same constant serves both USER and ME, so lookup("userName", ME) and lookup("userName",
     * USER) both return it.
     */
    USER_USERNAME("userName", USER, ME),
    USER_EMAIL("email", USER),
    USER_PASSWORD("password", USER),
    USER_FIRSTNAME("firstName", USER),
    USER_LASTNAME("lastName", USER),

    ENTERPRISE_PROFILE_ID("enterpriseProfileID", ENTERPRISE),
    ENTERPRISE_PROFILE_ADV_QOS("advancedQOS", Boolean.class, ENTERPRISE_PROFILE),
    ENTERPRISE_PROFILE_FLOATING_IP_QUOTA("floatingIPQuota", Integer.class, ENTERPRISE_PROFILE),
    ENTERPRISE_PROFILE_GATEWAY_MGMT("gatewayManagement", Boolean.class, ENTERPRISE_PROFILE),
    /**
     * Only the raw List class is recorded, so the type gives no element type.
     */
    ENTERPRISE_PROFILE_FWD_CLASSES("forwardingClasses", List.class, ENTERPRISE_PROFILE),

    DOMAIN_PATENABLED("PATEnabled", DOMAIN),
    DOMAIN_UNDERLAYENABLED("underlayEnabled", DOMAIN),
    ZONE_PUBLIC("publicZone", Boolean.class, ZONE),
    /**
     * The JSON key "address" repeats below for L2DOMAIN_TEMPLATE, SHARED_NETWORK, FLOATING_IP,
     * STATIC_ROUTE and ENTERPRISE_NTWK_MACRO; each constant lists different entities, so the
     * entity passed to lookup picks one.
     */
    SUBNET_ADDRESS("address", SUBNET),
    SUBNET_NETMASK("netmask", SUBNET),
    SUBNET_GATEWAY("gateway", SUBNET),
    /**
     * One constant covers both SUBNET and FLOATING_IP, so both read the key into the same
     * attribute.
     */
    ASSOC_SHARED_NTWK_ID("associatedSharedNetworkResourceID", SUBNET, FLOATING_IP),
    L2DOMAIN_TEMPLATE_ADDRESS("address", L2DOMAIN_TEMPLATE),
    L2DOMAIN_TEMPLATE_NETMASK("netmask", L2DOMAIN_TEMPLATE),
    L2DOMAIN_TEMPLATE_GATEWAY("gateway", L2DOMAIN_TEMPLATE),
    SHARED_RESOURCE_ADRESS("address", SHARED_NETWORK),
    SHARED_RESOURCE_NETMASK("netmask", SHARED_NETWORK),
    SHARED_RESOURCE_GATEWAY("gateway", SHARED_NETWORK),
    SHARED_RESOURCE_TYPE("type", NuageVspConstants.SharedNetworkType.class, SHARED_NETWORK),
    SHARED_RESOURCE_UNDERLAY("underlay", Boolean.class, SHARED_NETWORK),
    SHARED_RESOURCE_PARENT_ID("sharedResourceParentID", SHARED_NETWORK),

    VM_UUID("UUID", VM),
    /**
     * The value type here is a Type constant from NuageVspObjectTypeAdapter rather than a Class,
     * which is why the type field is declared as Type.
     */
    VM_INTERFACES("vmInterfaces", NuageVspObjectTypeAdapter.LIST_TYPE, VM),
    VM_INTERFACE_MAC("MAC", VM_INTERFACE),
    VM_INTERFACE_IPADDRESS("IPAddress", VM_INTERFACE),
    VM_INTERFACE_VPORT_ID("VPortID", VM_INTERFACE),
    VPORT_ACTIVE("active", Boolean.class, VPORT),
    VPORT_TYPE("type", VPORT),
    VPORT_ADDRESSSPOOFING("addressSpoofing", NuageVspConstants.AddressSpoofing.class, VPORT),
    VPORT_FLOATING_IP_ID("associatedFloatingIPID", VPORT),
    FLOATING_IP_ADDRESS("address", FLOATING_IP),
    FLOATING_IP_ACCESS_CONTROL("accessControl", Boolean.class, FLOATING_IP),
    VIRTUAL_IP_ADDRESS("virtualIP", VIRTUAL_IP),
    /**
     * Shares the key "associatedFloatingIPID" with VPORT_FLOATING_IP_ID; the two differ only by
     * entity.
     */
    VIRTUAL_IP_FLOATING_IP_ID("associatedFloatingIPID", VIRTUAL_IP),

    /**
     * Length, type and value are kept as String, the same kind of text that DhcpOption's
     * getLengthAsHex, getCodeAsHex and getValueAsHex produce; for example, code 15 formats as
     * "0f".
     */
    DHCP_OPTIONS_LENGTH("length", DHCP_OPTIONS),
    DHCP_OPTIONS_TYPE("type", DHCP_OPTIONS),
    DHCP_OPTIONS_VALUE("value", DHCP_OPTIONS),
    /**
     * Unlike the three String fields above, actualType is read as an Integer and actualValues as a
     * List.
     */
    DHCP_OPTIONS_ACTUAL_TYPE("actualType", Integer.class, DHCP_OPTIONS),
    DHCP_OPTIONS_ACTUAL_VALUES("actualValues", List.class, DHCP_OPTIONS),

    STATIC_ROUTE_ADDRESS("address", STATIC_ROUTE),
    STATIC_ROUTE_NETMASK("netmask", STATIC_ROUTE),
    STATIC_ROUTE_NEXTHOP("nextHopIp", STATIC_ROUTE),
    ENTERPRISE_NTWK_MACRO_ADDRESS("address", ENTERPRISE_NTWK_MACRO),
    ENTERPRISE_NTWK_MACRO_NETMASK("netmask", ENTERPRISE_NTWK_MACRO),

    /**
     * Each ACL template field is shared by the three template entities, so one constant serves
     * ingress, egress and floating IP templates alike.
     */
    ACLTEMPLATES_ACTIVE("active", Boolean.class, INGRESS_ACLTEMPLATES, EGRESS_ACLTEMPLATES, EGRESS_DOMAIN_FIP_ACLTEMPLATES),
    ACLTEMPLATES_ALLOW_IP("defaultAllowIP", Boolean.class, INGRESS_ACLTEMPLATES, EGRESS_ACLTEMPLATES, EGRESS_DOMAIN_FIP_ACLTEMPLATES),
    ACLTEMPLATES_ALLOW_NON_IP("defaultAllowNonIP", Boolean.class, INGRESS_ACLTEMPLATES, EGRESS_ACLTEMPLATES, EGRESS_DOMAIN_FIP_ACLTEMPLATES),
    ACLTEMPLATES_PRIORITY_TYPE("priorityType", Acl.AclTemplatePriorityType.class, INGRESS_ACLTEMPLATES, EGRESS_ACLTEMPLATES, EGRESS_DOMAIN_FIP_ACLTEMPLATES),
    ACLTEMPLATES_PRIORITY("priority", Integer.class, INGRESS_ACLTEMPLATES, EGRESS_ACLTEMPLATES, EGRESS_DOMAIN_FIP_ACLTEMPLATES),

    ACLTEMPLATES_ENTRY_ETHER_TYPE("etherType", Acl.AclEtherType.class, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_ACTION("action", Acl.AclAction.class, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_LOCATION_TYPE("locationType", Acl.AclEntryLocationType.class, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES,
            EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_LOCATION_ID("locationID", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_NETWORK_TYPE("networkType", Acl.AclEntryNetworkType.class, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES,
            EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_NETWORK_ID("networkID", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_PROTOCOL("protocol", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_SOURCE_PORT("sourcePort", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_DEST_PORT("destinationPort", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_DSCP("DSCP", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_STATEFUL("stateful", Boolean.class, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    /**
     * Has the same JSON key "priority" as ACLTEMPLATES_PRIORITY but lists only the entry entities,
     * so lookup("priority", INGRESS_ACLTEMPLATES_ENTRIES) returns this constant and
     * lookup("priority", INGRESS_ACLTEMPLATES) returns the template one.
     */
    ACLTEMPLATES_ENTRY_PRIORITY("priority", Integer.class, INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES),
    ACLTEMPLATES_ENTRY_ADDR_OVERRIDE("addressOverride", INGRESS_ACLTEMPLATES_ENTRIES, EGRESS_ACLTEMPLATES_ENTRIES, EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES);

    private final String attributeName;
    private final Type type;
    private final Set<NuageVspEntity> entities;

    NuageVspAttribute(final String attributeName, final NuageVspEntity... entities) {
        // Constants declared without a type read their value as a String, for example
        // DOMAIN_PATENABLED and DHCP_OPTIONS_LENGTH.
        this(attributeName, String.class, entities);
    }

    NuageVspAttribute(final String attributeName, final Type type, final NuageVspEntity... entities) {
        this.attributeName = attributeName;
        this.type = type;
        // EnumSet.copyOf throws IllegalArgumentException on an empty list because it cannot tell
        // the enum type, so zero entities must take the allOf branch, which also makes ID and the
        // other untyped-entity constants belong everywhere; a repeated entity collapses to one
        // member.
        this.entities = entities.length == 0 ? EnumSet.allOf(NuageVspEntity.class) : EnumSet.copyOf(Arrays.asList(entities));
    }

    /**
     * The field name in the VSD's JSON and filters.
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * The Java type of the attribute's value.
     */
    public Type getType() {
        return type;
    }

    /**
     * NuageVspEntity.hasAttribute and getAttributes both call this, so the entities set is the
     * single source of membership.
     */
    public boolean belongsTo(final NuageVspEntity entity) {
        return entities.contains(entity);
    }

    /**
     * The attribute of the given entity with that JSON name, or null when the entity has none.
     */
    public static NuageVspAttribute lookup(final String jsonKey, final NuageVspEntity entity) {
        // Scans every constant in declaration order on each call and returns the first one that
        // matches both the key and the entity, so if two constants ever shared a key and an
        // entity, the earlier one would win.
        for (NuageVspAttribute attribute : values()) {
            if (attribute.attributeName.equals(jsonKey) && attribute.belongsTo(entity)) {
                return attribute;
            }
        }
        // Returned both for an unknown key and for a key the entity lacks; for example,
        // lookup("address", VPORT) gives null because no "address" constant lists VPORT.
        return null;
    }
}
