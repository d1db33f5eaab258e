/*
 * Customizes the ACL client for version 5.0 of the VSP API, overriding how static NAT is tied to
 * an egress ACL entry and how ACL template names are built from the template type and priority
 * type.
 */
package net.evdebex.vsp.acs.client.api.impl.v5_0;

import net.evdebex.vsp.acs.client.api.impl.NuageVspAclClientImpl;
import net.evdebex.vsp.acs.client.api.impl.NuageVspRestApi;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.common.model.Acl;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;

public class NuageVsp5_0AclClientImpl extends NuageVspAclClientImpl {

    public NuageVsp5_0AclClientImpl(NuageVspRestApi api) {
        super(api);
    }

    /**
     * Looks up the vport by the NIC's UUID under the subnet held in the entry's location id.
     */
    protected void applyStaticNatToFirewallRule(NuageVspObject egressACLEntryEntity, VspStaticNat staticNat) throws NuageVspApiException {
        String subnetId = egressACLEntryEntity.get(NuageVspAttribute.ACLTEMPLATES_ENTRY_LOCATION_ID);

        // Any NuageVspApiException raised by this lookup propagates to the caller.
        api.getEntityByExternalId(NuageVspEntity.SUBNET, subnetId, NuageVspEntity.VPORT, staticNat.getVspNic().getUuid());
    }

    @Override
    protected String buildAclTemplateName(NuageVspEntity aclTemplateType, Acl.AclTemplatePriorityType priorityType, Integer priority) {
        StringBuilder name = new StringBuilder();

        // Entity types other than the three listed add no prefix, so the name then begins with "
        // ACL".
        switch (aclTemplateType) {
            case INGRESS_ACLTEMPLATES:
                name.append("Ingress");
                break;
            case EGRESS_ACLTEMPLATES:
                name.append("Egress");
                break;
            case EGRESS_DOMAIN_FIP_ACLTEMPLATES:
                name.append("Egress Domain FIP");
                break;
        }

        // For example, EGRESS_ACLTEMPLATES with TOP yields "Egress ACL Top", and
        // INGRESS_ACLTEMPLATES with NONE and priority 5 yields "Ingress ACL5".
        name.append(" ACL");

        // The priority is used only for NONE and is ignored for TOP and BOTTOM, and a null
        // priorityType makes this switch throw NullPointerException.
        switch (priorityType) {
            case TOP:
                name.append(" Top");
                break;
            case BOTTOM:
                name.append(" Bottom");
                break;
            // The priority is appended with no space before it, and a null priority is written as
            // "null".
            case NONE:
                name.append(priority);
                break;
        }

        return name.toString();
    }

}
