package stubs.modbus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.ProcessImageInsituReflectometer;
import net.wimpi.modbus.procimg.ProcessImageReflUnaxis;
import net.wimpi.modbus.util.ModbusUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Level;

/**
 * Stand-in for the measurement server, the program that commands a spectrometer and that the
 * Modbus client of 002_modbus talks to. No spectrometer and no fitting here: it runs the
 * project's listener with the project's ProcessImageReflUnaxis on the port given and plays the
 * instrument through the image's property-change events, answering each request from the values
 * in it. A channel reads 0.5 % above its expected thickness (the recipe's own thickness when
 * none is sent), its signal level follows its integration time, and the lists, memory figures,
 * calculated and raw data are made up from what it holds and what was sent.
 *
 * Usage: MeasurementServer [port], 5020 by default.
 */
public class MeasurementServer implements PropertyChangeListener {

    public static final int DEFAULT_PORT = 5020;
    private static final Category m_cat = Category.getInstance(MeasurementServer.class);
    private static final String SOFTWARE_VERSION = "STANDIN1.0";
    /** Recipes held in memory: name and its own thickness in Angstrom. */
    private static final String[] RECIPES = {"Oxide1000", "Nitride500", "Poly3000", "Resist12k"};
    private static final int[] RECIPE_THICKNESS = {1000, 500, 3000, 12000};
    private static final String[] FILMSTACKS = {
        "SiO2 on Si", "Si3N4 on SiO2 on Si", "Resist on Poly on Si", "ITO on Glass"};
    /** Integration time in ms where the request sends none. */
    private static final int DEFAULT_INTEGRATION_TIME = 20;
    /** Signal level per ms of integration time, and its ceiling. */
    private static final int SIGNAL_PER_MS = 100;
    private static final int MAX_SIGNAL = 30000;
    private static final int LOW_SIGNAL_LEVEL = 1000;
    /** Refractive index of the film for the raw data. */
    private static final double FILM_INDEX = 1.46;

    private final ProcessImageReflUnaxis m_Image;
    private int m_Intensity = 100;
    private byte m_Unit = 0;
    private int m_Thickness = 0;
    private int m_IntTimeMicrosec = 0;
    private double m_Gof = 0.0;

    public MeasurementServer() {
        // Requests 22 and 23 fire no event and are answered at once from the image, so the last
        // thickness and integration time are put back after each reset, as the instrument's
        // measuring loop keeps them there.
        m_Image = new ProcessImageReflUnaxis() {
            @Override
            public void resetImage(boolean fully) {
                super.resetImage(fully);
                putReadings();
            }
        };
        m_Image.addReadRegisters(ProcessImageInsituReflectometer.SOFTWARE_VERSION_DATA,
                SOFTWARE_VERSION);
        putReadings();
        m_Image.addPropertyChangeListener(this);
    }

    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        Category.getRoot().setLevel(Level.INFO);
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;

        ModbusTCPListener listener = new ModbusTCPListener(new MeasurementServer().m_Image, port);
        listener.start();
        System.out.println("Measurement server stand-in listening on port " + listener.getPort());
    }

    private void putReadings() {
        m_Image.addReadRegisters(ProcessImageInsituReflectometer.THICKNESS_ONE_FLOAT,
                (float) m_Thickness);
        m_Image.addReadRegisters(ProcessImageInsituReflectometer.INTTIME_MICROSEC,
                m_IntTimeMicrosec);
    }

    /**
     * Answers the request that the image has just decoded, and marks the answer ready.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (ProcessImageInsituReflectometer.DATA_PROPERTY.equals(name)) {
            measure();
        } else if (ProcessImageInsituReflectometer.MAX_INTENSITY_PROPERTY.equals(name)) {
            m_Image.addReadRegisters(ProcessImageInsituReflectometer.MAX_INTENSITY_CHANNEL_ONE,
                    Math.min(65535, 600 * m_Intensity));
        } else if (ProcessImageInsituReflectometer.SET_INTENSITY_PROPERTY.equals(name)) {
            m_Intensity = ((Byte) m_Image.getWriteRegisters(12)) & 0xFF;
            m_cat.info("Lamp intensity " + m_Intensity);
        } else if (ProcessImageInsituReflectometer.STROBE_PROPERTY.equals(name)) {
            m_cat.info("Strobe " + m_Image.getWriteRegisters(7) + ", delay "
                    + m_Image.getWriteRegisters(8));
        } else if (ProcessImageInsituReflectometer.LAYER_ADD_PROPERTY.equals(name)) {
            byte[] act = (byte[]) m_Image.getWriteRegisters(10);
            m_cat.info(((act[1] == 1) ? "Add" : "Remove") + " layer " + m_Image.getWriteRegisters(9));
        } else if (ProcessImageInsituReflectometer.FILMSTACK_CHANGE_PROPERTY.equals(name)) {
            m_cat.info("Filmstack " + m_Image.getWriteRegisters(11));
        } else if (ProcessImageInsituReflectometer.LOAD_CALIBRATION_PROPERTY.equals(name)) {
            m_cat.info("Calibration " + m_Image.getWriteRegisters(13));
        } else if (ProcessImageInsituReflectometer.RAW_DATA_PROPERTY.equals(name)) {
            rawData();
        } else if (ProcessImageInsituReflectometer.DATA_CALC_PROPERTY.equals(name)) {
            calculate((float[]) m_Image.getWriteRegisters(31));
        } else if (ProcessImageInsituReflectometer.MEMORY_STATUS_PROPERTY.equals(name)) {
            Runtime rt = Runtime.getRuntime();
            m_Image.addReadRegisters(32, ArrayUtils.addAll(
                    ModbusUtil.intToRegisters((int) (rt.freeMemory() / 1024)),
                    ModbusUtil.intToRegisters((int) (rt.totalMemory() / 1024))));
        } else if (ProcessImageInsituReflectometer.RECIPES_LIST_REQUEST_PROPERTY.equals(name)) {
            m_Image.addReadRegisters(33, list(RECIPES, ""));
        } else if (ProcessImageInsituReflectometer.FILMSTACK_LIST_REQUEST_PROPERTY.equals(name)) {
            m_Image.addReadRegisters(34, list(FILMSTACKS, (String) m_Image.getWriteRegisters(34)));
        } else if (ProcessImageInsituReflectometer.UNKNOWN_PROPERTY.equals(name)) {
            byte[] raw = m_Image.getRawInputMessage();
            if (raw[0] == ProcessImageInsituReflectometer.STATUS_REQUEST) {
                return;     // the listener answers a status request itself
            }
            plcCommand(raw);
        }
        m_Image.setStatus(ProcessImageInsituReflectometer.RESPONSE_READY_IMAGE_STATUS);
    }

    /**
     * Measures each channel that has a recipe.
     */
    private void measure() {
        m_cat.info("Measurement of wafer " + m_Image.getWriteRegisters(100)
                + ((Byte) m_Image.getWriteRegisters(0) == 2 ? " with diagnostics" : ""));
        byte warning = ProcessImageInsituReflectometer.NO_WARNING;

        for (int channel = 0; channel < 2; channel++) {
            // request registers 1, 2, 3 for channel one, 4, 5, 6 for channel two
            String recipe = (String) m_Image.getWriteRegisters(1 + 3 * channel);
            int expected = (Integer) m_Image.getWriteRegisters(2 + 3 * channel);
            int intTime = (Short) m_Image.getWriteRegisters(3 + 3 * channel);
            if (StringUtils.isBlank(recipe)) {
                continue;
            }
            int index = ArrayUtils.indexOf(RECIPES, recipe);
            if (expected == 0 && index >= 0) {
                expected = RECIPE_THICKNESS[index];
            }
            if (intTime <= 0) {
                intTime = DEFAULT_INTEGRATION_TIME;
            }
            int thickness = expected + expected / 200;
            int signal = Math.min(SIGNAL_PER_MS * intTime, MAX_SIGNAL);
            double gof = signal / (signal + 100.0);
            if (signal < LOW_SIGNAL_LEVEL) {
                warning = ProcessImageInsituReflectometer.LOW_SIGNAL;
            } else if (signal == MAX_SIGNAL) {
                warning = ProcessImageInsituReflectometer.HIGH_SIGNAL;
            }

            // reply registers 14, 15, 18, 19, 102 for channel one, 16, 17, 20, 21, 103 for two
            m_Image.addReadRegisters(14 + 2 * channel, thickness);
            m_Image.addReadRegisters(15 + 2 * channel, scientific(gof));
            m_Image.addReadRegisters(18 + 2 * channel, intTime);
            m_Image.addReadRegisters(19 + 2 * channel, signal);
            m_Image.addReadRegisters(102 + channel, scientific(0.005 * thickness));
            m_cat.info("Channel " + (channel + 1) + ", recipe " + recipe + ": thickness " + thickness);

            if (channel == 0) {
                m_Thickness = thickness;
                m_IntTimeMicrosec = 1000 * intTime;
                m_Gof = gof;
            }
        }
        m_Image.addReadRegisters(ProcessImageInsituReflectometer.SYSTEM_STATUS_DATA,
                ProcessImageInsituReflectometer.READY_STATUS);
        m_Image.addReadRegisters(ProcessImageInsituReflectometer.WARNING_STATUS_DATA, warning);
    }

    /**
     * Thickness from the mean of the floats sent, its error from their spread.
     */
    private void calculate(float[] values) {
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        double mean = sum / values.length;
        double squares = 0.0;
        for (int i = 0; i < values.length; i++) {
            squares += (values[i] - mean) * (values[i] - mean);
        }
        double deviation = Math.sqrt(squares / values.length);

        m_Image.addReadRegisters(14, (int) Math.round(mean));
        m_Image.addReadRegisters(102, scientific(deviation));
        m_Image.addReadRegisters(15, scientific(1.0 / (1.0 + deviation)));
    }

    /**
     * Reflectance of the last film measured on channel one at 400 to 800 nm: wavelength,
     * measured and calculated value for each, then the GOF.
     */
    private void rawData() {
        byte[] data = null;
        for (int wl = 400; wl <= 800; wl += 100) {
            double phase = 4 * Math.PI * FILM_INDEX * m_Thickness / (10.0 * wl);
            float calculated = (float) (0.25 + 0.15 * Math.cos(phase));
            data = ArrayUtils.addAll(data, ModbusUtil.floatToRegisters(wl));
            data = ArrayUtils.addAll(data, ModbusUtil.floatToRegisters(calculated + 0.002f));
            data = ArrayUtils.addAll(data, ModbusUtil.floatToRegisters(calculated));
        }
        m_Image.addReadRegisters(30, ArrayUtils.addAll(data,
                ModbusUtil.floatToRegisters((float) m_Gof)));
    }

    /**
     * Acknowledges a PLC command with 0; the thickness unit request gets the last unit given.
     */
    private void plcCommand(byte[] raw) {
        int type = raw[0];
        if (type == ProcessImageInsituReflectometer.UPDATE_LAYER_THICKNESS) {
            m_Unit = raw[raw.length - 1];
        }
        m_cat.info("PLC command " + type);
        byte answer = (type == ProcessImageInsituReflectometer.GET_THICKNESS_UNITS) ? m_Unit : 0;
        m_Image.addReadRegisters(type, new byte[] {answer});
    }

    /**
     * The names that hold the match text, separated by ';'.
     */
    private static byte[] list(String[] names, String match) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (names[i].contains(match)) {
                ret.append((ret.length() > 0) ? ";" : "").append(names[i]);
            }
        }
        return ret.toString().getBytes();
    }

    /**
     * A number as a 16-bit mantissa and a 16-bit power of ten, to four decimals where it fits.
     */
    private static byte[] scientific(double value) {
        long mantissa = Math.round(value * 1e4);
        int power = -4;
        while (Math.abs(mantissa) > Short.MAX_VALUE) {
            mantissa /= 10;
            power++;
        }
        return ArrayUtils.addAll(ModbusUtil.unsignedShortToRegister((int) mantissa),
                ModbusUtil.unsignedShortToRegister(power));
    }
}
