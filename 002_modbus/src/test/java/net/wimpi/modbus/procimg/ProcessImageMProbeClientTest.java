/*
 * Checks the client image without a network. Requests built by ProcessImageMProbeClient are fed
 * straight into a ProcessImageReflUnaxis, whose decoded write registers show each field's layout.
 * setInMessage is given a reply whose bytes are numbered 0 to 47, so each register's first byte
 * gives its offset. Registers written early in requestLayouts carry over to its later requests, so
 * its steps depend on their order.
 */
package net.wimpi.modbus.procimg;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import net.wimpi.modbus.msg.ClientWriteMultipleRegistersRequest;

import org.junit.Test;

/**
 * The client image's request layouts, as the server image decodes them, and its reading of
 * replies.
 */
public class ProcessImageMProbeClientTest {

    private final ProcessImageMProbeClient client = new ProcessImageMProbeClient();
    private final ProcessImageReflUnaxis server = new ProcessImageReflUnaxis();

    /**
     * Writes the type into register 0 as two bytes, builds the request, decodes it on the server
     * side and returns the sent bytes.
     */
    private byte[] sendType(int type) throws Exception {
        client.addWriteRegisters(0, new byte[] {0, (byte) type});
        byte[] message = client.getRequestMessage();
        server.addWriteRegisters(message);
        return message;
    }

    @Test
    public void requestLayouts() throws Exception {
        client.addWriteRegisters(100, "W1");
        client.addWriteRegisters(101, new byte[] {0, 1});
        client.addWriteRegisters(1, "R1");
        client.addWriteRegisters(2, new int[] {1000});
        client.addWriteRegisters(3, new short[] {40});
        client.addWriteRegisters(5, new int[] {-7});
        // 76 bytes for type 2: 2 for the type, then fields of 40, 2, 10, 4, 2, 10, 4 and 2.
        assertEquals(76, sendType(2).length);
        assertEquals(2, client.getLastRequestType());
        // Unset fields still travel. Register 4, all padding, decodes to an empty string; register
        // 6, all zero, decodes to 0; {0, 1} in register 101 decodes to true.
        assertEquals(Arrays.asList("W1", true, "R1", 1000, (short) 40, "", -7, (short) 0),
                Arrays.asList(server.getWriteRegisters(100), server.getWriteRegisters(101),
                        server.getWriteRegisters(1), server.getWriteRegisters(2),
                        server.getWriteRegisters(3), server.getWriteRegisters(4),
                        server.getWriteRegisters(5), server.getWriteRegisters(6)));

        client.addWriteRegisters(7, new byte[] {1});
        client.addWriteRegisters(8, new short[] {250});
        // Type 3 is 2 + 1 + 2 bytes, with the short 250 sent as {0, (byte) 250}.
        assertArrayEquals(new byte[] {0, 3, 1, 0, (byte) 250}, sendType(3));
        assertEquals((short) 250, server.getWriteRegisters(8));

        client.addWriteRegisters(9, "Layer");
        client.addWriteRegisters(10, new byte[] {0, 1});
        // Layer is 2 + 40 + 2; below, filmstack is 2 + 40, intensity 2 + 1 and calibration 2 + 20.
        assertEquals(44, sendType(4).length);
        assertEquals("Layer", server.getWriteRegisters(9));
        client.addWriteRegisters(11, "Stack");
        assertEquals(42, sendType(5).length);
        client.addWriteRegisters(12, new byte[] {9});
        assertEquals(3, sendType(7).length);
        client.addWriteRegisters(13, "cal.dat");
        assertEquals(22, sendType(8).length);
        assertEquals("cal.dat", server.getWriteRegisters(13));

        // any other type: the register of its own number, at its own length; status: the type
        client.addWriteRegisters(90, new byte[] {3, 'a', ':', '1'});
        // Type 90 has no layout of its own, so register 90 goes whole: 2 + 4 = 6 bytes.
        assertArrayEquals(new byte[] {0, 90, 3, 'a', ':', '1'}, sendType(90));
        client.addWriteRegisters(0, new byte[] {0, 94});
        // No register 94 is set, so type 94 sends only its type.
        assertEquals(2, client.getRequestLength());
        assertArrayEquals(new byte[] {0, 0}, sendType(0));

        // registers keep their values between requests; a data length cuts the message
        sendType(1);
        assertEquals("W1", server.getWriteRegisters(100));
        ClientWriteMultipleRegistersRequest request = new ClientWriteMultipleRegistersRequest();
        // Built from the client image this is the 76-byte type 1 measurement; a data length of 2
        // keeps only the type.
        assertEquals(76, request.getMessage(client).length);
        request.setDataLength(2);
        assertArrayEquals(new byte[] {0, 1}, request.getMessage(client));
    }

    @Test
    public void textIsPaddedAndCutToItsField() throws Exception {
        client.addWriteRegisters(0, new byte[] {0, 1});
        client.addWriteRegisters(1, "AB");
        client.addWriteRegisters(4, "ABCDEFGHIJKL");
        byte[] message = client.getRequestMessage();
        // Register 1 starts at 44, after 2 bytes of type, 40 for register 100 and 2 for register
        // 101, and is padded to 10. Register 4 starts at 60, and its 12 letters are cut to 10.
        assertEquals("AB********", new String(message, 44, 10));
        assertEquals("ABCDEFGHIJ", new String(message, 60, 10));
        // Register 100 was never written, so its whole field is padding.
        assertEquals('*', message[2]);

        server.addWriteRegisters(message);
        assertEquals("AB", server.getWriteRegisters(1));
        // Padding is stripped, and an all-padding wafer field decodes as WaferID.
        assertEquals("WaferID", server.getWriteRegisters(100));
    }

    @Test
    public void nullValueIsRefused() {
        // Each overload refuses null with IOException.
        assertThrows(IOException.class, () -> client.addWriteRegisters(1, (String) null));
        assertThrows(IOException.class, () -> client.addWriteRegisters(1, (byte[]) null));
        assertThrows(IOException.class, () -> client.addWriteRegisters(2, (int[]) null));
        assertThrows(IOException.class, () -> client.addWriteRegisters(3, (short[]) null));
    }

    @Test
    public void replyRegistersByRequestType() {
        byte[] reply = new byte[48];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) i;
        }
        // Header register 10 is at offset 0 (10 bytes), and 11, 12 and 13 are at 10, 12 and 14.
        // Results follow at 4 bytes each from 16, then diagnostics at 2 bytes each from 40, ending
        // at 48.
        client.setInMessage(reply, 2);
        assertSame(reply, client.getInMessage());
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, client.getReadRegisters(10));
        assertArrayEquals(new byte[] {14, 15}, client.getReadRegisters(13));
        int[] order = {14, 102, 15, 16, 103, 17};
        for (int i = 0; i < order.length; i++) {
            assertEquals(16 + 4 * i, client.getReadRegisters(order[i])[0]);
        }
        assertArrayEquals(new byte[] {46, 47}, client.getReadRegisters(21));

        // Type 1 reads no diagnostics; a 16-byte reply holds only the header, so no result is
        // kept.
        client.setInMessage(Arrays.copyOf(reply, 40), 1);
        assertNull(client.getReadRegisters(18));
        client.setInMessage(Arrays.copyOf(reply, 16), 1);
        assertNotNull(client.getReadRegisters(11));
        assertNull(client.getReadRegisters(14));

        client.setInMessage(Arrays.copyOf(reply, 18), 6);
        assertArrayEquals(new byte[] {16, 17}, client.getReadRegisters(104));
        // Type 31 reads three results only, with register 15 at offset 24.
        client.setInMessage(Arrays.copyOf(reply, 40), 31);
        assertEquals(24, client.getReadRegisters(15)[0]);
        assertNull(client.getReadRegisters(16));
        // List replies keep all bytes after the header; with nothing after it, register 34 stays
        // absent.
        client.setInMessage(Arrays.copyOf(reply, 19), 33);
        assertArrayEquals(new byte[] {16, 17, 18}, client.getReadRegisters(33));
        client.setInMessage(Arrays.copyOf(reply, 16), 34);
        assertNull(client.getReadRegisters(34));
    }
}
