package net.wimpi.modbus.msg;

import java.util.Arrays;

import net.wimpi.modbus.procimg.ProcessImageMProbeClient;

/**
 * A write-registers request (function code 16) to the measurement server: its message is what
 * the client image assembled, cut to the data length where one is set.
 */
public class ClientWriteMultipleRegistersRequest {

    /** Modbus function code of the request and of its reply. */
    public static final int FUNCTION_CODE = 16;
    private int m_DataLength = -1;

    /**
     * Sets how many bytes of the assembled message are sent.
     */
    public void setDataLength(int length) {
        m_DataLength = length;
    }

    /**
     * Returns the message to send from the registers of the client image.
     */
    public byte[] getMessage(ProcessImageMProbeClient image) {
        byte[] ret = image.getRequestMessage();
        if (m_DataLength >= 0 && m_DataLength < ret.length) {
            ret = Arrays.copyOf(ret, m_DataLength);
        }
        return ret;
    }
}
