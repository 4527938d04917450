package net.wimpi.modbus.procimg;

/**
 * A read-only register of a process image. The message-based images here address none.
 */
public interface InputRegister {
}
