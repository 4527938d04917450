package lordano.utils.registry;

import java.io.Serializable;

import org.apache.log4j.Category;

import rainbow.HardwareKeyConnector;

import lordano.utils.Handler;

/**
 * Object containing values patched for registration key.
 *
 */
public class LKeyPatch implements Serializable {
    /**
     * Filled from the constructor array; a null company or user means that field is left unchanged
     * on the key.
     */
    private boolean password = false;
    private String companyName = null;
    private String userName = null;
    private String id;
    public static final int ID_NAME = 0;
    public static final int PASS = 1;
    public static final int COMPANY = 2;
    public static final int USER = 3;
    private static Category log = Category.getInstance("lordano.utils.registry.LKeyPatch");
    private static final long serialVersionUID = -1061575022419090808L;

    /**
     * values must have at least four entries: 0 id, 1 password flag where only "1" requests a
     * password reset, 2 company, 3 user. For entries 2 and 3 the text "null" in any case is
     * treated as absent.
     */
    public LKeyPatch(String[] values) {
        id = values[0];
        if (values[1].equals("1")) {
            password = true;
        }
        companyName = values[2];
        if (companyName != null && companyName.equalsIgnoreCase("null"))
            companyName = null;
        userName = values[3];
        if (userName != null && userName.equalsIgnoreCase("null"))
            userName = null;
    }

    /**
     * Checks if attribute needs to be changed.
     *
     * @param attr
     * @return true if need to change
     */
    public boolean needChange(int attr) {
        // ID_NAME and unknown attributes return false.
        boolean result = false;
        switch (attr) {
            case PASS:
                result = password;
                break;
            case COMPANY:
                result = this.companyName != null;
                break;
            case USER:
                result = this.userName != null;
                break;
        }
        return result;
    }

    /**
     * Retrieves value for specific attribute.
     *
     * @param attr
     * @return the value, or null if the attribute has none
     */
    public String getValue(int attr) {
        // Only COMPANY and USER carry a value; any other attribute returns null.
        String result = null;
        switch (attr) {
            case COMPANY:
                result = this.companyName;
                break;
            case USER:
                result = this.userName;
                break;
        }
        return result;
    }

    /**
     * ID string is a public id of the licensing object.
     * Contains L-Key object ID and the password flag, hex encoded.
     *
     * @return id string
     */
    public String getIdString() {
        // Example: id "A1" with the password flag set gives "A1true" before hex encoding; a null
        // id contributes "null". Bytes use the platform default charset.
        StringBuffer buf = new StringBuffer();
        buf.append(this.id);
        buf.append(String.valueOf(this.password));
        return HardwareKeyConnector.bytesToHex(buf.toString().getBytes());

    }

    /**
     * Expects the same four arguments as the constructor and needs at least four. Arguments 2 and
     * 3 are nulled here as well as in the constructor.
     */
    public static void main(String args[]) {
        Handler.instance().configureLog();
        if (args[2].equalsIgnoreCase("null"))
            args[2] = null;
        if (args[3].equalsIgnoreCase("null"))
            args[3] = null;
        LKeyPatch patch = new LKeyPatch(args);
        log.info("ID String= " + patch.getIdString());
    }
}
