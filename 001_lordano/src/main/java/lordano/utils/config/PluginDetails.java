package lordano.utils.config;

import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * One plugin of the plugin descriptor: its name, the top menu and menu item that start it, its
 * action command and the command line it runs from the working folder.
 */
public class PluginDetails {
	private static final String NAME = "name";
	private static final String TOP_MENU = "top_menu";
	private static final String MENU_LABEL = "menu_label";
	private static final String ACTION_COMMAND = "action_command";
	private static final String COMMAND = "command";

	private static Category log = Category.getInstance(PluginDetails.class);

	private String zName;
	private String zTopMenu;
	private JMenuItem zMenuItem;
	private String zActionCommand;
	private String zCommand;

	private PluginDetails() {
	}

	/**
	 * Reads a &lt;plugin&gt; element. A menu item is made only when the element has a menu label;
	 * it carries the action command and reports to the listener where one is given.
	 */
	public static PluginDetails parsePlugin(Element element, ActionListener listener) {
		PluginDetails details = new PluginDetails();
		details.zName = element.getChildTextTrim(NAME);
		details.zTopMenu = element.getChildTextTrim(TOP_MENU);
		details.zActionCommand = element.getChildTextTrim(ACTION_COMMAND);
		details.zCommand = element.getChildTextTrim(COMMAND);
		String label = element.getChildTextTrim(MENU_LABEL);
		if (StringUtils.isNotBlank(label)) {
			details.zMenuItem = Handler.instance().createMenuItem(label, -1, -1, null);
			details.zMenuItem.setActionCommand(details.zActionCommand);
			if (listener != null)
				details.zMenuItem.addActionListener(listener);
		}
		return details;
	}

	public String getName() {
		return zName;
	}

	public String getTopMenu() {
		return zTopMenu;
	}

	/**
	 * The plugin's menu item, or null when it has no menu label.
	 */
	public JMenuItem getMenuItem() {
		return zMenuItem;
	}

	public String getActionCommand() {
		return zActionCommand;
	}

	/**
	 * Starts the plugin's command line from the working folder.
	 *
	 * @return true once it started, false (logged) when it can't
	 */
	public boolean execute() {
		try {
			new ProcessBuilder(StringUtils.split(zCommand)).directory(new File(Constants.USER_DIR)).inheritIO().start();
			return true;
		} catch (Exception e) {
			log.error("Plugin " + zName + " could not start: " + zCommand, e);
			return false;
		}
	}
}
