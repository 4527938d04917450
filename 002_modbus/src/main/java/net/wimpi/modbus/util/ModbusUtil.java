package net.wimpi.modbus.util;

/**
 * Conversions between values and Modbus register bytes, big-endian as in Modbus.
 */
public final class ModbusUtil {

    private ModbusUtil() {
    }

    /**
     * Returns the bytes as hex text, for logging.
     */
    public static String toByteString(byte[] data) {
        return toByteString(data, 0, data.length);
    }

    /**
     * Returns length bytes from off as hex text, for logging.
     */
    public static String toByteString(byte[] data, int off, int length) {
        StringBuilder ret = new StringBuilder();
        for (int i = off; i < off + length; i++) {
            if (i > off) {
                ret.append(' ');
            }
            ret.append(Character.forDigit((data[i] >> 4) & 0x0F, 16));
            ret.append(Character.forDigit(data[i] & 0x0F, 16));
        }
        return ret.toString();
    }

    public static short registerToShort(byte[] bytes) {
        return registerToShort(bytes, 0);
    }

    public static short registerToShort(byte[] bytes, int idx) {
        return (short) ((bytes[idx] << 8) | (bytes[idx + 1] & 0xFF));
    }

    public static int registerToUnsignedShort(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * Returns the low 16 bits of a value as one register.
     */
    public static byte[] unsignedShortToRegister(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static int registersToInt(byte[] bytes) {
        return registersToInt(bytes, 0);
    }

    public static int registersToInt(byte[] bytes, int idx) {
        return ((bytes[idx] & 0xFF) << 24) | ((bytes[idx + 1] & 0xFF) << 16)
                | ((bytes[idx + 2] & 0xFF) << 8) | (bytes[idx + 3] & 0xFF);
    }

    public static byte[] intToRegisters(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
            (byte) value};
    }

    public static float registersToFloat(byte[] bytes, int idx) {
        return Float.intBitsToFloat(registersToInt(bytes, idx));
    }

    public static byte[] floatToRegisters(float value) {
        return intToRegisters(Float.floatToIntBits(value));
    }

    /**
     * Reads a number sent in scientific notation: 4 bytes, a signed 16-bit mantissa then a
     * signed 16-bit power of ten. {0x03, 0xDB, 0xFF, 0xFD} is 987e-3, that is 0.987.
     */
    public static double fromScientificNotation(byte[] bytes) {
        int mantissa = registerToShort(bytes, 0);
        int power = registerToShort(bytes, 2);
        return (power >= 0) ? mantissa * Math.pow(10, power) : mantissa / Math.pow(10, -power);
    }
}
