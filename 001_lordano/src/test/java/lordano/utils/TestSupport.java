package lordano.utils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

import lordano.ui.dialog.MenuCreator;
import lordano.utils.config.ApplicationConfig;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.registry.HdwKeyManager;
import lordano.utils.registry.RegistryManager;

/**
 * Test support: fresh singletons, init/ files swapped for a test and put back, captured log
 * lines, and a closer of the dialogs that the code under test opens.
 */
public final class TestSupport {
	private static final Class[] SINGLETONS = {Handler.class, TFPropMgr.class, ConfigurationManager.class,
			MenuCreator.class, RegistryManager.class, HdwKeyManager.class};
	/** Original content of each swapped init/ file, null where there was none. */
	private static final Map<File, byte[]> saved = new HashMap<File, byte[]>();

	private TestSupport() {
	}

	/** Forgets every singleton, so the next call builds a fresh one. */
	public static void resetSingletons() throws IllegalAccessException {
		for (Class c : SINGLETONS)
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	/** Writes init/name with that text (removes it for null text) until restoreInitFiles. */
	public static void setInitFile(String name, String text) throws IOException {
		File file = new File(ApplicationConfig.INIT_DIR + name);
		if (!saved.containsKey(file))
			saved.put(file, file.exists() ? Files.readAllBytes(file.toPath()) : null);
		if (text == null)
			Files.deleteIfExists(file.toPath());
		else
			Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	public static void restoreInitFiles() throws IOException {
		for (Map.Entry<File, byte[]> e : saved.entrySet())
			if (e.getValue() == null)
				Files.deleteIfExists(e.getKey().toPath());
			else
				Files.write(e.getKey().toPath(), e.getValue());
		saved.clear();
	}

	/** Keeps "LEVEL message" of what that category and its children log at threshold or above. */
	public static List<String> captureLog(String category, Priority threshold) {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getLevel() + " " + event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		appender.setThreshold(threshold);
		Category.getInstance(category).removeAppender("capture");
		appender.setName("capture");
		Category.getInstance(category).addAppender(appender);
		return lines;
	}

	/**
	 * Closes each dialog as it opens and keeps its text: "title: lines" of a message, "title in
	 * folder" of a file chooser, which picks the given file, or is cancelled for null.
	 */
	public static class DialogCloser implements AWTEventListener {
		public final List<String> texts = new CopyOnWriteArrayList<String>();
		private final File choice;

		public DialogCloser(File choice) {
			this.choice = choice;
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK);
		}

		public void stop() {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		}

		public void eventDispatched(AWTEvent event) {
			if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
				final JDialog dialog = (JDialog) event.getSource();
				// Closed a moment later, once the caller's modal loop runs (a dialog hidden before
				// that loop starts leaves it waiting), then disposed again for a loop started late.
				new Timer(200, new ActionListener() {
					private boolean closed;

					public void actionPerformed(ActionEvent e) {
						if (!closed)
							close(dialog);
						else {
							dialog.dispose();
							((Timer) e.getSource()).stop();
						}
						closed = true;
					}
				}).start();
			}
		}

		private void close(JDialog dialog) {
			JOptionPane pane = (JOptionPane) find(dialog, JOptionPane.class);
			JFileChooser chooser = (JFileChooser) find(dialog, JFileChooser.class);
			if (pane != null) {
				Object msg = pane.getMessage();
				texts.add(dialog.getTitle() + ": " + (msg instanceof Object[] ? StringUtils.join((Object[]) msg, " ") : msg));
				pane.setValue(JOptionPane.CLOSED_OPTION);
			} else if (chooser != null) {
				texts.add(dialog.getTitle() + " in " + chooser.getCurrentDirectory());
				if (choice != null) {
					chooser.setSelectedFile(choice);
					chooser.approveSelection();
				} else
					chooser.cancelSelection();
			} else {
				texts.add(dialog.getTitle());
				dialog.dispose();
			}
		}

		private static Component find(Container parent, Class type) {
			for (Component c : parent.getComponents()) {
				if (type.isInstance(c))
					return c;
				Component found = (c instanceof Container) ? find((Container) c, type) : null;
				if (found != null)
					return found;
			}
			return null;
		}
	}
}
