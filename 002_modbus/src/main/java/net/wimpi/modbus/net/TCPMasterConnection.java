package net.wimpi.modbus.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * The client's TCP connection to a Modbus/TCP server.
 */
public class TCPMasterConnection {

    /** The Modbus/TCP port. */
    public static final int DEFAULT_PORT = 502;
    /** Connection timeout in milliseconds until one is set. */
    public static final int DEFAULT_TIMEOUT = 3000;
    private static final Category m_cat = Category.getInstance(TCPMasterConnection.class);

    private final InetAddress m_Address;
    private int m_Port = DEFAULT_PORT;
    private int m_Timeout = DEFAULT_TIMEOUT;
    private Socket m_Socket;
    private DataInputStream m_Input;
    private DataOutputStream m_Output;

    public TCPMasterConnection(InetAddress address) {
        m_Address = address;
    }

    /**
     * Opens the connection unless it is open, waiting at most the connection timeout; a reply
     * is awaited as long.
     */
    public synchronized void connect() throws IOException {
        if (!isConnected()) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(m_Address, m_Port), m_Timeout);
                socket.setSoTimeout(m_Timeout);
                m_Input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                m_Output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException ex) {
                socket.close();
                throw ex;
            }
            m_Socket = socket;
        }
    }

    public synchronized void close() {
        if (isConnected()) {
            try {
                m_Socket.close();
            } catch (IOException ex) {
                m_cat.debug("Problem closing connection", ex);
            }
            m_Socket = null;
        }
    }

    public synchronized boolean isConnected() {
        return m_Socket != null;
    }

    /**
     * Sets the connection timeout in milliseconds, 0 for none.
     */
    public void setConnectionTimeout(int timeout) {
        m_Timeout = timeout;
    }

    public int getTimeout() {
        return m_Timeout;
    }

    public InetAddress getAddress() {
        return m_Address;
    }

    public int getPort() {
        return m_Port;
    }

    public void setPort(int port) {
        m_Port = port;
    }

    /**
     * Returns the stream that replies are read from, null while not connected.
     */
    public DataInputStream getInputStream() {
        return m_Input;
    }

    /**
     * Returns the stream that requests are written to, null while not connected.
     */
    public DataOutputStream getOutputStream() {
        return m_Output;
    }
}
