/*
 * Exception for a failed file read, with caller message and detail under a fixed id.
 */
package lordano.utils.parse;

import lordano.utils.LordaNoException;

public class FileReadException extends LordaNoException {
	public FileReadException(String aMsg, String aInfo) {
		super("LordaNo", aMsg, aInfo);

	}

}
