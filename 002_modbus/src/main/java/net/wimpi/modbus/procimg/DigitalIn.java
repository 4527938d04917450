package net.wimpi.modbus.procimg;

/**
 * A discrete input of a process image. The message-based images here address none.
 */
public interface DigitalIn {
}
