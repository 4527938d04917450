package net.wimpi.modbus;

/**
 * A transaction failed on the connection: nothing could be sent, or no proper reply came back.
 */
public class ModbusIOException extends ModbusException {

    public ModbusIOException(String message) {
        super(message);
    }
}
