/*
 * Abstract base for a process image that exchanges whole request and response messages instead of
 * exposing addressable Modbus registers. Every standard register, digital in/out and coil accessor
 * is stubbed to return null or zero or to do nothing. Subclasses supply the message handling
 * through the abstract methods: they take incoming bytes, store keyed read data and build output
 * messages. The many constants give the codes for requests, data chunks, image transfer states,
 * statuses, warnings, exceptions and message lengths. Listeners are subscribed to thirteen named
 * events, which subclasses raise through firePropertyChange.
 */
package net.wimpi.modbus.procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

/**
 * Declares no constructor or listener-support setup, so a new instance starts with no change
 * support until the first listener is added.
 */
public abstract class ProcessImageInsituReflectometer implements ProcessImage {
    // events
    public static final String DATA_PROPERTY = "DATA_RECEIVED";
    /**
     * Each event name below is one of the thirteen that addPropertyChangeListener subscribes a
     * listener to; an event fired under any other name reaches none of those listeners.
     */
    public static final String STROBE_PROPERTY = "STROBE_UPDATE";
    public static final String LAYER_ADD_PROPERTY = "LAYER_ADD";
    public static final String FILMSTACK_CHANGE_PROPERTY = "FILMSTACK_CHANGE";
    public static final String MAX_INTENSITY_PROPERTY = "MAX_INTENSITY";
    public static final String SET_INTENSITY_PROPERTY = "SET_INTENSITY";
    public static final String LOAD_CALIBRATION_PROPERTY = "LOAD_CALIRATION";
    public static final String UNKNOWN_PROPERTY = "UNKNOWN_PROPERTY";
    public static final String RAW_DATA_PROPERTY = "WAW_DATA_PROPERTY";
    public static final String DATA_CALC_PROPERTY = "CALC_DATA_PROPERTY";
    public static final String MEMORY_STATUS_PROPERTY = "MEMORY_STATUS_PROPERTY";
    public static final String RECIPES_LIST_REQUEST_PROPERTY = "RECIPES_LIST_REQUEST_PROPERTY";
    public static final String FILMSTACK_LIST_REQUEST_PROPERTY = "FILMSTACK_LIST_REQUEST_PROPERTY";
    // request types
    public static final byte STATUS_REQUEST             = 0x00;
    /**
     * The request codes run 0x00 to 0x08 and then jump to 0x16 and 0x17.
     */
    public static final byte MEASUREMENT_REQUEST        = 0x01;
    public static final byte MEASUREMENT_DIAGNOSTIC_REQUEST  = 0x02;
    public static final byte STROBE_REQUEST             = 0x03;
    public static final byte LAYER_REQUEST              = 0x04;
    public static final byte FILMSTACK_REQUEST          = 0x05;
    public static final byte MAX_INTENSITY_REQUEST      = 0x06;
    public static final byte SET_INTENSITY_REQUEST      = 0x07;
    public static final byte LOAD_CALIBRATION_REQUEST   = 0x08;
    public static final byte GET_THICKNESS_FLOAT_REQUEST = 0x16;
    public static final byte GET_INTTIME_MICROSEC_REQUEST = 0x17;
    /**
     * These request codes are declared as int rather than byte and use decimal values 30 to 34.
     */
    public static final int RAW_MEAS_DATA_REQUEST = 30;
    public static final int DATA_CALC_REQUEST = 31;
    public static final int MEMORY_STATUS_REQUEST = 32;
    public static final int RECIPES_LIST_REQUEST = 33;
    public static final int FILMSTACK_LIST_REQUEST = 34;

    /**
     * Command codes, also single bytes, in the range 0x32 to 0x60.
     */
    public static final byte START_MEASUREMENT                = 0x32;
    public static final byte STOP_MEASUREMENT                 = 0x33;
    public static final byte START_DATA_CLIENT_IP             = 0x5A;
    public static final byte SET_NUM_MEAS_IN_TRANSMISSION     = 0x5B;
    public static final byte GET_PARAMETERS_NAMES             = 0x5C;
    public static final byte UPDATE_LAYER_THICKNESS           = 0x5D;
    public static final byte GET_THICKNESS_UNITS             = 0x5E;
    public static final byte UPDATE_CALCULATION_PROPERTIES    = 0x5F;
    public static final byte SET_MEASUREMENT_INTERVAL         = 0x60;
    // chunk types for data
    public static final int REQUEST_TYPE_DATA = 0x00;
    /**
     * Each _KEY string is the decimal text of the int beside it, not its hex form.
     */
    public static final String REQUEST_TYPE_DATA_KEY = "0";
    public static final int RECIPE_NAME_FIRST_CHANNEL = 0x01;
    public static final String RECIPE_NAME_FIRST_CHANNEL_KEY = "1";
    public static final int EXPECTED_THICKNESS_FIRST_CHANNEL = 0x02;
    public static final String EXPECTED_THICKNESS_FIRST_CHANNEL_KEY = "2";
    public static final int INTEGRATION_TIME_FIRST_CHANNEL = 0x03;
    public static final String INTEGRATION_TIME_FIRST_CHANNEL_KEY = "3";
    public static final int RECIPE_NAME_SECOND_CHANNEL = 0x04;
    public static final String RECIPE_NAME_SECOND_CHANNEL_KEY = "4";
    public static final int EXPECTED_THICKNESS_SECOND_CHANNEL = 0x05;
    public static final String EXPECTED_THICKNESS_SECOND_CHANNEL_KEY = "5";
    public static final int INTEGRATION_TIME_SECOND_CHANNEL = 0x06;
    public static final String INTEGRATION_TIME_SECOND_CHANNEL_KEY = "6";
    public static final int START_STOP_STROBE_ACTION = 0x07;
    public static final String START_STOP_STROBE_ACTION_KEY = "7";
    public static final int STROBE_DELAY = 0x08;
    public static final String STROBE_DELAY_KEY = "8";
    public static final int ADD_REMOVE_LAYER_NAME = 0x09;
    public static final String ADD_REMOVE_LAYER_NAME_KEY = "9";
    public static final int ADD_REMOVE_LAYER_ACTION = 0x0A;
    /**
     * For example ADD_REMOVE_LAYER_ACTION is 0x0A, so its key is "10"; keys above 9 have two
     * digits.
     */
    public static final String ADD_REMOVE_LAYER_ACTION_KEY = "10";
    public static final int FILMSTACK_NAME_ACTION = 0x0B;
    public static final String FILMSTACK_NAME_KEY = "11";
    public static final int SET_INTENSITY_ACTION = 0x0C;
    public static final String SET_INTENSITY_KEY = "12";
    public static final int LOAD_CALIBRATION_ACTION = 0x0D;
    public static final String LOAD_CALIBRATION_KEY = "13";
    /**
     * The chunk codes from here to MAX_INTENSITY_CHANNEL_ONE come without string keys.
     */
    public static final int SOFTWARE_VERSION_DATA = 0x0A;
    public static final int SYSTEM_STATUS_DATA = 0x0B;
    public static final int WARNING_STATUS_DATA = 0x0C;
    public static final int EXCEPTION_STATUS_DATA = 0x0D;
    public static final int MEASURED_DATA_CHANNEL_ONE = 0x0E;
    public static final int GOF_DATA_CHANNEL_ONE = 0x0F;
    public static final int MEASURED_DATA_CHANNEL_TWO = 0x10;
    public static final int GOF_DATA_CHANNEL_TWO = 0x11;
    public static final int INTEGRATION_DATA_CHANNEL_ONE = 0x12;
    public static final int SIGNAL_LEVEL_CHANNEL_ONE = 0x13;
    public static final int INTEGRATION_DATA_CHANNEL_SECOND = 0x14;
    public static final int SIGNAL_LEVEL_CHANNEL_SECOND = 0x15;
    public static final int THICKNESS_ONE_FLOAT = 0x16;
    public static final int THICKNESS_TWO_FLOAT = 0x17;
    public static final int INTTIME_MICROSEC = 0x18;
    /**
     * The codes from 100 up leave a gap after the 0x18 used just above, so they cannot clash with
     * the lower chunk codes.
     */
    public static final int WAFER_ID = 100;
    public static final String WAFER_ID_KEY = "100";
    public static final int LOGGING_FLAG = 101;
    public static final String LOGGING_FLAG_KEY = "101";
    public static final int THICKNESS_ERROR_CHANNEL_ONE = 102;
    public static final int THICKNESS_ERROR_CHANNEL_TWO = 103;
    public static final int MAX_INTENSITY_CHANNEL_ONE = 104;
    // image transfer status
    public static final byte IDLE_IMAGE_STATUS = 0x00;
    /**
     * The image transfer states are distinct bytes 0x00 to 0x03, one per state.
     */
    public static final byte REQUEST_READ_IMAGE_STATUS = 0x01;
    public static final byte RESPONSE_READY_IMAGE_STATUS = 0x02;
    public static final byte RESPONSE_WRITTEN_IMAGE_STATUS = 0x03;
    // statuses
    public static final byte READY_STATUS = 0x00;
    /**
     * Status bytes 0x00 to 0x04, as read and written through getStatus and setStatus.
     */
    public static final byte MEASUREMENT_STATUS = 0x01;
    public static final byte CALCULATION_STATUS = 0x02;
    public static final byte EXCEPTION_STATUS   = 0x03;
    public static final byte BUSY_STATUS        = 0x04;
    // warnings
    public static final byte NO_WARNING       = 0x00;
    /**
     * Warning codes are separate from exception codes and restart at 0x00 for no warning.
     */
    public static final byte LOW_SIGNAL       = 0x01;
    public static final byte HIGH_SIGNAL      = 0x02;
    public static final byte LOW_MEMORY       = 0x03;
    // exceptions
    public static final byte NO_EXCEPTION                   = 0x00;
    /**
     * The exception codes start at 0x05; no value from 0x01 to 0x04 is declared here.
     */
    public static final byte DATA_ACQUISITION_EXCEPTION     = 0x05;
    public static final byte CALCULATION_EXCEPTION          = 0x06;
    public static final byte UNKNOWN_EXCEPTION              = 0x07;
    public static final byte REQUEST_CONTENT_EXCEPTION      = 0x08;
    public static final byte FEATURE_NOT_SUPPORTED_EXCEPTION = 0x09;
    public static final byte HARDWARE_NOT_RESPONDING_EXCEPTION = 0x0A;
    // request/response message lengths
    public static final int EXCEPTION_RESPONSE_LENGTH = 16;
    /**
     * Fixed message lengths, one per request type that has one, plus one for an exception
     * response.
     */
    public static final int STATUS_REQUEST_LENGTH = 16;
    public static final int STROBE_REQUEST_LENGTH = 19;
    public static final int MEAS_REQUEST_LENGTH = 40;
    public static final int MEAS_DIAG_REQUEST_LENGTH = 48;
    public static final int LAYER_REQUEST_LENGTH = 58;
    public static final int FILMSTACK_REQUEST_LENGTH = 56;
    public static final int MAX_INTENSITY_REQUEST_LENGTH = 18;
    public static final int SET_INTENSITY_REQUEST_LENGTH = 17;
    public static final int LOAD_CALIBRATION_REQUEST_LENGTH = 36;

    /**
     * Abstract: the subclass decides when a response message is available to collect.
     */
    public abstract boolean hasOutputReady();

    public abstract byte getStatus();

    public abstract void setStatus(byte status);

    public abstract void resetOutput();

    /**
     * The flag selects between the normal and the exception form of the output, and getOutMessage
     * takes the same flag, so both calls should pass the same value for one response.
     */
    public abstract int getDataLength(boolean excStatus);

    public abstract byte[] getOutMessage(boolean excStatus);

	public abstract byte[] getRawInputMessage();

    /**
     * Takes a whole incoming message as bytes and may fail with IOException, so callers must
     * handle a rejected or unreadable message.
     */
    public abstract void addWriteRegisters(byte[] message) throws IOException;

    /**
     * Returns a plain Object, so callers cast according to what was stored under the int key.
     */
    public abstract Object getWriteRegisters(int key);

    /**
     * Read data goes in as any Object but comes back from getReadRegisters as bytes, so the
     * subclass does the conversion.
     */
    public abstract void addReadRegisters(int key, Object data);

    public abstract byte[] getReadRegisters(int key);

    /**
     * The register-based ProcessImage accessors from here on are stubs: ranges and single items
     * come back as null and counts as zero, whatever ref or count is passed.
     */
    public InputRegister[] getInputRegisterRange(int ref, int count) throws IllegalAddressException {
        return null;
    }

    public InputRegister getInputRegister(int ref) throws IllegalAddressException {
        return null;
    }

    public int getInputRegisterCount() {
        return 0;
    }//getInputRegisterCount

    //////////////////////
    // Digital In/Out
    //////////////////////

    public DigitalOut[] getDigitalOutRange(int ref, int count) throws IllegalAddressException {
        // Returns null instead of throwing IllegalAddressException, so callers must check for null
        // themselves.
        return null;
    }//getDigitalOutRange

    public DigitalOut getDigitalOut(int ref) throws IllegalAddressException {
        return null;
    }//getDigitalOut

    public int getDigitalOutCount() {
        return 0;
    }//getDigitalOutCount

    public DigitalIn[] getDigitalInRange(int ref, int count) throws IllegalAddressException {
        return null;
    }

    public DigitalIn getDigitalIn(int ref) throws IllegalAddressException {
        return null;
    }//getDigitalIn

    public int getDigitalInCount() {
        return 0;
    }//getDigitalInCount

    /**
     * Holding registers are not mapped either; getRegisterCount reports zero to match.
     */
    public Register[] getRegisterRange(int ref, int count) throws IllegalAddressException {
        return null;
    }//getRegisterRange

    public Register getRegister(int ref) throws IllegalAddressException {
        return null;
    }//getRegister

    public int getRegisterCount() {
        return 0;
    }//getRegisterCount


    /**
     * Coil ranges come back as null, and getCoilsCount reports zero to match.
     */
    public boolean[] getCoilsRange(int ref, int count) {
        return null;
    }//getCoilsRange

    public int getCoilsCount() {
        return 0;
    }//getCoilsCount

    /**
     * Coil writes are accepted and ignored; the status array is not read.
     */
    public void writeCoils(int ref, boolean[] status) {
    }//writeCoils

    /**
     * Created lazily by the first addPropertyChangeListener call and null until then.
     */
    protected PropertyChangeSupport m_changeSupport;

    /**
     * Adds the specified property-change listener to the internal listener list.
     *
     * @param listener  The listener to add.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {

        // A null listener is ignored rather than registered under each of the thirteen names.
        if (listener == null) {
            return;
        }

        // The lazy creation happens inside this synchronized method, so two first calls cannot
        // each create their own support object.
        if (m_changeSupport == null) {
            m_changeSupport = new PropertyChangeSupport(this);
        }

        // The listener is registered separately for each event name, not as a listener for all
        // properties. Adding the same listener twice registers it twice per name, so it is
        // notified twice per event.
        m_changeSupport.addPropertyChangeListener(DATA_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(STROBE_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(LAYER_ADD_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(FILMSTACK_CHANGE_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(MAX_INTENSITY_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(SET_INTENSITY_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(LOAD_CALIBRATION_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(UNKNOWN_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(RAW_DATA_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(DATA_CALC_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(MEMORY_STATUS_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(RECIPES_LIST_REQUEST_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(FILMSTACK_LIST_REQUEST_PROPERTY, listener);
    }

    /**
     * Removes the specified property-change listener from the internal listener list.
     *
     * @param listener  The listener to remove.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {

        // With no listener ever added there is nothing to remove, so a null support object is
        // simply skipped.
        if (listener == null || m_changeSupport == null) {
            return;
        }

        // Each call takes away one registration per name, so a listener added twice needs two
        // removals to stop it being notified.
        m_changeSupport.removePropertyChangeListener(DATA_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(STROBE_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(LAYER_ADD_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(FILMSTACK_CHANGE_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(MAX_INTENSITY_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(SET_INTENSITY_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(LOAD_CALIBRATION_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(UNKNOWN_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(RAW_DATA_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(DATA_CALC_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(MEMORY_STATUS_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(RECIPES_LIST_REQUEST_PROPERTY, listener);
        m_changeSupport.removePropertyChangeListener(FILMSTACK_LIST_REQUEST_PROPERTY, listener);
    }

    /**
     * Subclasses call this to notify listeners; the boolean old and new values follow
     * PropertyChangeSupport, which sends nothing when they are equal. For example, (DATA_PROPERTY,
     * false, true) notifies, while (DATA_PROPERTY, true, true) does not.
     */
    protected void firePropertyChange(String property, boolean olds, boolean news) {

        // The field is read once into a local, so the null check and the fire call use the same
        // reference even though this method is not synchronized.
        PropertyChangeSupport changeSupport = m_changeSupport;
        if (changeSupport == null) {
            return;
        }

        // Only listeners registered under this exact property name are notified.
        changeSupport.firePropertyChange(property, olds, news);
    }


}
