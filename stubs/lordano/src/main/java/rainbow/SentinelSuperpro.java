package rainbow;

/**
 * Stand-in for the native library probe of the Sentinel hardware-key driver. No dongle driver
 * exists on this machine, so the library is never found and no key is ever attached.
 */
public class SentinelSuperpro {
    /**
     * @return false: no driver library is loaded
     */
    public static boolean hasLibrary() {
        return false;
    }
}
