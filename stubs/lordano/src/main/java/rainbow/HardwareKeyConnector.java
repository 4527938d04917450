package rainbow;

import lordano.utils.LordaNoException;

/**
 * Stand-in for the connector of the Sentinel hardware-key driver (a device). No dongle driver
 * exists on this machine: the constructor always throws, so the slot members below, which exist
 * for the callers to compile, are never reached. bytesToHex does its real work.
 */
public class HardwareKeyConnector {
    private static final String NO_DRIVER = "No Sentinel hardware key driver is loaded";

    public HardwareKeyConnector() throws LordaNoException {
        throw new LordaNoException("HardwareKeyConnector", NO_DRIVER, "the driver library is not available");
    }

    public int[] readData(int slot) {
        throw new IllegalStateException(NO_DRIVER);
    }

    public int writeData(int slot, String value) {
        throw new IllegalStateException(NO_DRIVER);
    }

    public int initSpecificData(int slot) {
        throw new IllegalStateException(NO_DRIVER);
    }

    public String decodeIntArray(int[] data) {
        throw new IllegalStateException(NO_DRIVER);
    }

    /**
     * The bytes as hexadecimal text, two upper-case digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            buf.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
            buf.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        }
        return buf.toString();
    }
}
