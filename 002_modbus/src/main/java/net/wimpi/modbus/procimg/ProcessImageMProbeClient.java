package net.wimpi.modbus.procimg;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.wimpi.modbus.util.ModbusUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * Request side of the client's process image: the registers that the client writes, and the
 * request message assembled from them in the layout that the server image decodes. Registers
 * keep their values between requests.
 */
public class ProcessImageMProbeClient extends ProcessImageInsituClient {

    /** Padding of text fields; the server strips it. */
    private static final int PAD = '*';
    /** Measurement request: register, width, padding of each field after the type. */
    private static final int[][] MEASUREMENT_LAYOUT = {
        {100, 40, PAD}, {101, 2, 0}, {1, 10, PAD}, {2, 4, 0}, {3, 2, 0}, {4, 10, PAD}, {5, 4, 0},
        {6, 2, 0}};
    private static final int[][] STROBE_LAYOUT = {{7, 1, 0}, {8, 2, 0}};
    private static final int[][] LAYER_LAYOUT = {{9, 40, PAD}, {10, 2, 0}};
    private static final int[][] FILMSTACK_LAYOUT = {{11, 40, PAD}};
    private static final int[][] SET_INTENSITY_LAYOUT = {{12, 1, 0}};
    private static final int[][] CALIBRATION_LAYOUT = {{13, 20, PAD}};
    private static final int[][] NO_FIELDS = {};

    private final Map m_WriteRegisters = new HashMap();
    private byte m_LastRequestType = 0;

    public void addWriteRegisters(int ref, byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("No value for register " + ref);
        }
        m_WriteRegisters.put(ref, data.clone());
    }

    /**
     * Writes text in the platform's encoding; it is padded and cut to its field when the
     * request is assembled.
     */
    public void addWriteRegisters(int ref, String text) throws IOException {
        if (text == null) {
            throw new IOException("No text for register " + ref);
        }
        addWriteRegisters(ref, text.getBytes());
    }

    public void addWriteRegisters(int ref, short[] values) throws IOException {
        if (values == null) {
            throw new IOException("No values for register " + ref);
        }
        byte[] data = null;
        for (int i = 0; i < values.length; i++) {
            data = ArrayUtils.addAll(data, ModbusUtil.unsignedShortToRegister(values[i]));
        }
        addWriteRegisters(ref, (data == null) ? new byte[0] : data);
    }

    public void addWriteRegisters(int ref, int[] values) throws IOException {
        if (values == null) {
            throw new IOException("No values for register " + ref);
        }
        byte[] data = null;
        for (int i = 0; i < values.length; i++) {
            data = ArrayUtils.addAll(data, ModbusUtil.intToRegisters(values[i]));
        }
        addWriteRegisters(ref, (data == null) ? new byte[0] : data);
    }

    /**
     * Returns the type of the request last assembled, 0 before the first one.
     */
    public byte getLastRequestType() {
        return m_LastRequestType;
    }

    /**
     * Returns the length of the request that the registers make now.
     */
    public int getRequestLength() {
        return getRequestMessage().length;
    }

    /**
     * Assembles the request message: the type in register 0, then the fields of that type.
     */
    public byte[] getRequestMessage() {
        byte[] ret = field(0, 2, 0);
        m_LastRequestType = ret[1];

        int[][] layout = getLayout(m_LastRequestType);
        for (int i = 0; i < layout.length; i++) {
            ret = ArrayUtils.addAll(ret, field(layout[i][0], layout[i][1], layout[i][2]));
        }
        return ret;
    }

    private int[][] getLayout(int type) {
        switch (type) {
            case 0:
                return NO_FIELDS;
            case 1:
            case 2:
                return MEASUREMENT_LAYOUT;
            case 3:
                return STROBE_LAYOUT;
            case 4:
                return LAYER_LAYOUT;
            case 5:
                return FILMSTACK_LAYOUT;
            case 7:
                return SET_INTENSITY_LAYOUT;
            case 8:
                return CALIBRATION_LAYOUT;
            default:
                // any other type sends the register of its own number, at its own length
                byte[] value = (byte[]) m_WriteRegisters.get(type);
                return (value == null) ? NO_FIELDS : new int[][] {{type, value.length, 0}};
        }
    }

    /**
     * Returns a register cut or padded to the width of its field.
     */
    private byte[] field(int ref, int width, int pad) {
        byte[] ret = new byte[width];
        Arrays.fill(ret, (byte) pad);
        byte[] value = (byte[]) m_WriteRegisters.get(ref);
        if (value != null) {
            System.arraycopy(value, 0, ret, 0, Math.min(width, value.length));
        }
        return ret;
    }
}
