/*
 * Serializable holder for one activation code string; the fixed serialVersionUID keeps serialized
 * forms compatible across builds.
 */
package lordano.utils.registry;

import java.io.Serializable;

public class ActivationCode implements Serializable {
	private String m_code;
	private static final long serialVersionUID = 3188671495512304286L;

	public ActivationCode(String code) {
		m_code = code;
	}

	public String getCode() {
		return m_code;
	}
}
