/*
 * Unchecked config error for when no matching variable is found, with detail text from the caller.
 */
package lordano.utils.config;

public class ExcpConfigVariableNotFound extends ExcpConfigSystemException {
	public ExcpConfigVariableNotFound(String aInfo) {
		super("LordaNo_alpha", "No matching config variable(s) found", aInfo);
	}
}
