/*
 * Exception for a failed parse, with caller message and detail under a fixed id.
 */
package lordano.utils.parse;

import lordano.utils.LordaNoException;

public class FileParsingException extends LordaNoException {
	public FileParsingException(String aMsg, String aInfo) {
		super("LordaNo_prod", aMsg, aInfo);

	}

}
