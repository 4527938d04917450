/*
 * Supplies application-wide string settings. Built-in defaults are set up first, then an optional
 * properties file in the user directory's init folder is layered on top. Lookups fall back to the
 * defaults for any key the file lacks. All loading happens once, in the constructor, and there is
 * no reload or save. A missing or unreadable file is reported on standard output rather than
 * thrown, and the defaults stay in effect.
 */
package lordano.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.SystemUtils;

import lordano.utils.Constants;

public class ApplicationConfig {
	public static final String APPLICATION_NAME = "Name";
	public static final String SPLASH_NAME = "Splash";
	public static final String WEB_UPDATE = "web";
	public static final String LOG_CONFIG = "log";
	public static final String LICENSE = "license";
	public static final String COMPANY = "Company";
	public static final String DESCRIPTION = "Name_Description";
	public static final String FRAME_ICON = "frame_icon";
	public static final String ONLINE_MENU = "online_menu";
	public static final String HELP_ITEM = "help_item";
	public static final String ONLINE_USER_GUIDE = "user_guide";
	public static final String ONLINE_TUTORIALS = "tutorials";
	public static final String ONLINE_DOWNLOADS = "downloads";
	public static final String ONLINE_PURCHASE = "purchase";
	public static final String LICENSE_TAB = "registration_tab";
	/**
	 * Absolute location of the overrides file, built from the user directory and read once by
	 * loadSettings.
	 */
	private static final String CONFIG_PATH = Constants.USER_DIR + File.separator + "init" + File.separator + "TFC.properties";
	public static final String INIT_DIR = Constants.USER_DIR + File.separator + "init" + File.separator;
	/**
	 * Key whose default is chosen per operating system in the constructor.
	 */
	public static final String UPDATE_INSTALLER = "up_installer_location";

	/**
	 * Holds values loaded from the file; any key absent here is answered from the defaults table
	 * given to its constructor, so getProperty never merges by hand.
	 */
	private final Properties settings;

	public ApplicationConfig() {
		super();
		Properties defaults = new Properties();
		defaults.setProperty(APPLICATION_NAME, "TFCompanion");
		defaults.setProperty(DESCRIPTION, "Thin-film Measurement & Data analysis (C)2001-2024 Acme Optics, Inc.");
		defaults.setProperty(SPLASH_NAME, "splash.jpg");
		defaults.setProperty(WEB_UPDATE, "https://www.vendor.example/html/download/update/update.zip");
		defaults.setProperty(LOG_CONFIG, "log_config.properties");
		defaults.setProperty(LICENSE, "TFLicense.htm");
		String inst_name = "http://www.vendor.example/html/download/Installers/InstData/";
		// The updater default appends a per-OS path to one base location, checking Windows, then
		// Linux, then macOS; any other OS gets the platform-neutral jar.
		if (SystemUtils.IS_OS_WINDOWS)
			inst_name += "Windows/updater/TFCUpdater.exe";
		else if (SystemUtils.IS_OS_LINUX)
			inst_name += "Linux/updater/TFCUpdater.bin";
		else if (SystemUtils.IS_OS_MAC_OSX)
			inst_name += "MacOSX/updater/TFCUpdater.zip";
		else
			inst_name += "Java/updater/TFCUpdater.jar";
		defaults.setProperty(UPDATE_INSTALLER, inst_name);
		defaults.setProperty(COMPANY, "Acme Optics,Inc.");
		defaults.setProperty(FRAME_ICON, "lordano_ico_frame.gif");
		defaults.setProperty(HELP_ITEM, "true");
		defaults.setProperty(ONLINE_MENU, "true");
		defaults.setProperty(ONLINE_USER_GUIDE, "https://www.vendor.example/html/download/docs/MProbeOperationsManual2019.pdf");
		defaults.setProperty(ONLINE_TUTORIALS, "https://www.youtube.com/c/ExampleVendorChannel");
		defaults.setProperty(ONLINE_DOWNLOADS, "https://www.vendor.example/wp2/software-downloads/");
		defaults.setProperty(ONLINE_PURCHASE, "https://www.vendor.example/html/purchase");
		defaults.setProperty(LICENSE_TAB, "true");

		// Defaults are wrapped, not copied, so a file entry for a key shadows its default;
		// loadSettings must run after this assignment because it writes into settings.
		settings = new Properties(defaults);
		loadSettings();
	}

	/**
	 * Returns false only when reading throws IOException; a missing file still returns true and
	 * leaves just the defaults active.
	 */
	private boolean loadSettings() {
		boolean success = true;
		File file = new File(CONFIG_PATH);
		try {
			if (file.exists()) {
				// Try-with-resources closes the stream even when load throws partway through.
				try (FileInputStream in = new FileInputStream(file)) {
					settings.load(in);
				}
				System.out.println("Properties are loaded");
			} else
				System.out.println("File is not found");
		} catch (IOException e) {
			success = false;
			System.out.println("Can NOT read Configuration file ");
		}
		return success;
	}

	/**
	 * Returns the file value, else the default, else null for a key in neither; for example,
	 * UPDATE_INSTALLER on Linux with no file gives the Linux updater default.
	 */
	public String getProperty(String propertyName) {
		return settings.getProperty(propertyName);
	}

	/**
	 * Manual check that prints three resolved settings.
	 */
	public static void main(String[] args)
	{
		ApplicationConfig cfg = new ApplicationConfig();
		System.out.println("Application= " + cfg.getProperty(APPLICATION_NAME));
		System.out.println("Splash= " + cfg.getProperty(SPLASH_NAME));
		System.out.println("Web= " + cfg.getProperty(WEB_UPDATE));
	}

}
