package net.wimpi.modbus.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.msg.ClientWriteMultipleRegistersRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.ProcessImageMProbeClient;

/**
 * One request to the measurement server and its reply, as a Modbus/TCP frame: the MBAP header
 * (transaction id, protocol 0, length, unit id), then function code 16 and the message. The
 * reply message goes into the client image of the coupler.
 */
public class ModbusTCPTransaction {

    private static final int UNIT_ID = 0;
    private static int c_TransactionId = 0;

    private final TCPMasterConnection m_Connection;
    private ClientWriteMultipleRegistersRequest m_Request;
    private boolean m_Reconnecting = false;

    public ModbusTCPTransaction(TCPMasterConnection con) {
        m_Connection = con;
    }

    public void setRequest(ClientWriteMultipleRegistersRequest request) {
        m_Request = request;
    }

    /**
     * Sets whether the connection is opened for each transaction and closed after it.
     */
    public void setReconnecting(boolean reconnecting) {
        m_Reconnecting = reconnecting;
    }

    /**
     * Sends the request and reads its reply into the client image.
     *
     * @throws ModbusIOException the connection failed or the reply was malformed.
     * @throws ModbusSlaveException the server sent an exception reply.
     */
    public void execute() throws ModbusIOException, ModbusSlaveException, ModbusException {
        ProcessImageMProbeClient image
                = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
        byte[] message = m_Request.getMessage(image);
        int id = nextTransactionId();
        byte[] reply;
        int function;

        synchronized (m_Connection) {
            try {
                if (m_Reconnecting) {
                    m_Connection.connect();
                }
                DataOutputStream out = m_Connection.getOutputStream();
                out.writeShort(id);
                out.writeShort(0);
                out.writeShort(message.length + 2);
                out.writeByte(UNIT_ID);
                out.writeByte(ClientWriteMultipleRegistersRequest.FUNCTION_CODE);
                out.write(message);
                out.flush();

                DataInputStream in = m_Connection.getInputStream();
                int replyId;
                // a late reply to an earlier transaction is read whole and dropped
                do {
                    replyId = in.readUnsignedShort();
                    in.readUnsignedShort();
                    int length = in.readUnsignedShort();
                    in.readUnsignedByte();
                    function = in.readUnsignedByte();
                    if (length < 2) {
                        throw new ModbusIOException("Bad reply to transaction " + id);
                    }
                    reply = new byte[length - 2];
                    in.readFully(reply);
                } while (replyId != id);
            } catch (IOException ex) {
                throw new ModbusIOException("Transaction " + id + " failed: " + ex.getMessage());
            } finally {
                if (m_Reconnecting) {
                    m_Connection.close();
                }
            }
        }

        if (function != ClientWriteMultipleRegistersRequest.FUNCTION_CODE) {
            throw new ModbusSlaveException("Exception reply, function " + function + ", code "
                    + ((reply.length > 0) ? reply[0] : -1));
        }
        image.setInMessage(reply, image.getLastRequestType());
    }

    private static synchronized int nextTransactionId() {
        c_TransactionId = (c_TransactionId + 1) & 0xFFFF;
        return c_TransactionId;
    }
}
