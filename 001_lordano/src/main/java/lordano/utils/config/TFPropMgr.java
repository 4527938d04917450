/*
 * Keeps one shared TFProperties configuration and a lazily built JavaHelp broker for the
 * application. getConfig loads the configuration on first use and caches it, while getReloadConfig
 * always replaces it with a fresh one. On a load failure, both paths can call recoverConfigFile,
 * which may ask the user to browse for a file. If that also fails, they fall back to an empty
 * document after a warning dialog. kill drops the cached config and the singleton, so the next
 * instance() call starts fresh. Errors are logged through log4j and shown to the user in Swing
 * dialogs.
 */
package lordano.utils.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JOptionPane;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class TFPropMgr {
	/**
	 * Lazily created singleton, built by instance().
	 */
	private static TFPropMgr zInstance;
	/**
	 * Cached configuration; null means the next getConfig loads from disk.
	 */
	private TFProperties zProperties = null;
	/**
	 * Stays null until a help set loads, and stays null after a failure, so later calls try again.
	 */
	private HelpBroker zHelpBroker = null;

	private final Category log = Category.getInstance(TFPropMgr.class);

	/**
	 * Private so that instances come only from instance().
	 */
	private TFPropMgr() {
	}

	public static TFPropMgr instance() {
		// Locking on the class stops two threads that arrive together from each creating an
		// instance.
		synchronized (TFPropMgr.class) {
			if (zInstance == null) {
				zInstance = new TFPropMgr();
			}
		}
		return zInstance;
	}

	/**
	 * Clears both the cached config and the singleton; a caller still holding the old instance
	 * sees a null config there, so its next getConfig reads from disk again.
	 */
	public void kill() {
		zProperties = null;
		zInstance = null;
	}

	/**
	 * Replaces the cached config without touching disk; passing null makes the next getConfig load
	 * again.
	 */
	public void resetConfig(TFProperties aProp) {
		zProperties = aProp;
	}

	/**
	 * Loads only when nothing is cached, so fileName matters only on that first load; for example,
	 * getConfig(a) then getConfig(b) returns the config read from a. After any failure the same
	 * object, emptied by createEmptyDoc, is cached and returned.
	 */
	public TFProperties getConfig(String fileName) {
		if (zProperties == null) {
			zProperties = new TFProperties();
			try {
				zProperties.loadProperties(fileName);
			} catch (ExcpConfigIOError e) {
				log.error("problem loading properties", e);

				String[] errMessage = new String[5];
				errMessage[0] = "Error Reading Configuration File " + fileName;
				errMessage[1] = "Configuration file may be empty,corrupted or missing";
				errMessage[2] = "New configuration file will be created and ";
				errMessage[3] = "Default values will be used to initialize the program";
				errMessage[4] = "Please use Customization dialog to set configuration file";
				JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errMessage, "Configuration File Error",
						JOptionPane.WARNING_MESSAGE);
				zProperties.createEmptyDoc();
			} catch (Exception e) {
				log.warn("problem loading properties", e);

				// Other failures try recovery first, and an empty document is created only if
				// recovery also fails; on success, recoverConfigFile has already loaded into
				// zProperties.
				if (!recoverConfigFile(fileName)) {
					String[] errMessage = new String[4];

					errMessage[0] = "Error Reading Configuration File " + fileName;
					errMessage[1] = "Configuration file may be empty or corrupted";
					errMessage[2] = "Default values will be used to initialize the program";
					errMessage[3] = "Please use Customization dialog to set configuration file";
					JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errMessage, "Configuration File Warning",
							JOptionPane.WARNING_MESSAGE);
					zProperties.createEmptyDoc();
				}

			}
		}
		return zProperties;
	}

	/**
	 * Always discards the cache and reads through refreshProp, so each call rereads fileName;
	 * every failure follows the recovery path that getConfig uses for non-I/O errors.
	 */
	public TFProperties getReloadConfig(String fileName) {
		zProperties = new TFProperties();
		try {
			zProperties.refreshProp(fileName);
		} catch (Exception e) {
			log.warn("Problem reloading properties", e);

			if (!recoverConfigFile(fileName)) {
				String[] errMessage = new String[4];

				errMessage[0] = "Error Reading Configuration File " + fileName;
				errMessage[1] = "Configuration file may be empty or corrupted";
				errMessage[2] = "Default values will be used to initialize the program";
				errMessage[3] = "Please use Customization dialog to set configuration file";
				JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errMessage, "Configuration File Warning",
						JOptionPane.WARNING_MESSAGE);
				zProperties.createEmptyDoc();
			}

		}
		return zProperties;
	}

	// allow to choose different config file
	private boolean recoverConfigFile(String fname) {
		// Loads into the existing zProperties object; returns true only if a readable file was
		// found and loaded without an ExcpConfigIOError.
		boolean goodLoad = true;
		File configFile;
		if (fname != null) {
			configFile = new File(fname);
		} else {
			// A null name falls back to the init directory path itself rather than a file inside
			// it.
			configFile = new File(Constants.USER_DIR + File.separator + "init");
		}
		if (!configFile.exists()) {
			System.out.println("getting directory from the FileDialog");
			String[] errMessage = new String[3];
			errMessage[0] = "Configuration File " + fname + " is not found ";
			errMessage[1] = "Configuration file should be in the \\init subdirectory of the installation home";
			errMessage[2] = "Browse to select Configuration file LordaNo_config.xml";
			JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errMessage, "Configuration File Warning",
					JOptionPane.WARNING_MESSAGE);

			// The user's choice replaces configFile, and its readability is checked next.
			configFile=Handler.instance().getFile(fname,"Initialization File Load","xml");
   		}

		if (configFile.canRead()) {
			try {
				zProperties.loadProperties(configFile.getPath());
				System.out.println("properties are loaded");
			} catch (ExcpConfigIOError e) {
				goodLoad = false;
			}

		} else {
			String[] msg = new String[3];
			msg[0] = "Error reading Configuration file " + fname;
			msg[1] = "You don't have a permission to read this File or it may be corrupted";
			msg[2] = "Default values will be used to initialize the program";
			JOptionPane.showMessageDialog(UtilsLeo.getFrame(), msg, "Configuration File Warning",
					JOptionPane.WARNING_MESSAGE);
			goodLoad = false;
		}
		return goodLoad;
	}

	/**
	 * Built once, on the first successful call, from a help set inside doc/LordaNoHelp.jar under
	 * the user directory; returns null if the URL or the help set cannot be loaded.
	 */
	public HelpBroker getHelpBroker() {
		if (zHelpBroker == null) {
			try {
				String fn = Constants.USER_DIR + File.separator + "doc" + File.separator + "LordaNoHelp.jar!/help/LordaNo.hs";
				// jar: URL pointing at the helpset entry inside doc/LordaNoHelp.jar.
				URL helpSetURL = new URL("jar:file:///" + fn);
				HelpSet hs = new HelpSet(null, helpSetURL);
				zHelpBroker = hs.createHelpBroker();
			} catch (MalformedURLException | HelpSetException e) {
				log.error("Prolbem loading help", e);
			}
		}
		return zHelpBroker;
	}

}
