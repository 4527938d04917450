/*
 * Runs MProbeModbusClient over loopback against a ModbusTCPListener that serves one shared
 * ProcessImageReflUnaxis. A property-change listener on that image acts as the instrument. For
 * each decoded request it records the property name, fills the read registers the reply needs
 * (mostly derived from the decoded write registers), and marks the image ready. Some requests are
 * answered late from a thread of their own. The server starts once for the class and each test
 * gets a fresh connected client, so read registers set in one test stay in the image for the next.
 */
package net.wimpi.modbus.facade;

import static net.wimpi.modbus.procimg.ProcessImageInsituReflectometer.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ClientWriteMultipleRegistersRequest;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.ProcessImageMProbeClient;
import net.wimpi.modbus.procimg.ProcessImageReflUnaxis;
import net.wimpi.modbus.util.ModbusUtil;

import org.apache.commons.lang.ArrayUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client and the server image over a loopback connection: the listener serves a
 * ProcessImageReflUnaxis whose small responder answers from the decoded request.
 */
public class MProbeModbusClientTest {

    /**
     * Shared by every test and by the listener's threads; nothing here clears its read registers
     * between tests.
     */
    private static final ProcessImageReflUnaxis image = new ProcessImageReflUnaxis();
    /**
     * Property names in the order the image fired them. It is copy-on-write because listener and
     * delayed-answer threads append while a test thread reads and compares it.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Bound to port 0 in startServer, so the system picks a free port that getPort reports.
     */
    private static ModbusTCPListener listener;
    private MProbeModbusClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Status replies carry this text; measurementWithDiagnostics reads its first 10 bytes
        // back.
        image.addReadRegisters(SOFTWARE_VERSION_DATA, "TESTSERVER");
        image.addPropertyChangeListener(e -> {
            String name = e.getPropertyName();
            events.add(name);
            // Results are derived from the request so each field can be checked end to end. With
            // register 2 = 1000, register 3 = 40 and register 4 = "Rec2": thickness 0 is 1001,
            // thickness 1 is 400, error 0 is sci(40, -1) = 4.0, integration time 0 is 40 and
            // signal level 0 is 400.
            if (DATA_PROPERTY.equals(name)) {
                image.addReadRegisters(14, (Integer) image.getWriteRegisters(2) + 1);
                image.addReadRegisters(16, 100 * ((String) image.getWriteRegisters(4)).length());
                image.addReadRegisters(15, sci(987, -3));
                image.addReadRegisters(17, sci(5, -1));
                image.addReadRegisters(102, sci((Short) image.getWriteRegisters(3), -1));
                image.addReadRegisters(103, sci(25, -1));
                image.addReadRegisters(18, (int) (Short) image.getWriteRegisters(3));
                image.addReadRegisters(19, 10 * (Short) image.getWriteRegisters(3));
                image.addReadRegisters(20, 7);
                image.addReadRegisters(21, 70);
                image.addReadRegisters(SYSTEM_STATUS_DATA, MEASUREMENT_STATUS);
                image.addReadRegisters(WARNING_STATUS_DATA, HIGH_SIGNAL);
            } else if (MAX_INTENSITY_PROPERTY.equals(name)) {
                // Reply register 104 holds the value getMaximumIntensity returns.
                image.addReadRegisters(104, 4321);
            } else if (DATA_CALC_PROPERTY.equals(name)) {
                float[] values = (float[]) image.getWriteRegisters(31);
                // Sums the three decoded floats into thickness 0; 1 + 2 + 3 gives 6 in
                // dataRequests.
                image.addReadRegisters(14, (int) (values[0] + values[1] + values[2]));
            } else if (RAW_DATA_PROPERTY.equals(name)) {
                image.addReadRegisters(30, floats(500f, 0.3f, 0.31f, 0.9f));
            } else if (MEMORY_STATUS_PROPERTY.equals(name)) {
                // Returns before the ready mark below, so this reply only becomes ready 100 ms
                // later, holding {0,0,0,5,0,0,0,9}.
                later(100, () -> image.addReadRegisters(32, ArrayUtils.addAll(ModbusUtil.intToRegisters(5),
                        ModbusUtil.intToRegisters(9))));
                return;
            } else if (FILMSTACK_CHANGE_PROPERTY.equals(name) && "Late".equals(image.getWriteRegisters(11))) {
                // Only the filmstack named Late is delayed: 900 ms, with no data, longer than the
                // 300 ms timeout measurementWithDiagnostics sets. Other filmstack names fall
                // through to the ready mark.
                later(900, () -> { });
                return;
            } else if (RECIPES_LIST_REQUEST_PROPERTY.equals(name)) {
                image.addReadRegisters(33, "A;B".getBytes());
            } else if (FILMSTACK_LIST_REQUEST_PROPERTY.equals(name)) {
                image.addReadRegisters(34, ("match " + image.getWriteRegisters(34)).getBytes());
            } else if (UNKNOWN_PROPERTY.equals(name)) {
                // a PLC command is acknowledged with the length of the message that arrived
                byte[] raw = image.getRawInputMessage();
                // A status request returns here without touching registers or the ready mark.
                if (raw[0] == STATUS_REQUEST) {
                    return;
                }
                // This echoed length is what startDataClientPLC and the other PLC calls in
                // listsAndPlcCommands are expected to return.
                image.addReadRegisters(raw[0], new byte[] {(byte) raw.length});
            }
            // Reached by every branch that doesn't return, including names with no branch of their
            // own, such as strobe or layer requests.
            image.setStatus(RESPONSE_READY_IMAGE_STATUS);
        });
        listener = new ModbusTCPListener(image, 0);
        listener.start();
    }

    /** Answers on a thread of its own after that many milliseconds, as an instrument does. */
    private static void later(long millis, Runnable answer) {
        // Answers from a new thread, so the request's handling finishes first and the reply is
        // only ready after millis.
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                return;
            }
            answer.run();
            image.setStatus(RESPONSE_READY_IMAGE_STATUS);
        }).start();
    }

    @AfterClass
    public static void stopServer() {
        listener.stop();
    }

    @Before
    public void connect() {
        // Uses the listener's real port, since it was bound to port 0.
        client = new MProbeModbusClient("127.0.0.1", listener.getPort());
        assertTrue(client.connect());
        // Cleared after connecting, so the event lists a test compares hold only that test's
        // requests.
        events.clear();
    }

    @After
    public void disconnect() {
        client.disconnect();
    }

    /**
     * Packs two 16-bit registers, mantissa then power of ten. sci(25, -1) gives {0x00, 0x19, 0xFF,
     * 0xFF}, because -1 keeps its low 16 bits and reads back signed; that decodes to 2.5.
     */
    private static byte[] sci(int mantissa, int power) {
        return ArrayUtils.addAll(ModbusUtil.unsignedShortToRegister(mantissa),
                ModbusUtil.unsignedShortToRegister(power));
    }

    /**
     * Concatenates 4-byte big-endian IEEE floats; ArrayUtils.addAll treats the null start as
     * empty.
     */
    private static byte[] floats(float... values) {
        byte[] ret = null;
        for (float value : values) {
            ret = ArrayUtils.addAll(ret, ModbusUtil.floatToRegisters(value));
        }
        return ret;
    }

    /** Job 14: status, then a measurement with diagnostics and its results on both channels. */
    @Test
    public void measurementWithDiagnostics() throws Exception {
        // the late reply to a timed-out request is dropped, and each later request gets its own
        client.disconnect();
        // 300 ms is less than the 900 ms the responder waits for filmstack Late, so setFilmstack
        // times out with null. The 800 ms sleep lets that late ready mark arrive before the status
        // checks.
        client.setConnectionTimeout(300);
        assertTrue(client.connect());
        assertNull(client.setFilmstack("Late"));
        Thread.sleep(800);
        // Three rounds check that each status call gets a status reply, not an answer one request
        // behind.
        for (int i = 0; i < 3; i++) {
            assertEquals("TESTSERVER", new String(client.checkStatus(), 0, 10));
        }
        assertEquals("127.0.0.1:" + listener.getPort(), client.getConnectionAddress());

        assertTrue(client.setMeasurement(0, "W1", "R1", 1000, (short) 40));
        assertTrue(client.setRecipe(1, "Rec2"));
        assertTrue(client.setDiagnostics(true));
        // 48 bytes: the 16-byte header, six 4-byte results and four 2-byte diagnostics.
        assertEquals(48, client.measure().length);

        // Type 2, since diagnostics were switched on.
        assertEquals(2, client.getRequestType());
        // 1000 + 1, then 100 times the length of "Rec2".
        assertEquals(1001, client.getThickness(0));
        assertEquals(400, client.getThickness(1));
        assertEquals(0.987, client.getGOF(0), 0);
        assertEquals(0.5, client.getGOF(1), 0);
        // sci(40, -1) is 4.0 and sci(25, -1) is 2.5.
        assertEquals(4.0, client.getThicknessError(0), 0);
        assertEquals(2.5, client.getThicknessError(1), 0);
        // Channel 0 echoes integration time 40 and ten times it as signal level; channel 1 has the
        // fixed 7 and 70.
        assertEquals(40, client.getIntegrationTime(0));
        assertEquals(400, client.getSignalLevel(0));
        assertEquals(7, client.getIntegrationTime(1));
        assertEquals(70, client.getSignalLevel(1));
        assertEquals(MEASUREMENT_STATUS, client.getSystemStatus());
        assertEquals(HIGH_SIGNAL, client.getWarning());
        assertEquals(NO_EXCEPTION, client.getExceptionCode());

        // channel 1 sends its own recipe, expected thickness and integration time
        assertTrue(client.setMeasurement(1, "W2", "Rec333", 250, (short) 9));
        assertNotNull(client.measure());
        // 100 times the length of "Rec333".
        assertEquals(600, client.getThickness(1));
        // The server image decoded channel 1's expected thickness into register 5 and its
        // integration time into register 6.
        assertEquals(250, image.getWriteRegisters(5));
        assertEquals((short) 9, image.getWriteRegisters(6));
    }

    /** Job 14: lists, memory status and the PLC commands. */
    @Test
    public void listsAndPlcCommands() {
        // The responder answers register 33 with A;B, and register 34 with match followed by the
        // decoded filter.
        assertEquals("A;B", new String(client.getRecipesList()));
        assertEquals("match Si", new String(client.getFilmstacksList("Si")));
        // after a status reply, the next request waits for its own answer
        client.checkStatus();
        // intToRegisters(5) then intToRegisters(9), delivered 100 ms after the request.
        assertArrayEquals(new byte[] {0, 0, 0, 5, 0, 0, 0, 9}, client.getMemoryStatus());

        assertEquals(16, client.startDataClientPLC("127.0.0.1", 6000));
        assertEquals(5, client.setRecipePLC("Rec"));
        assertEquals(4, client.startMeasurementPLC(10));
        assertEquals(3, client.stopMeasurementPLC((byte) 1));
        assertEquals(1, client.getThicknessUnitPLC());
        assertEquals(9, client.updateThicknessPLC("T1", 12.5f, 3));
        assertEquals(5, client.updateCalculationProperties("<x/>"));
        assertEquals(3, client.setMeasurementIntervalPLC(5));
    }

    /** Job 14: thickness float, integration time, calculated and raw data. */
    @Test
    public void dataRequests() {
        // No responder branch sets these two; they are placed in the image before each request.
        image.addReadRegisters(THICKNESS_ONE_FLOAT, 12.5f);
        assertEquals(12.5f, client.getThicknessFloat(), 0);
        image.addReadRegisters(INTTIME_MICROSEC, 40000);
        assertEquals(40000, client.getIntTimeMicrosec());

        // Expects 0 as the return, and thickness 0 holding the responder's 1 + 2 + 3.
        assertEquals(0, client.calculateData(new float[] {1f, 2f, 3f}));
        assertEquals(6, client.getThickness(0));

        // The four floats the responder packs into register 30, compared exactly.
        assertArrayEquals(new float[] {500f, 0.3f, 0.31f, 0.9f}, client.getRawDataFloats(), 0);
    }

    /** Job 15: the server image decodes each request, tells its listeners and builds the reply. */
    @Test
    public void serverImageDecodesRequests() {
        // Register 7 decodes as byte 1 for true, and register 8 as the short 250.
        assertEquals(STROBE_REQUEST_LENGTH, client.setStrobe(true, (short) 250).length);
        assertEquals((byte) 1, image.getWriteRegisters(7));
        assertEquals((short) 250, image.getWriteRegisters(8));

        assertEquals(LAYER_REQUEST_LENGTH, client.addRemoveLayer("SiO2", true).length);
        assertEquals("SiO2", image.getWriteRegisters(9));
        // The flag in register 10 stays as two raw bytes.
        assertArrayEquals(new byte[] {0, 1}, (byte[]) image.getWriteRegisters(10));

        client.setFilmstack("Stack A");
        assertEquals("Stack A", image.getWriteRegisters(11));
        client.setIntensity((byte) 7);
        assertEquals((byte) 7, image.getWriteRegisters(12));
        client.loadCalibration("cal.dat");
        assertEquals("cal.dat", image.getWriteRegisters(13));
        assertEquals(4321, client.getMaximumIntensity());

        // One event per request above, in call order.
        assertEquals(Arrays.asList(STROBE_PROPERTY, LAYER_ADD_PROPERTY, FILMSTACK_CHANGE_PROPERTY,
                SET_INTENSITY_PROPERTY, LOAD_CALIBRATION_PROPERTY, MAX_INTENSITY_PROPERTY), events);
    }

    /** A request the server image can't decode is answered status only; a null value never leaves. */
    @Test
    public void refusedRequest() throws Exception {
        // The test sends through this image and expects the client's getters to see the same
        // reply.
        ProcessImageMProbeClient clientImage
                = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
        clientImage.addWriteRegisters(0, new byte[] {0, MEASUREMENT_REQUEST});
        TCPMasterConnection con = new TCPMasterConnection(InetAddress.getLoopbackAddress());
        con.setPort(listener.getPort());
        con.connect();
        ClientWriteMultipleRegistersRequest request = new ClientWriteMultipleRegistersRequest();
        // A data length of 4 sends only the type and two bytes of the 40-byte wafer field, too
        // short to decode as a measurement.
        request.setDataLength(4);
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(con);
        transaction.setRequest(request);
        transaction.execute();
        con.close();

        assertEquals(EXCEPTION_RESPONSE_LENGTH, clientImage.getInMessage().length);
        assertEquals(REQUEST_CONTENT_EXCEPTION, client.getExceptionCode());
        assertEquals(-1, client.getThickness(0));
        // A good status request afterwards clears the exception code.
        client.checkStatus();
        assertEquals(NO_EXCEPTION, client.getExceptionCode());

        // The empty float array is refused: calculateData returns 1 and no new event appears.
        int sent = events.size();
        assertEquals(1, client.calculateData(new float[0]));
        assertEquals(sent, events.size());
    }

    /** Calls made while not connected return their defaults. */
    @Test
    public void notConnected() throws Exception {
        int port;
        // Binding port 0 and closing it leaves a local port with nothing listening, so connect
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MProbeModbusClient idle = new MProbeModbusClient("127.0.0.1", port);
        assertFalse(idle.connect());
        assertFalse(idle.isClientConnected());
        assertNull(idle.getConnectionAddress());
        // Each call returns its not-connected default: null for byte arrays, 0 or -1 for numbers,
        // 1 for the PLC start.
        assertNull(idle.checkStatus());
        assertNull(idle.setStrobe(true, (short) 1));
        assertNull(idle.measure());
        assertNull(idle.getMemoryStatus());
        assertEquals(0, idle.getMaximumIntensity());
        assertEquals(1, idle.startDataClientPLC("127.0.0.1", 6000));
        assertEquals(-1, idle.getThickness(0));
        assertEquals(-1, idle.getSystemStatus());
        assertEquals(0.0, idle.getGOF(0), 0);
        assertEquals(0, idle.getSignalLevel(0));
    }
}
