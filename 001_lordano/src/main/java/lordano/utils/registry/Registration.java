/*
 * A plain holder of the licence fields read from a hardware key; RegistryManager keeps the one
 * read at start-up, and ConfigurationManager reads its level to set the licensed feature level.
 */
package lordano.utils.registry;

/**
 * Licence registration as held on a hardware key: version, feature level, user and company,
 * password settings and the evaluation flag.
 */
public class Registration {
    private int version;
    /**
     * ConfigurationManager.getFeatureLevel returns this, and also 0 when there is no registration
     * at all, so a level-0 registration and none look alike there.
     */
    private int level;
    private String userName;
    private String companyName;
    /**
     * The setters don't tie this to password or hint, so either can be set while this is false.
     */
    private boolean passwordEnabled;
    private String password;
    private String hint;
    private boolean evaluation;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The licensed feature level.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public void setPasswordEnabled(boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }
}
