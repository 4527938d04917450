package lordano.utils.registry;

/**
 * Holds the licence registration of this application. The registration is read once from an
 * attached hardware key; without a key there is none and the application stays unregistered.
 */
public class RegistryManager {
    private static RegistryManager instance;
    /**
     * Registration read from the hardware key, or null.
     */
    private Registration registration = null;

    private RegistryManager() {
        HdwKeyManager keyManager = HdwKeyManager.getInstance();
        if (keyManager.hasHardwareKey()) {
            registration = keyManager.readRegistration();
        }
    }

    public static synchronized RegistryManager instance() {
        if (instance == null) {
            instance = new RegistryManager();
        }
        return instance;
    }

    /**
     * @return true if a hardware key is attached
     */
    public boolean isHdwDongle() {
        return HdwKeyManager.getInstance().hasHardwareKey();
    }

    /**
     * @return the registration read from the hardware key, or null when unregistered
     */
    public Registration getRegistration() {
        return registration;
    }
}
