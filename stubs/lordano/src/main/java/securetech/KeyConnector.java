package securetech;

import lordano.utils.LordaNoException;

/**
 * Stand-in for the connector of the Unikey hardware-key driver (a device). No dongle driver
 * exists on this machine: hasLibrary answers false and the constructor always throws, so the slot
 * members below, which exist for the callers to compile, are never reached.
 */
public class KeyConnector {
    private static final String NO_DRIVER = "No Unikey hardware key driver is loaded";

    public KeyConnector() throws LordaNoException {
        throw new LordaNoException("KeyConnector", NO_DRIVER, "the driver library is not available");
    }

    /**
     * @return false: no driver library is loaded
     */
    public static boolean hasLibrary() {
        return false;
    }

    public byte[] readData(int slot) {
        throw new IllegalStateException(NO_DRIVER);
    }

    public long writeData(int slot, String value) {
        throw new IllegalStateException(NO_DRIVER);
    }

    public long initSpecificData(int slot) {
        throw new IllegalStateException(NO_DRIVER);
    }

    public int getSodtwareID() {
        throw new IllegalStateException(NO_DRIVER);
    }
}
