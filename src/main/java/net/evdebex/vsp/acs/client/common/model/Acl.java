/*
 * Groups the enumerations that describe ACL entries: actions, location and network types, where a
 * template is placed by priority, policy state and ether type. Only the ether type carries a code,
 * a hexadecimal EtherType string exposed through CodedEnum.
 */
package net.evdebex.vsp.acs.client.common.model;

public interface Acl {

    public enum AclAction {FORWARD, DROP, REDIRECT}

    public enum AclEntryLocationType {ANY, SUBNET, ZONE, POLICYGROUP, REDIRECTIONTARGET, VPORTTAG}

    public enum AclEntryNetworkType {ANY, ENDPOINT_SUBNET, ENDPOINT_DOMAIN, ENTERPRISE_NETWORK, SUBNET, ZONE, PUBLIC_NETWORK, POLICYGROUP, INTERNET_POLICYGROUP, NETWORK_MACRO_GROUP}

    public enum AclTemplatePriorityType {TOP, BOTTOM, NONE}

    public enum AclPolicyState {DRAFT, LIVE}

    public enum AclEtherType implements CodedEnum {
        IPv4("0x0800"), IPv6("0x86DD");

        private final String code;

        /**
         * Each constant keeps its code string, which getCode returns as is.
         */
        AclEtherType(String code) {
            this.code = code;
        }

        @Override
        public String getCode() {
            return this.code;
        }
    }
}
