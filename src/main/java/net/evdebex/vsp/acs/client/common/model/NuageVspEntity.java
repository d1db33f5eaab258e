package net.evdebex.vsp.acs.client.common.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The VSD entity types, each with the path segment of its REST collection and a readable name.
 * Its attributes are the NuageVspAttribute constants that belong to it, in declaration order.
 */
public enum NuageVspEntity {
    ME("me", "me"),
    VERSION("nuage", "version"),
    CLOUD_MGMT_SYSTEMS("cms", "cloud management system"),
    ENTERPRISE("enterprises", "enterprise"),
    ENTERPRISE_PROFILE("enterpriseprofiles", "enterprise profile"),
    USER("users", "user"),
    GROUP("groups", "group"),
    DOMAIN_TEMPLATE("domaintemplates", "domain template"),
    DOMAIN("domains", "domain"),
    ZONE("zones", "zone"),
    SUBNET("subnets", "subnet"),
    L2DOMAIN_TEMPLATE("l2domaintemplates", "L2 domain template"),
    L2DOMAIN("l2domains", "L2 domain"),
    SHARED_NETWORK("sharednetworkresources", "shared network resource"),
    VM("vms", "VM"),
    VM_INTERFACE("vminterfaces", "VM interface"),
    VPORT("vports", "vport"),
    FLOATING_IP("floatingips", "floating IP"),
    VIRTUAL_IP("virtualips", "virtual IP"),
    DHCP_OPTIONS("dhcpoptions", "DHCP option"),
    STATIC_ROUTE("staticroutes", "static route"),
    ENTERPRISE_NTWK_MACRO("enterprisenetworks", "network macro"),
    ENTERPRISE_NTWK_MACRO_GROUP("networkmacrogroups", "network macro group"),
    INGRESS_ACLTEMPLATES("ingressacltemplates", "ingress ACL template"),
    INGRESS_ACLTEMPLATES_ENTRIES("ingressaclentrytemplates", "ingress ACL entry"),
    EGRESS_ACLTEMPLATES("egressacltemplates", "egress ACL template"),
    EGRESS_ACLTEMPLATES_ENTRIES("egressaclentrytemplates", "egress ACL entry"),
    EGRESS_DOMAIN_FIP_ACLTEMPLATES("egressdomainfloatingipacltemplates", "egress domain floating IP ACL template"),
    EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES("egressdomainfloatingipaclentrytemplates", "egress domain floating IP ACL entry");

    private final String entityType;
    private final String name;
    private volatile List<NuageVspAttribute> attributes;

    NuageVspEntity(final String entityType, final String name) {
        this.entityType = entityType;
        this.name = name;
    }

    /**
     * The path segment of the entity's REST collection, for example "subnets".
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * A readable name for messages, for example "zone".
     */
    public String getName() {
        return name;
    }

    /**
     * The attributes of this entity in declaration order, worked out once on first use.
     */
    public List<NuageVspAttribute> getAttributes() {
        if (attributes == null) {
            attributes = Collections.unmodifiableList(Arrays.stream(NuageVspAttribute.values()).filter(attribute -> attribute.belongsTo(this)).collect(Collectors.toList()));
        }
        return attributes;
    }

    /**
     * The JSON names of this entity's attributes.
     */
    public Collection<String> getAttributeNameList() {
        return getAttributes().stream().map(NuageVspAttribute::getAttributeName).collect(Collectors.toList());
    }

    public boolean hasAttribute(final NuageVspAttribute attribute) {
        return attribute.belongsTo(this);
    }

    public Optional<NuageVspAttribute> getNameAttribute() {
        return hasAttribute(NuageVspAttribute.NAME) ? Optional.of(NuageVspAttribute.NAME) : Optional.empty();
    }

    public Optional<NuageVspAttribute> getDescriptionAttribute() {
        return hasAttribute(NuageVspAttribute.DESCRIPTION) ? Optional.of(NuageVspAttribute.DESCRIPTION) : Optional.empty();
    }
}
