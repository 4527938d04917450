package net.wimpi.modbus;

import net.wimpi.modbus.procimg.ProcessImage;

/**
 * Holds the process image of this Modbus node, shared by everything in the JVM that works on
 * the node's side of the link.
 */
public class ModbusCoupler {

    private static final ModbusCoupler c_Reference = new ModbusCoupler();
    private ProcessImage m_ProcessImage;
    private boolean m_Master;

    private ModbusCoupler() {
    }

    /**
     * Returns the one coupler of this JVM.
     */
    public static ModbusCoupler getReference() {
        return c_Reference;
    }

    public synchronized ProcessImage getProcessImage() {
        return m_ProcessImage;
    }

    public synchronized void setProcessImage(ProcessImage procimg) {
        m_ProcessImage = procimg;
    }

    /**
     * Sets whether this node is the master (client) side of the link.
     */
    public void setMaster(boolean master) {
        m_Master = master;
    }
}
