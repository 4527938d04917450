package net.wimpi.modbus.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.wimpi.modbus.msg.ClientWriteMultipleRegistersRequest;
import net.wimpi.modbus.procimg.ProcessImageInsituReflectometer;

import org.apache.log4j.Category;

/**
 * Server side of the link: accepts connections on a port and serves the process image handed
 * to it. Each request message goes to the image's addWriteRegisters; a status request is
 * answered at once, any other when the image has its output ready (status only if that takes
 * longer than ANSWER_TIMEOUT), after which the image is reset. A request that the image refuses
 * is answered status only, with a request content exception.
 */
public class ModbusTCPListener {

    /** Longest wait in milliseconds for the image's answer to a request. */
    public static final int ANSWER_TIMEOUT = 2000;
    /** Modbus exception code for a function other than write registers. */
    private static final int ILLEGAL_FUNCTION = 1;
    private static final Category m_cat = Category.getInstance(ModbusTCPListener.class);

    private final ProcessImageInsituReflectometer m_Image;
    private final int m_Port;
    private final Object m_Lock = new Object();
    private ServerSocket m_ServerSocket;

    /**
     * @param image the image to serve.
     * @param port the port to listen on, 0 for any free one.
     */
    public ModbusTCPListener(ProcessImageInsituReflectometer image, int port) {
        m_Image = image;
        m_Port = port;
    }

    /**
     * Binds the port and starts accepting connections.
     */
    public void start() throws IOException {
        m_ServerSocket = new ServerSocket(m_Port);
        Thread acceptor = new Thread(this::acceptConnections, "Modbus listener");
        acceptor.start();
        m_cat.info("Listening on port " + getPort());
    }

    /**
     * Stops accepting connections.
     */
    public void stop() {
        try {
            m_ServerSocket.close();
        } catch (IOException ex) {
            m_cat.debug("Problem closing listener", ex);
        }
    }

    /**
     * Returns the port listened on.
     */
    public int getPort() {
        return m_ServerSocket.getLocalPort();
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket socket = m_ServerSocket.accept();
                Thread handler = new Thread(() -> serve(socket), "Modbus connection");
                handler.setDaemon(true);
                handler.start();
            }
        } catch (IOException ex) {
            m_cat.info("Listener on port " + m_ServerSocket.getLocalPort() + " stopped");
        }
    }

    /**
     * Answers the requests of one connection until the client closes it.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int id;
                try {
                    id = in.readUnsignedShort();
                } catch (EOFException ex) {
                    break;
                }
                in.readUnsignedShort();
                int length = in.readUnsignedShort();
                int unit = in.readUnsignedByte();
                int function = in.readUnsignedByte();
                if (length < 2) {
                    throw new IOException("Bad frame length " + length);
                }
                byte[] message = new byte[length - 2];
                in.readFully(message);

                byte[] reply;
                if (function == ClientWriteMultipleRegistersRequest.FUNCTION_CODE) {
                    reply = answer(message);
                } else {
                    function |= 0x80;
                    reply = new byte[] {ILLEGAL_FUNCTION};
                }
                out.writeShort(id);
                out.writeShort(0);
                out.writeShort(reply.length + 2);
                out.writeByte(unit);
                out.writeByte(function);
                out.write(reply);
                out.flush();
            }
        } catch (IOException ex) {
            m_cat.warn("Connection closed: " + ex.getMessage());
        }
    }

    /**
     * Hands a request to the image and returns the image's reply.
     */
    private byte[] answer(byte[] message) {
        synchronized (m_Lock) {
            try {
                m_Image.addWriteRegisters(message);
            } catch (IOException ex) {
                m_cat.warn("Request refused: " + ex.getMessage());
                m_Image.addReadRegisters(ProcessImageInsituReflectometer.EXCEPTION_STATUS_DATA,
                        ProcessImageInsituReflectometer.REQUEST_CONTENT_EXCEPTION);
                byte[] reply = m_Image.getOutMessage(true);
                m_Image.resetImage(true);
                return reply;
            }
            if (message[1] == ProcessImageInsituReflectometer.STATUS_REQUEST) {
                byte[] reply = m_Image.getOutMessage(true);
                m_Image.resetImage(true);
                return reply;
            }

            long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
            while (!m_Image.hasOutputReady() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            boolean ready = m_Image.hasOutputReady();
            if (!ready) {
                m_cat.warn("No answer to request type " + message[1] + " in time");
            }
            byte[] reply = m_Image.getOutMessage(!ready);
            m_Image.resetImage(true);
            return reply;
        }
    }
}
