/*
 * Exercises the singleton configuration manager against XML files written into a JUnit temporary
 * folder. getConfig parses a file once and then returns the same TFProperties for any path until
 * getReloadConfig or kill is called. Load failures show up as dialogs, which DialogCloser records
 * and answers with a preset file choice, or with a cancel when that choice is null. The result is
 * either the chosen file or an empty configuration. Singletons are reset around each test so that
 * cached state never carries from one test to the next.
 */
package lordano.utils.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.help.HelpBroker;
import javax.help.HelpSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.utils.TestSupport;
import lordano.utils.TestSupport.DialogCloser;

/**
 * The configuration file manager: loading, reloading, the warnings, the recovery through a file
 * chooser and the empty fallback; and the online help broker.
 */
public class TFPropMgrTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DialogCloser dialogs;

	/**
	 * Runs both before and after each test, and also stops any dialog closer the previous test
	 * left running.
	 */
	@Before
	@After
	public void reset() throws Exception {
		TestSupport.resetSingletons();
		if (dialogs != null)
			dialogs.stop();
	}

	/**
	 * Writes the text as UTF-8 into the temporary folder and returns the path that getConfig
	 * takes.
	 */
	private String config(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * One user profile named Operator with the given operation_type, so getOperationType shows
	 * which file was loaded.
	 */
	private static String operator(int type) {
		return "<LordaNo_config><user_profile name=\"Operator\"><operation_type>" + type
				+ "</operation_type></user_profile></LordaNo_config>";
	}

	/**
	 * An empty configuration has no Operator profile, so the lookup must throw; any returned value
	 * fails the test.
	 */
	private static void assertEmpty(TFProperties props) {
		try {
			props.getOperationType("Operator");
			fail("configuration not empty");
		} catch (ExcpConfigVariableNotFound e) {
		}
	}

	@Test
	public void getConfigLoadsOnceUntilReloadOrKill() throws Exception {
		String first = config("first.xml", operator(2));
		String second = config("second.xml", operator(5));
		TFPropMgr mgr = TFPropMgr.instance();
		TFProperties props = mgr.getConfig(first);
		assertEquals(2, props.getOperationType("Operator"));
		// The second path is ignored, and the cached configuration from the first load comes back
		// as the same object.
		assertSame(props, mgr.getConfig(second));

		assertEquals(5, mgr.getReloadConfig(second).getOperationType("Operator"));
		// After the reload, getConfig returns the reloaded contents (5) even when it is asked for
		// the first file.
		assertEquals(5, mgr.getConfig(first).getOperationType("Operator"));

		// kill drops the singleton, so the next instance() is a new manager that loads first.xml
		// again and sees 2.
		mgr.kill();
		assertNotSame(mgr, TFPropMgr.instance());
		assertEquals(2, TFPropMgr.instance().getConfig(first).getOperationType("Operator"));
	}

	@Test
	public void malformedFileWarnsThenGivesEmptyConfiguration() throws Exception {
		String bad = config("bad.xml", "<LordaNo_config><user_profile");
		// A malformed file gives exactly one error dialog and no chooser, and the result is empty.
		dialogs = new DialogCloser(null);
		TFProperties props = TFPropMgr.instance().getConfig(bad);
		assertEquals(1, dialogs.texts.size());
		assertTrue(dialogs.texts.get(0), dialogs.texts.get(0).startsWith(
				"Configuration File Error: Error Reading Configuration File " + bad));
		assertEmpty(props);
	}

	@Test
	public void missingFileRecoversThroughFileChooser() throws Exception {
		String good = config("good.xml", operator(2));
		String missing = new File(folder.getRoot(), "missing.xml").getPath();
		String notFound = "Configuration File Warning: Configuration File " + missing + " is not found";
		String chooser = "Initialization File Load in " + folder.getRoot();

		// The closer answers the chooser with good.xml, so the missing path is replaced: a
		// not-found warning comes first, then the chooser titled with the folder, and the Operator
		// value comes from good.xml.
		dialogs = new DialogCloser(new File(good));
		assertEquals(2, TFPropMgr.instance().getConfig(missing).getOperationType("Operator"));
		assertEquals(2, dialogs.texts.size());
		assertTrue(dialogs.texts.get(0), dialogs.texts.get(0).startsWith(notFound));
		assertEquals(chooser, dialogs.texts.get(1));
		dialogs.stop();

		// a cancelled choice leaves the missing file, which can't be read: warned, then the
		// defaults of an empty configuration
		dialogs = new DialogCloser(null);
		TFProperties props = TFPropMgr.instance().getReloadConfig(missing);
		// Four dialogs appear in order: the not-found warning, the chooser, then two read warnings
		// whose texts differ only in letter case.
		assertEquals(4, dialogs.texts.size());
		assertEquals(chooser, dialogs.texts.get(1));
		assertTrue(dialogs.texts.get(2), dialogs.texts.get(2).startsWith(
				"Configuration File Warning: Error reading Configuration file " + missing));
		assertTrue(dialogs.texts.get(3), dialogs.texts.get(3).startsWith(
				"Configuration File Warning: Error Reading Configuration File " + missing));
		assertEmpty(props);
	}

	@Test
	public void helpBrokerOpensShippedHelpset() {
		// The help set must resolve the Introduction_help id, and a second call returns the very
		// same broker object.
		HelpBroker broker = TFPropMgr.instance().getHelpBroker();
		HelpSet set = broker.getHelpSet();
		assertTrue(set.getCombinedMap().isValidID("Introduction_help", set));
		assertSame(broker, TFPropMgr.instance().getHelpBroker());
	}
}
