/*
 * Checks that settings read from the TFC.properties init file override the built-in defaults, both
 * in the dump printed by main and through getProperty on a new instance. Each test installs its
 * own init file through TestSupport, and restore puts the original files back after every test so
 * that later tests see the shipped settings.
 */
package lordano.utils.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import lordano.utils.TestSupport;

/**
 * The application settings: init/TFC.properties over the built-in defaults.
 */
public class ApplicationConfigTest {

	/**
	 * Runs after every test, passed or failed, so a swapped init file never reaches other tests.
	 */
	@After
	public void restore() throws Exception {
		TestSupport.restoreInitFiles();
	}

	@Test
	public void mainPrintsFileSettingsOverDefaults() throws Exception {
		TestSupport.setInitFile("TFC.properties", "Name=Probe Suite\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush sends main's output straight into the buffer, and the finally block restores
		// System.out even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			ApplicationConfig.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		// The file key Name is printed under the label Application, so the label and the file key
		// differ.
		assertTrue(printed, printed.contains("Application= Probe Suite"));
		// a key the file lacks keeps its default
		assertTrue(printed, printed.contains("Splash= splash.jpg"));
	}

	@Test
	public void missingFileKeepsDefaults() throws Exception {
		// With no init file every known key keeps its default, and an unknown key gives null
		// rather than an exception.
		TestSupport.setInitFile("TFC.properties", null);
		ApplicationConfig cfg = new ApplicationConfig();
		assertEquals("TFCompanion", cfg.getProperty(ApplicationConfig.APPLICATION_NAME));
		assertEquals("true", cfg.getProperty(ApplicationConfig.ONLINE_MENU));
		assertNull(cfg.getProperty("no_such_key"));
	}
}
