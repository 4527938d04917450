package net.wimpi.modbus;

/**
 * The server answered a request with a Modbus exception reply.
 */
public class ModbusSlaveException extends ModbusException {

    public ModbusSlaveException(String message) {
        super(message);
    }
}
