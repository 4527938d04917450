package net.wimpi.modbus.procimg;

/**
 * A coil of a process image. The message-based images here address none.
 */
public interface DigitalOut {
}
