package lordano.utils.config;

import org.apache.log4j.Category;

import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/**
 * The operation type of the loaded user profile and the licensed feature level. Operation type 0
 * is unrestricted; any other type leaves out the restricted menu items.
 */
public class ConfigurationManager {
	/** Operation type before a profile is loaded, or when loading one fails. */
	private static final int RESTRICTED_OPERATION_TYPE = 1;
	private static final String CONFIG_FILE = ApplicationConfig.INIT_DIR + "LordaNo_config.xml";

	private static ConfigurationManager zInstance;
	private final Category log = Category.getInstance(ConfigurationManager.class);
	private int zOperationType = RESTRICTED_OPERATION_TYPE;

	private ConfigurationManager() {
	}

	public static synchronized ConfigurationManager instance() {
		if (zInstance == null)
			zInstance = new ConfigurationManager();
		return zInstance;
	}

	/**
	 * Takes the user's operation type from the configuration file. A user with no profile there
	 * gets the restricted type.
	 */
	public void loadUserProfile(String userName) {
		try {
			zOperationType = TFPropMgr.instance().getConfig(CONFIG_FILE).getOperationType(userName);
		} catch (ExcpConfigVariableNotFound e) {
			log.warn("No user profile: " + e.getInfo());
			zOperationType = RESTRICTED_OPERATION_TYPE;
		}
	}

	public int getOperationType() {
		return zOperationType;
	}

	/**
	 * The level of the licence registration, 0 while unregistered.
	 */
	public int getFeatureLevel() {
		Registration reg = RegistryManager.instance().getRegistration();
		return (reg == null) ? 0 : reg.getLevel();
	}
}
