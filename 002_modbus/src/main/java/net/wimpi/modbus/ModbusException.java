package net.wimpi.modbus;

/**
 * Failure of a Modbus transaction. Not an IOException, so that callers can tell it from the
 * failures of their own process-image writes.
 */
public class ModbusException extends Exception {

    public ModbusException(String message) {
        super(message);
    }
}
