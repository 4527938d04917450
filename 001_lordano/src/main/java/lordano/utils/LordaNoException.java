package lordano.utils;

/**
 * Checked application exception carrying an id, a message and details.
 */
public class LordaNoException extends Exception {
	private final String id_;
	private final String msg_;
	private final String info_;

	public LordaNoException(String id, String msg, String info) {
		super(msg);
		id_ = id;
		msg_ = msg;
		info_ = info;
	}

	public String getId() {
		return id_;
	}

	public String getMsg() {
		return msg_;
	}

	public String getInfo() {
		return info_;
	}

	/**
	 * The id, message and details on one line.
	 */
	public String getFlatMessageDesc() {
		return id_ + ": " + msg_ + " (" + info_ + ")";
	}
}
