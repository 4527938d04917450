/*
 * Signals failure to save or load a config file, with detail text from the caller.
 */
package lordano.utils.config;

import lordano.utils.LordaNoException;

public class ExcpConfigIOError extends LordaNoException {
	public ExcpConfigIOError(String aInfo) {
		super("LordaNo", "Could not save or load config file", aInfo);
	}

}
