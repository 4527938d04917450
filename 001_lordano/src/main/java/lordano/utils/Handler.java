package lordano.utils;

import java.awt.Color;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import lordano.utils.config.ApplicationConfig;
import lordano.utils.registry.RegistryManager;

/**
 * Process-wide access to the application settings, logging, messages, images, menu elements,
 * file choice and the registration state.
 */
public class Handler {
	private static Category log = Category.getInstance(Handler.class);
	private static Handler zInstance;
	private ApplicationConfig zAppConfig = null;

	private Handler() {
	}

	public static synchronized Handler instance() {
		if (zInstance == null)
			zInstance = new Handler();
		return zInstance;
	}

	/**
	 * Configures log4j from the file named by the "log" setting in init/, or logs to the console
	 * when that file is missing.
	 */
	public void configureLog() {
		File file = new File(ApplicationConfig.INIT_DIR + getApplicationConfig().getProperty(ApplicationConfig.LOG_CONFIG));
		if (file.exists())
			PropertyConfigurator.configure(file.getPath());
		else
			BasicConfigurator.configure();
	}

	/**
	 * The application settings, read once.
	 */
	public synchronized ApplicationConfig getApplicationConfig() {
		if (zAppConfig == null)
			zAppConfig = new ApplicationConfig();
		return zAppConfig;
	}

	/**
	 * Shows the lines in a message dialog; type "warning" or "error", anything else gives an
	 * information message.
	 */
	public void popMessage(String[] lines, String title, String type) {
		int msgType = JOptionPane.INFORMATION_MESSAGE;
		if ("warning".equals(type))
			msgType = JOptionPane.WARNING_MESSAGE;
		else if ("error".equals(type))
			msgType = JOptionPane.ERROR_MESSAGE;
		JOptionPane.showMessageDialog(UtilsLeo.getFrame(), lines, title, msgType);
	}

	/**
	 * The image of that name from images/ on the classpath, or null when there is none.
	 */
	public ImageIcon getImage(String name) {
		URL url = Handler.class.getResource("/images/" + name);
		if (url == null) {
			log.warn("Image not found: " + name);
			return null;
		}
		return new ImageIcon(url);
	}

	public Color getButtonBackground() {
		return UIManager.getColor("Button.background");
	}

	public JMenu createMenuElement(String label, int mnemonic) {
		JMenu menu = new JMenu(label);
		menu.setMnemonic(mnemonic);
		return menu;
	}

	/**
	 * A menu item with a tooltip, and an accelerator only where key is not -1.
	 */
	public JMenuItem createMenuItem(String label, int key, int modifier, String toolTip) {
		JMenuItem item = new JMenuItem(label);
		if (key != -1)
			item.setAccelerator(KeyStroke.getKeyStroke(key, modifier));
		item.setToolTipText(toolTip);
		return item;
	}

	/**
	 * Lets the user choose a file with that extension, starting in the folder of name (the init
	 * folder when name is null). On cancel it gives a File for name, or for the init folder when
	 * name is null, so it never gives null.
	 */
	public File getFile(String name, String title, String extension) {
		File initDir = new File(Constants.USER_DIR + File.separator + "init");
		File current = (name != null) ? new File(name) : initDir;
		JFileChooser chooser = new JFileChooser(name != null ? current.getAbsoluteFile().getParentFile() : initDir);
		chooser.setDialogTitle(title);
		chooser.setFileFilter(new FileNameExtensionFilter(extension + " files", extension));
		if (chooser.showOpenDialog(UtilsLeo.getFrame()) == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile();
		return current;
	}

	/**
	 * True only while RegistryManager holds a registration read from a hardware key.
	 */
	public boolean isRegisted() {
		return RegistryManager.instance().getRegistration() != null;
	}
}
