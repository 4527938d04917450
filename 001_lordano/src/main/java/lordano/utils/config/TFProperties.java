package lordano.utils.config;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The XML configuration document of init/LordaNo_config.xml. Each user profile is an element
 * &lt;user_profile name="..."&gt; under the root, holding an &lt;operation_type&gt; element.
 * Nothing loaded reads as an empty configuration.
 */
public class TFProperties {
	private static final String ROOT = "LordaNo_config";
	private static final String USER_PROFILE = "user_profile";
	private static final String NAME = "name";
	private static final String OPERATION_TYPE = "operation_type";

	private Document zDoc = null;

	/**
	 * A missing file throws the unchecked ExcpConfigFileNotFound; an unreadable or malformed one
	 * throws ExcpConfigIOError.
	 */
	public void loadProperties(String fileName) throws ExcpConfigIOError {
		if (fileName == null || !new File(fileName).isFile())
			throw new ExcpConfigFileNotFound(fileName);
		try {
			zDoc = new SAXBuilder().build(new File(fileName));
		} catch (JDOMException e) {
			throw new ExcpConfigIOError(fileName + ": " + e.getMessage());
		} catch (IOException e) {
			throw new ExcpConfigIOError(fileName + ": " + e.getMessage());
		}
	}

	/**
	 * Reads the file again.
	 */
	public void refreshProp(String fileName) throws ExcpConfigIOError {
		loadProperties(fileName);
	}

	/**
	 * Leaves an empty configuration in memory.
	 */
	public void createEmptyDoc() {
		zDoc = new Document(new Element(ROOT));
	}

	/**
	 * The operation type of a user's profile. A user with no profile, or a profile without a whole
	 * number as its operation type, throws ExcpConfigVariableNotFound.
	 */
	public int getOperationType(String userName) {
		if (zDoc != null) {
			for (Iterator iter = zDoc.getRootElement().getChildren(USER_PROFILE).iterator(); iter.hasNext();) {
				Element profile = (Element) iter.next();
				if (userName != null && userName.equals(profile.getAttributeValue(NAME))) {
					try {
						return Integer.parseInt(profile.getChildTextTrim(OPERATION_TYPE));
					} catch (NumberFormatException e) {
						throw new ExcpConfigVariableNotFound(USER_PROFILE + " " + userName + ": " + OPERATION_TYPE);
					}
				}
			}
		}
		throw new ExcpConfigVariableNotFound(USER_PROFILE + " " + userName);
	}
}
