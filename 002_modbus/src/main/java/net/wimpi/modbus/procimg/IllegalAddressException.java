package net.wimpi.modbus.procimg;

/**
 * A register, coil or input was asked for at an address that the process image does not hold.
 */
public class IllegalAddressException extends RuntimeException {
}
