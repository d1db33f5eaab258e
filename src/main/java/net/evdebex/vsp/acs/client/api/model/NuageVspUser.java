package net.evdebex.vsp.acs.client.api.model;

/**
 * A VSD user of an enterprise: the CMS user, with its password, or a proxy user.
 */
public class NuageVspUser extends VspObject {
    private final String enterpriseName;
    private final String userName;
    private final String password;

    public NuageVspUser(final String enterpriseName, final String userName) {
        this(enterpriseName, userName, null);
    }

    public NuageVspUser(final String enterpriseName, final String userName, final String password) {
        this.enterpriseName = enterpriseName;
        this.userName = userName;
        this.password = password;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
