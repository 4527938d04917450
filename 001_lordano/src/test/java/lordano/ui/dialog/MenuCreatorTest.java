/*
 * Checks the menus MenuCreator builds from the init/ files, the loaded user profile and the
 * licence level. Each test swaps init/ files through TestSupport or loads a profile from a
 * temporary file, then reads the menus back by index and label. Every test starts and ends with
 * files restored and singletons forgotten, so no state reaches the next test. The licence cases
 * rely on no hardware key being attached, which leaves feature level 0.
 */
package lordano.ui.dialog;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.utils.TestSupport;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * The application menus per profile, licence level and settings, and the plugins of the
 * descriptor.
 */
public class MenuCreatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs before and after each test; files go back first so that singletons rebuilt later read
	 * the restored files, not a test's.
	 */
	@Before
	@After
	public void reset() throws Exception {
		TestSupport.restoreInitFiles();
		TestSupport.resetSingletons();
	}

	/**
	 * Menu titles in order as one list string, such as [File, Help], so a whole menu bar compares
	 * in one assertion.
	 */
	private static String names(JMenu[] menus) {
		List<String> names = new ArrayList<String>();
		for (JMenu menu : menus)
			names.add(menu.getText());
		return names.toString();
	}

	/** Item labels, or with enabled set, their enabled flags; separators left out. */
	private static String items(JMenu menu, boolean enabled) {
		List<Object> items = new ArrayList<Object>();
		// JMenu.getItem gives null for a separator, which is why null entries are skipped here and
		// in item.
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null)
				items.add(enabled ? menu.getItem(i).isEnabled() : menu.getItem(i).getText());
		return items.toString();
	}

	private static JMenuItem item(JMenu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && label.equals(menu.getItem(i).getText()))
				return menu.getItem(i);
		return null;
	}

	@Test
	public void mainBuildsAdministratorMenusWithoutError() {
		List<String> errors = TestSupport.captureLog("lordano", Level.ERROR);
		// The captured list must stay empty, so an error logged anywhere under the lordano
		// category fails the test.
		MenuCreator.main(new String[0]);
		assertEquals("[]", errors.toString());

		JMenu[] menus = MenuCreator.getInstance().getMenu(null);
		// These nine titles fix the indexes used below: 0 is File, 6 Configure, 8 Help.
		assertEquals("[File, Filmstack, Actions, Measure, Data, Tools, Configure, Online, Help]", names(menus));
		assertEquals("[Configure Software, Configure Hardware, Configure Launcher, Configure Data Server, "
				+ "User Administration, Configure Update, Connect Camera]", items(menus[6], false));
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK),
				item(menus[6], "Configure Hardware").getAccelerator());
		assertEquals("Configure update connection and frequency", item(menus[6], "Configure Update").getToolTipText());
		assertEquals("Connect camera", item(menus[6], "Connect Camera").getToolTipText());
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), item(menus[0], "Exit").getAccelerator());
		assertEquals("[About, Help, Memory Monitor, Check Update, Register, Registry Password, Activate Hdw Key, "
				+ "Update subscription, Upgrade version, Change theme, Load Plugin]", items(menus[8], false));
		// the Help item shows the online help
		JMenuItem help = item(menus[8], "Help");
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), help.getAccelerator());
		assertTrue(help.getActionListeners()[0].getClass().getName().startsWith("javax.help."));
	}

	@Test
	public void restrictedProfileLeavesOutItemsAndLaterItemsKeepAccelerators() throws Exception {
		File file = folder.newFile("config.xml");
		Files.write(file.toPath(), ("<LordaNo_config><user_profile name=\"Operator\"><operation_type>2"
				+ "</operation_type></user_profile></LordaNo_config>").getBytes("UTF-8"));
		TFProperties props = new TFProperties();
		props.loadProperties(file.getPath());
		TFPropMgr.instance().resetConfig(props);
		// Operation type 2 is non-zero, so ConfigurationManager reports a restricted profile and
		// the restricted items are left out.
		ConfigurationManager.instance().loadUserProfile("Operator");

		JMenu[] menus = MenuCreator.getInstance().getMenu(null);
		assertEquals("[Review Recipes, Review Calibration (Reflectance), Review Calibration (Transmittance)]",
				items(menus[3], false));
		assertEquals("[Review/Compare Data]", items(menus[4], false));
		assertEquals("[Configure Software, Configure Launcher, Configure Data Server, User Administration, "
				+ "Configure Update]", items(menus[6], false));
		// Configure Launcher has no accelerator, while User Administration, after the left-out
		// Configure Hardware, still has Ctrl+U.
		assertNull(item(menus[6], "Configure Launcher").getAccelerator());
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK),
				item(menus[6], "User Administration").getAccelerator());
	}

	@Test
	public void unregisteredGreysItemsAboveLevel0AndRegistrationItems() {
		// Whatever type this profile gives, with no key attached the feature level stays 0.
		ConfigurationManager.instance().loadUserProfile("Administrator");
		JMenu[] menus = MenuCreator.getInstance().getMenu(null);
		// Actions levels 1, 0, 2, 2, 3, 2
		assertEquals("[false, true, false, false, false, false]", items(menus[2], true));
		// Register stays; password, key activation, subscription and upgrade are disabled
		assertEquals("[true, true, true, true, true, false, false, false, false, true, true]", items(menus[8], true));
	}

	@Test
	public void onlineMenuHiddenKeepsHelpLast() throws Exception {
		TestSupport.setInitFile("TFC.properties", "online_menu=false\n");
		// replace changes only the top_menu text, since neither plugin name contains Tools; the
		// Online plugin then targets a menu that isn't built.
		TestSupport.setInitFile("plugins.xml", "<TFC_plugin_descriptor>"
				+ plugin("Help Tool", "helpTool", "echo", 0, false).replace("Tools", "Help")
				+ plugin("Online Tool", "onlineTool", "echo", 0, false).replace("Tools", "Online")
				+ "</TFC_plugin_descriptor>");
		List<String> errors = TestSupport.captureLog("lordano", Level.ERROR);
		MenuCreator creator = MenuCreator.getInstance();
		JMenu[] menus = creator.getMenu(null);
		assertEquals("[File, Filmstack, Actions, Measure, Data, Tools, Configure, Help]", names(menus));
		assertEquals("About", menus[7].getItem(0).getText());
		// a Help plugin goes into Help; an Online plugin is stored without an item
		assertEquals("Help Tool", menus[7].getItem(menus[7].getItemCount() - 1).getText());
		assertNull(item(menus[7], "Online Tool"));
		// Both plugins are stored though only one got an item, and a missing top menu logs no
		// error.
		assertEquals(2, creator.getPlugins().size());
		assertEquals("[]", errors.toString());
	}

	/**
	 * Builds one plugin element with top menu Tools; feature_level and integrated are not read by
	 * PluginDetails.
	 */
	private static String plugin(String name, String command, String line, int level, boolean integrated) {
		return "<plugin><name>" + name + "</name><top_menu>Tools</top_menu><menu_label>" + name
				+ "</menu_label><action_command>" + command + "</action_command><command>" + line
				+ "</command><feature_level>" + level + "</feature_level><integrated>" + integrated
				+ "</integrated></plugin>";
	}

	@Test
	public void pluginsCheckedAddedAndExecuted() throws Exception {
		// The running JVM's own java binary is a command that exists wherever the test runs, and
		// -version ends at once.
		String java = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
		TestSupport.setInitFile("plugins.xml", "<TFC_plugin_descriptor>"
				+ plugin("Probe Tool", "probe", java + " -version", 0, false)
				+ plugin("Probe Broken", "broken", "no-such-program-here", 0, false)
				+ plugin("Level Tool", "level", java + " -version", 1, false)
				+ plugin("Integrated Tool", "integrated", java + " -version", 0, true)
				+ "</TFC_plugin_descriptor>");
		List<String> warnings = TestSupport.captureLog(MenuCreator.class.getName(), Level.WARN);
		// no profile loaded: a restricted operation type; unregistered: feature level 0
		MenuCreator creator = MenuCreator.getInstance();
		JMenu[] menus = creator.getMenu(null);

		// Only the two level-0, non-integrated plugins follow the built-in Tools items; Level Tool
		// needs level 1 and Integrated Tool gets no item.
		assertEquals("[Library Manager, Material Editor, History, PSE Wizard, PSE Batch, Probe Tool, Probe Broken]",
				items(menus[5], false));
		assertEquals(2, creator.getPlugins().size());
		assertTrue(warnings.toString(), warnings.get(0).contains("license need to be upgraded"));

		// Plugins are found by action command: the name Probe Tool finds nothing, the missing
		// program fails to start, and Level Tool was never added.
		assertTrue(creator.executePlugin("probe"));
		assertFalse(creator.executePlugin("broken"));
		assertFalse(creator.executePlugin("Probe Tool"));
		assertFalse(creator.executePlugin("level"));

		// With false the whole name must match; with true part of a name is enough, yet the
		// integrated plugin is still not found.
		assertTrue(creator.hasPlugin("Probe Tool", false));
		assertFalse(creator.hasPlugin("Probe", false));
		assertTrue(creator.hasPlugin("Probe", true));
		assertFalse(creator.hasPlugin("Integrated", true));
	}
}
