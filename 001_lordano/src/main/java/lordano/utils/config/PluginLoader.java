package lordano.utils.config;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the plugin descriptor init/plugins.xml.
 */
public class PluginLoader {
	private static final String PLUGINS_FILE = ApplicationConfig.INIT_DIR + "plugins.xml";

	private PluginLoader() {
	}

	/**
	 * The plugin descriptor, or null when there is none. A malformed one throws.
	 */
	public static Document loadPluginsConfiguration() throws JDOMException, IOException {
		File file = new File(PLUGINS_FILE);
		if (!file.isFile())
			return null;
		return new SAXBuilder().build(file);
	}
}
