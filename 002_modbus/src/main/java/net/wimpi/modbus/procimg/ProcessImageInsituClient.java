package net.wimpi.modbus.procimg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reply side of the client's process image: keeps the last reply message of the measurement
 * server and the registers read from it.
 */
public abstract class ProcessImageInsituClient implements ProcessImage {

    /** Length of the header that starts every reply: registers 10, 11, 12 and 13. */
    private static final int HEADER_LENGTH = 16;
    /** Registers of a measurement reply, 4 bytes each: thickness, error and GOF per channel. */
    private static final int[] MEASUREMENT_REGISTERS = {14, 102, 15, 16, 103, 17};
    /** Registers that a diagnostics reply adds, 2 bytes each: integration time, signal level. */
    private static final int[] DIAGNOSTIC_REGISTERS = {18, 19, 20, 21};
    /** Registers of a calculated-data reply, 4 bytes each: thickness, error and GOF. */
    private static final int[] CALCULATION_REGISTERS = {14, 102, 15};

    private byte[] m_InMessage;
    private final Map m_ReadRegisters = new HashMap();

    /**
     * Returns the last reply message, null before the first one.
     */
    public byte[] getInMessage() {
        return m_InMessage;
    }

    /**
     * Returns a register of the last reply, null when that reply doesn't hold it.
     */
    public byte[] getReadRegisters(int ref) {
        return (byte[]) m_ReadRegisters.get(ref);
    }

    /**
     * Takes a reply message and reads its registers by the type of the request it answers.
     */
    public void setInMessage(byte[] message, int requestType) {
        m_InMessage = message;
        m_ReadRegisters.clear();

        int pos = read(10, 0, 10);
        pos = read(11, pos, 2);
        pos = read(12, pos, 2);
        pos = read(13, pos, 2);

        switch (requestType) {
            case 1:
            case 2:
                for (int i = 0; i < MEASUREMENT_REGISTERS.length; i++) {
                    pos = read(MEASUREMENT_REGISTERS[i], pos, 4);
                }
                if (requestType == 2) {
                    for (int i = 0; i < DIAGNOSTIC_REGISTERS.length; i++) {
                        pos = read(DIAGNOSTIC_REGISTERS[i], pos, 2);
                    }
                }
                break;
            case 6:
                read(104, pos, 2);
                break;
            case 31:
                for (int i = 0; i < CALCULATION_REGISTERS.length; i++) {
                    pos = read(CALCULATION_REGISTERS[i], pos, 4);
                }
                break;
            case 32:
            case 33:
            case 34:
                if (message.length > HEADER_LENGTH) {
                    read(requestType, pos, message.length - pos);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the bytes at pos as a register when the reply holds all of them, and returns the
     * position after them.
     */
    private int read(int ref, int pos, int length) {
        if (pos + length <= m_InMessage.length) {
            m_ReadRegisters.put(ref, Arrays.copyOfRange(m_InMessage, pos, pos + length));
        }
        return pos + length;
    }

    /**
     * Drops the last reply.
     */
    public void resetImage(boolean fully) {
        m_InMessage = null;
        m_ReadRegisters.clear();
    }
}
