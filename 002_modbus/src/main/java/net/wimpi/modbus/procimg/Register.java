package net.wimpi.modbus.procimg;

/**
 * A writable register of a process image. The message-based images here address none.
 */
public interface Register {
}
