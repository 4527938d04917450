/*
 * Unchecked exception that keeps a source id, a fixed message and caller detail as separate
 * fields; the standard getMessage stays null, so read getMsg and getInfo instead.
 */
package lordano.utils.config;

public class ExcpConfigSystemException extends RuntimeException {
	private String id_;
	private String msg_;
	private String info_;

	public ExcpConfigSystemException(String id, String msg, String info) {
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
}
