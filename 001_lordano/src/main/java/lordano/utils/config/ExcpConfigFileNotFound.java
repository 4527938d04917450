/*
 * Unchecked config error for a missing file, with detail text from the caller.
 */
package lordano.utils.config;

public class ExcpConfigFileNotFound extends ExcpConfigSystemException {
	public ExcpConfigFileNotFound(String aInfo) {
		super("LordaNo_alpha", "Config file not found", aInfo);
	}

}
