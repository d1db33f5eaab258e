/*
 * Holds one ACL rule as plain values that are set only through the nested Builder and read through
 * getters. A caller fills a Builder field by field, or loads an existing rule with fromObject and
 * overrides some fields, then calls build. build hands the builder itself to the private
 * constructor, which copies each field across. The rule and any builder it was loaded into share
 * the same source CIDR list object, because in this file that list is only ever assigned, never
 * copied.
 */
package net.evdebex.vsp.acs.client.api.model;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

/**
 * A firewall rule or network ACL rule of the cloud platform. Immutable: the builder makes
 * changed copies.
 */
public class VspAclRule extends VspObject {

    public enum ACLType {
        Firewall,
        NetworkACL
    }

    public enum ACLTrafficType {
        Ingress,
        Egress
    }

    public enum ACLAction {
        Allow,
        Deny
    }

    public enum ACLState {
        Add,
        Active,
        Revoke
    }

    private final String uuid;
    private final ACLType type;
    private final ACLTrafficType trafficType;
    private final ACLAction action;
    private final ACLState state;
    private final Protocol protocol;
    private final int priority;
    private final String portRange;
    /**
     * Kept exactly as handed in by the builder. It is empty when the builder's list was never set.
     */
    private final List<String> sourceCidrList;
    private final boolean stateful;
    private final VspStaticNat staticNat;

    /**
     * Only build calls this, so every rule comes from a Builder. Enum and string fields the caller
     * never set stay null, and priority stays 0.
     */
    private VspAclRule(final Builder builder) {
        this.uuid = builder.uuid;
        this.type = builder.type;
        this.trafficType = builder.trafficType;
        this.action = builder.action;
        this.state = builder.state;
        this.protocol = builder.protocol;
        this.priority = builder.priority;
        this.portRange = builder.portRange;
        this.sourceCidrList = builder.sourceCidrList;
        this.stateful = builder.stateful;
        this.staticNat = builder.staticNat;
    }

    public String getUuid() {
        return uuid;
    }

    public ACLType getType() {
        return type;
    }

    public ACLTrafficType getTrafficType() {
        return trafficType;
    }

    public ACLAction getAction() {
        return action;
    }

    public ACLState getState() {
        return state;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public int getPriority() {
        return priority;
    }

    public String getPortRange() {
        return portRange;
    }

    public List<String> getSourceCidrList() {
        return sourceCidrList;
    }

    public boolean isStateful() {
        return stateful;
    }

    public VspStaticNat getStaticNat() {
        return staticNat;
    }

    /**
     * A network ACL rule that is being added.
     */
    public boolean isAddedNetworkAclRule() {
        // Both conditions must hold. A NetworkACL rule in Active or Revoke state gives false, and
        // so does a Firewall rule in Add state. A null type or state also gives false.
        return type == ACLType.NetworkACL && state == ACLState.Add;
    }

    @Override
    public String toString() {
        // Leaves out stateful and staticNat, so two rules that differ only in those print the same
        // text.
        return MoreObjects.toStringHelper(this).add("uuid", uuid).add("type", type).add("trafficType", trafficType).add("action", action).add("state", state)
                .add("protocol", protocol).add("priority", priority).add("portRange", portRange).add("sourceCidrList", sourceCidrList).toString();
    }

    public static class Builder extends VspBuilder<Builder, VspAclRule> {
        private String uuid;
        private ACLType type;
        private ACLTrafficType trafficType;
        private ACLAction action;
        private ACLState state;
        private Protocol protocol;
        private int priority;
        private String portRange;
        /**
         * Starts empty rather than null, so a rule built without source CIDRs still returns a list
         * from getSourceCidrList. Passing null to sourceCidrList overrides this default.
         */
        private List<String> sourceCidrList = Collections.emptyList();
        private boolean stateful;
        private VspStaticNat staticNat;

        public Builder uuid(final String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder type(final ACLType type) {
            this.type = type;
            return this;
        }

        public Builder trafficType(final ACLTrafficType trafficType) {
            this.trafficType = trafficType;
            return this;
        }

        public Builder action(final ACLAction action) {
            this.action = action;
            return this;
        }

        public Builder state(final ACLState state) {
            this.state = state;
            return this;
        }

        public Builder protocol(final Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder priority(final int priority) {
            this.priority = priority;
            return this;
        }

        public Builder portRange(final String portRange) {
            this.portRange = portRange;
            return this;
        }

        public Builder sourceCidrList(final List<String> sourceCidrList) {
            this.sourceCidrList = sourceCidrList;
            return this;
        }

        public Builder stateful(final boolean stateful) {
            this.stateful = stateful;
            return this;
        }

        public Builder staticNat(final VspStaticNat staticNat) {
            this.staticNat = staticNat;
            return this;
        }

        @Override
        public Builder fromObject(final VspAclRule rule) {
            this.uuid = rule.uuid;
            this.type = rule.type;
            this.trafficType = rule.trafficType;
            this.action = rule.action;
            this.state = rule.state;
            this.protocol = rule.protocol;
            this.priority = rule.priority;
            this.portRange = rule.portRange;
            this.sourceCidrList = rule.sourceCidrList;
            this.stateful = rule.stateful;
            this.staticNat = rule.staticNat;
            return this;
        }

        @Override
        public VspAclRule build() {
            // Each call makes a new rule from the builder's current values, so one builder can
            // produce several rules with changes made between calls.
            return new VspAclRule(this);
        }
    }
}
