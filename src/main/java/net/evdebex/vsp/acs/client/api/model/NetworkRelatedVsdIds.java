/*
 * An immutable record of the VSD ids found or created for one network. It is made only through its
 * Builder. Each getter wraps its field in an Optional, so an id that was never set reads as empty
 * rather than null. fromObject copies all five fields, so an existing record can be copied and
 * changed before build.
 */
package net.evdebex.vsp.acs.client.api.model;

import java.util.Optional;

/**
 * The VSD ids of a network's enterprise, domain, zone and subnet, as far as they are known, and
 * whether the network is managed in the VSD itself rather than by the cloud platform.
 */
public class NetworkRelatedVsdIds extends VspObject {
    private final String vsdEnterpriseId;
    private final String vsdDomainId;
    private final String vsdZoneId;
    private final String vsdSubnetId;
    private final boolean vsdManaged;

    /**
     * The fields are copied from the builder once; nothing changes them later.
     */
    private NetworkRelatedVsdIds(final Builder builder) {
        this.vsdEnterpriseId = builder.vsdEnterpriseId;
        this.vsdDomainId = builder.vsdDomainId;
        this.vsdZoneId = builder.vsdZoneId;
        this.vsdSubnetId = builder.vsdSubnetId;
        this.vsdManaged = builder.vsdManaged;
    }

    /**
     * Empty when the builder never got an enterprise id; the same holds for the domain, zone and
     * subnet getters.
     */
    public Optional<String> getVsdEnterpriseId() {
        return Optional.ofNullable(vsdEnterpriseId);
    }

    public Optional<String> getVsdDomainId() {
        return Optional.ofNullable(vsdDomainId);
    }

    public Optional<String> getVsdZoneId() {
        return Optional.ofNullable(vsdZoneId);
    }

    public Optional<String> getVsdSubnetId() {
        return Optional.ofNullable(vsdSubnetId);
    }

    public boolean isVsdManaged() {
        return vsdManaged;
    }

    public static class Builder extends VspBuilder<Builder, NetworkRelatedVsdIds> {
        private String vsdEnterpriseId;
        private String vsdDomainId;
        private String vsdZoneId;
        private String vsdSubnetId;
        private boolean vsdManaged;

        public Builder vsdEnterpriseId(final String vsdEnterpriseId) {
            this.vsdEnterpriseId = vsdEnterpriseId;
            return this;
        }

        public Builder vsdDomainId(final String vsdDomainId) {
            this.vsdDomainId = vsdDomainId;
            return this;
        }

        public Builder vsdZoneId(final String vsdZoneId) {
            this.vsdZoneId = vsdZoneId;
            return this;
        }

        public Builder vsdSubnetId(final String vsdSubnetId) {
            this.vsdSubnetId = vsdSubnetId;
            return this;
        }

        /**
         * Takes no argument and can only set the flag; it ends up false only when neither this nor
         * fromObject set it true.
         */
        public Builder vsdManaged() {
            this.vsdManaged = true;
            return this;
        }

        /**
         * Overwrites every field, including unset ones, so setters must come after this call to
         * take effect.
         */
        @Override
        public Builder fromObject(final NetworkRelatedVsdIds ids) {
            this.vsdEnterpriseId = ids.vsdEnterpriseId;
            this.vsdDomainId = ids.vsdDomainId;
            this.vsdZoneId = ids.vsdZoneId;
            this.vsdSubnetId = ids.vsdSubnetId;
            this.vsdManaged = ids.vsdManaged;
            return this;
        }

        @Override
        public NetworkRelatedVsdIds build() {
            return new NetworkRelatedVsdIds(this);
        }
    }
}
