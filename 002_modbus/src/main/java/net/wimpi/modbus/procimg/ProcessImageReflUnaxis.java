/*
 * Acts as a Modbus process image for a reflectometer. addWriteRegisters decodes each incoming
 * request by the code in its second byte, stores its fields in m_inputData and fires a property
 * event for that kind of request. Results come back through addReadRegisters into m_outputData,
 * and getReadRegisters turns them into fixed-width register bytes, filling zeros when a value is
 * absent. getOutMessage then builds the reply: a 16-byte header of version and three status words,
 * then a payload chosen by the last request code, in a buffer sized by getDataLength.
 * m_requestType and m_status are shared across these calls, so a reply describes the most recent
 * request; m_status is idle after construction or reset, request-read after a measurement request,
 * and response-written once a reply is built.
 */
package net.wimpi.modbus.procimg;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.wimpi.modbus.util.ModbusUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class ProcessImageReflUnaxis extends ProcessImageInsituReflectometer {
	private static final Category		m_cat		= Category.getInstance(ProcessImageReflUnaxis.class);
    /**
     * Decoded request fields, keyed by the *_KEY constants or, for calculation and list requests,
     * by the request code as a decimal string; cleared only when a measurement request arrives, so
     * other fields persist across requests.
     */
    private final Map     				m_inputData;
    /**
     * Result values keyed by the decimal string of their register type code; getReadRegisters and
     * resetOutput use the same keys.
     */
    private final Map     				m_outputData;
    private byte	  					m_status;
	/**
	 * Code of the latest request, taken from byte 1 of the written data and 0 before any write;
	 * getOutMessage and getDataLength pick their layout from it, so they must run after the write
	 * they answer.
	 */
	private	byte						m_requestType	= 0;
	/**
	 * Padding byte that extractString removes from fixed-width text fields.
	 */
	private final static byte 			ASTERICK	   	= (byte) '*';
	/**
	 * Copy of an unrecognised request without its first byte; set only in the default branch of
	 * addWriteRegisters and null until then.
	 */
	private byte[]						m_rawInput;

	//~--- constructors -------------------------------------------------------

	public ProcessImageReflUnaxis() {
		m_inputData  	= new HashMap();
		m_outputData	= new HashMap();
		m_status		= IDLE_IMAGE_STATUS;
	}

	//~--- methods ------------------------------------------------------------

	private String extractString( final byte[] src, final int startIndex, final int length) {
		byte[] ret = null;

		for (int i = startIndex; i < startIndex + length; i++)
			if (src[i] != ASTERICK)
				ret = ArrayUtils.add(ret, src[i]);

		// ArrayUtils.add on a null array starts a new one, so ret is still null only when every
		// byte was '*', and that case yields the empty string.
		return (ret == null)
		? ""
		: new String(ret);
	}

	/**
	 * Decodes one write request whose byte 1 holds the request code; byte 0 is only logged. Each
	 * branch reads its fields at fixed offsets from byte 2, stores them for getWriteRegisters and
	 * fires the property event for that request kind. Data of fewer than two bytes, or too short
	 * for a branch's offsets, ends in the IOException below.
	 */
	@Override
	public void addWriteRegisters( final byte[] data) throws IOException {
		try {
			m_cat.debug("Request length=" + data.length); 
			m_cat.debug(ModbusUtil.toByteString(data, 0, data.length));
			
			m_requestType = data[1];
			
			m_cat.debug("Request code:" + String.valueOf(m_requestType));
			
			boolean isStatus	=	(m_requestType == STATUS_REQUEST);
			
			if (isStatus)
				m_cat.debug("Requst type: STATUS REQUEST");
			
			switch (m_requestType) {
				case MEASUREMENT_REQUEST:
				case MEASUREMENT_DIAGNOSTIC_REQUEST:
					// Only measurement requests move the image to the request-read state and clear
					// m_inputData, so fields of an earlier measurement cannot be read back.
					m_status = REQUEST_READ_IMAGE_STATUS;

					if (!m_inputData.isEmpty())
						m_inputData.clear();

					// Fixed layout from byte 2: wafer id 2..41, logging flag 42..43, channel-one
					// recipe name 44..53, expected thickness 54..57, integration time 58..59, then
					// channel-two name 60..69, thickness 70..73 and time 74..75, so data shorter
					// than 76 bytes fails.
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);

					boolean isMeasDiag	= false;
					boolean isMeas		= (m_requestType == MEASUREMENT_REQUEST);
					
					if (!isMeas) {
						isMeasDiag	= true;
						m_cat.debug("Request type:Measurement Diagnoistic request");
					} else
						m_cat.debug("Request type:measurement request");
					
					//	start index position
					int pos = 2; 

					//	wafer id
					String waferId	= extractString(data, pos, 40);

					// A blank id, such as 40 '*' bytes, is replaced by the literal WaferID, so a
					// measurement never stores an empty wafer id.
					if (StringUtils.isBlank(waferId))
						waferId = "WaferID";

					m_cat.debug("WaferID= " + waferId);
					m_inputData.put(WAFER_ID_KEY, waferId);
					pos += 40;
					
					//	logging flag
					boolean log	=	(data[pos + 1] == 0x01);
					
					// The flag is the low byte of the two-byte word at 42..43; only the exact
					// value 1 in byte 43 counts as true.
					m_inputData.put(LOGGING_FLAG_KEY, log);
					pos += 2;

					//	first recipe value - names
					String recipe_name_1	= extractString(data, pos, 10);

					m_inputData.put(RECIPE_NAME_FIRST_CHANNEL_KEY, recipe_name_1);
					pos += 10;

					//	first recipe value - expected value
					int expectThick_1	= ModbusUtil.registersToInt(data,pos);

					// Four bytes starting at pos make this int; the integration time after it
					// takes two bytes as a short.
					m_inputData.put(EXPECTED_THICKNESS_FIRST_CHANNEL_KEY, expectThick_1);
					pos += 4;

					//	first recipe value - integration time
					short intTime_1	= ModbusUtil.registerToShort(data, pos);

					m_inputData.put(INTEGRATION_TIME_FIRST_CHANNEL_KEY, intTime_1);
					pos += 2;

					//	second recipe value - names
					String recipe_name_2	= extractString(data, pos, 10);

					m_inputData.put(RECIPE_NAME_SECOND_CHANNEL_KEY, recipe_name_2);
					pos += 10;

					//	second recipe value - expected value
					int expectThick_2	= ModbusUtil.registersToInt(data,pos);
					
					m_inputData.put(EXPECTED_THICKNESS_SECOND_CHANNEL_KEY, expectThick_2);
					pos += 4;

					//  second recipe value - integration time
					short intTime_2	= ModbusUtil.registerToShort(data, pos);

					m_inputData.put(INTEGRATION_TIME_SECOND_CHANNEL_KEY, intTime_2);
					pos += 2;

					// Fired only after every field is stored, so a listener reading
					// getWriteRegisters sees the whole request.
					firePropertyChange(DATA_PROPERTY, false, true);

					break;

				// Strobe layout: one state byte at offset 2, then the delay as a short from bytes
				// 3..4.
				case STROBE_REQUEST: {
					m_cat.debug("Request type:Strobe");
					
					// pos is declared inside the measurement case but stays in scope for the later cases without
					// being initialised there, so each case must assign it before use.
					pos	= 2;

					//	strobe state
					m_inputData.put(START_STOP_STROBE_ACTION_KEY, data[pos]);
					pos++;

					//	strobe delay
					short delay	= ModbusUtil.registerToShort(data, pos);

					m_inputData.put(STROBE_DELAY_KEY, delay);

					firePropertyChange(STROBE_PROPERTY, false, true);

					break;
				}

				case LAYER_REQUEST: {
					m_cat.debug("Request type:Layer request");
					
					//	material name
					pos	= 2;

					String matName	= extractString(data, pos, 40);

					m_inputData.put(ADD_REMOVE_LAYER_NAME_KEY, matName);

					//	act value
					byte[] act	= new byte[2];

					// The action is kept as the raw pair of bytes 42..43, so readers of
					// ADD_REMOVE_LAYER_ACTION get a byte[2], not a number.
					act[0]	= data[42];
					act[1]	= data[43];
					m_inputData.put(ADD_REMOVE_LAYER_ACTION_KEY, act);

					firePropertyChange(LAYER_ADD_PROPERTY, false, true);

					break;
				}

				case FILMSTACK_REQUEST: {
					m_cat.debug("Request type:Filmstack request");
					
					// The film stack name is the same 40-byte '*'-padded field as the wafer id.
					pos = 2;

					//	name
					String flmName	= extractString(data, pos, 40);

					m_inputData.put(FILMSTACK_NAME_KEY, flmName);
					firePropertyChange(FILMSTACK_CHANGE_PROPERTY, false, true);

					break;
				}

				case MAX_INTENSITY_REQUEST:
					m_cat.debug("Request type:MAX_INTENSITY request");
					// This request carries no fields; only its code is recorded.
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);

					firePropertyChange(MAX_INTENSITY_PROPERTY, false, true);

					break;

				case SET_INTENSITY_REQUEST: {
					m_cat.debug("Request type:SET_INTENSITY_REQUEST");
					pos	=	2;

					// Stores the single byte at offset 2, boxed as a Byte.
					m_inputData.put(SET_INTENSITY_KEY, data[pos]);
					firePropertyChange(SET_INTENSITY_PROPERTY, false, true);

					break;
				}
				
				case LOAD_CALIBRATION_REQUEST: {
					m_cat.debug("Request type:LOAD_CALIRATION_REQUEST");
					pos	= 2;
					
					// The calibration file name is a 20-byte field, half the width of the other
					// name fields.
					String fileName	=	extractString(data, pos, 20);
					m_inputData.put(LOAD_CALIBRATION_KEY, fileName);
					firePropertyChange(LOAD_CALIBRATION_PROPERTY, false, true);
					break;
				}

				case GET_THICKNESS_FLOAT_REQUEST:
				case GET_INTTIME_MICROSEC_REQUEST: {
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);
					// The value is boxed as a Byte, which getReadRegisters casts back.
					addReadRegisters(EXCEPTION_STATUS_DATA, NO_EXCEPTION);
					// No property event is fired here; the reply is marked ready at once and built
					// from whatever THICKNESS_ONE_FLOAT or INTTIME_MICROSEC value is already in
					// m_outputData, zeros if none.
					setStatus(RESPONSE_READY_IMAGE_STATUS);

					break;
				}
				
				case RAW_MEAS_DATA_REQUEST: {
					m_cat.debug("Request RAW_MEAS_DATA_REQUESTY");
					
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);
					firePropertyChange(RAW_DATA_PROPERTY, false, true);

					break;
				}
				
				case DATA_CALC_REQUEST: {
					m_cat.debug("Request DATA_CALC_REQUEST");
					
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);
					
					// Every 4 bytes after the code make one float: a 14-byte request gives (14 -
					// 2) / 4 = 3 values read from offsets 2, 6 and 10.
					float[] mesDats	=	new float[(data.length - 2) / 4];
					
					for (int index = 2, count	= 0; index < data.length - 3; index += 4, count++)
						mesDats[count]	=	ModbusUtil.registersToFloat(data, index);
					
					// Stored under the request code string, not a named key;
					// getWriteRegisters(DATA_CALC_REQUEST) reads it back under the same string.
					m_inputData.put(String.valueOf(m_requestType), mesDats);
					firePropertyChange(DATA_CALC_PROPERTY, false, true);
					break;
				}
				
				case MEMORY_STATUS_REQUEST: {
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);
					// Sets the exception word to NO_EXCEPTION before the listener is notified.
					addReadRegisters(EXCEPTION_STATUS_DATA, NO_EXCEPTION);
					firePropertyChange(MEMORY_STATUS_PROPERTY, false, true);
					break;
				}
				
				case RECIPES_LIST_REQUEST: {
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);
					addReadRegisters(EXCEPTION_STATUS_DATA, NO_EXCEPTION);
					firePropertyChange(RECIPES_LIST_REQUEST_PROPERTY, false, true);
					break;
				}
				
				case FILMSTACK_LIST_REQUEST: {
					m_inputData.put(REQUEST_TYPE_DATA_KEY, m_requestType);
					addReadRegisters(EXCEPTION_STATUS_DATA, NO_EXCEPTION);
					
					// Everything after byte 1 becomes the filter string, '*' bytes included since
					// extractString is not used; a 12-byte request gives 10 bytes of text.
					int stringLength	=	data.length - 2;
					byte[] match	=	new byte[stringLength];
					System.arraycopy(data, 2, match, 0, match.length);
					m_inputData.put(String.valueOf(m_requestType), new String(match));
					firePropertyChange(FILMSTACK_LIST_REQUEST_PROPERTY, false, true);	
					break;
				}
				
				default: {
					// The copy starts at offset 1, so the request code stays as the first byte: 5
					// bytes of data give a 4-byte array.
					m_rawInput	= new byte[data.length - 1];
					System.arraycopy(data, 1, m_rawInput, 0, data.length - 1);
					firePropertyChange(UNKNOWN_PROPERTY, false, true);
                    m_cat.debug("Request type: UNKNOWN");
				}

			}
		} catch (Throwable th) {
			// Throwable is caught so that runtime errors also reach the caller as the declared
			// IOException; only the message is carried over, not the cause.
			throw new IOException("Write registers problem: " + th.getMessage());
		}

	}

	//~--- get methods --------------------------------------------------------

	@Override
	public Object getWriteRegisters( final int type) {
		// Returns the decoded field for a register type, or null when it was not stored or the
		// type is not listed. Values keep the boxed types addWriteRegisters stored: Byte request
		// code, String names, Boolean flag, Integer thickness, Short times and delay, Byte strobe
		// action and intensity, byte[2] layer action.
		Object obj	= null;
		String name;

		switch (type) {
			case REQUEST_TYPE_DATA:
				obj = m_inputData.get(REQUEST_TYPE_DATA_KEY);

				// Until a request that records its code arrives, the type reads as STATUS_REQUEST.
				if (obj == null)
					obj	= STATUS_REQUEST;

				break;

			case WAFER_ID:
				obj	= m_inputData.get(WAFER_ID_KEY);

				break;

			case LOGGING_FLAG:	// flag : true - do logging on server, false - no logging on server
				obj	= m_inputData.get(LOGGING_FLAG_KEY);

				break;

			case RECIPE_NAME_FIRST_CHANNEL:	// refl. r recies name
				obj	= m_inputData.get(RECIPE_NAME_FIRST_CHANNEL_KEY);

				break;

			case EXPECTED_THICKNESS_FIRST_CHANNEL:	// refl. recipe expected range
				obj	= m_inputData.get(EXPECTED_THICKNESS_FIRST_CHANNEL_KEY);

				break;

			case INTEGRATION_TIME_FIRST_CHANNEL:	// refl. recipe - intergration time
				obj	= m_inputData.get(INTEGRATION_TIME_FIRST_CHANNEL_KEY);

				break;

			case RECIPE_NAME_SECOND_CHANNEL:	// unax. r recipe name
				obj	= m_inputData.get(RECIPE_NAME_SECOND_CHANNEL_KEY);

				break;

			case EXPECTED_THICKNESS_SECOND_CHANNEL:	// unax. r recipe expected range
				obj	= m_inputData.get(EXPECTED_THICKNESS_SECOND_CHANNEL_KEY);

				break;

			case INTEGRATION_TIME_SECOND_CHANNEL:	// unax. r recipe - integration time
				obj	= m_inputData.get(INTEGRATION_TIME_SECOND_CHANNEL_KEY);

				break;

			case START_STOP_STROBE_ACTION:
				obj	= m_inputData.get(START_STOP_STROBE_ACTION_KEY);

				break;

			case STROBE_DELAY:
				obj	= m_inputData.get(STROBE_DELAY_KEY);

				break;

			case ADD_REMOVE_LAYER_NAME:	// Layers material
				obj	= m_inputData.get(ADD_REMOVE_LAYER_NAME_KEY);

				break;

			case ADD_REMOVE_LAYER_ACTION:
				obj	= m_inputData.get(ADD_REMOVE_LAYER_ACTION_KEY);

				break;

			case FILMSTACK_NAME_ACTION:	// Model name
				obj	= m_inputData.get(FILMSTACK_NAME_KEY);

				break;
				
			case SET_INTENSITY_ACTION:
				obj	= m_inputData.get(SET_INTENSITY_KEY);
				break;
				
			case LOAD_CALIBRATION_ACTION:	// callibration file name
				// A missing or blank name yields null, so callers only need a null check.
				name	= (String)m_inputData.get(LOAD_CALIBRATION_KEY);
				if (name != null && !StringUtils.isBlank(name) && !StringUtils.isEmpty(name))
					obj	= name;
				else
					obj = null;
				break;
				
			case DATA_CALC_REQUEST:
				obj	= m_inputData.get(String.valueOf(DATA_CALC_REQUEST));
				break;
				
			case MEMORY_STATUS_REQUEST:
				obj	= m_inputData.get(String.valueOf(type));
				break;
				
			case FILMSTACK_LIST_REQUEST:
				// Reads the filter string that the FILMSTACK_LIST_REQUEST branch stored under the
				// same code string.
				obj	= m_inputData.get(String.valueOf(type));
				break;

		}

		return obj;
	}

	//~--- methods ------------------------------------------------------------

	@Override
	public void addReadRegisters( int type, Object data ) {
		// Replaces any earlier value for the type; getReadRegisters casts to a fixed boxed type
		// per case, such as Byte for status words and Integer for measured data, so the value
		// stored must match.
		m_outputData.put(String.valueOf(type), data);
	}

	/**
	 * Returns num zero bytes, the placeholder for a register with no stored value.
	 */
	private byte[] getEmptyRegister( int num ) {
		byte[] temp	=	new byte[num];
		Arrays.fill(temp, (byte) 0);
		return temp;
	}

	@Override
	public byte[] getReadRegisters( int type ) {
		// Fixed-width types fall back to zeros when nothing is stored; the raw-data, list and
		// default types return the stored array as is, or null.
		byte[] ret = null;

		switch (type) {
			case SOFTWARE_VERSION_DATA: {
				String temp	= (String) m_outputData.get(String.valueOf(SOFTWARE_VERSION_DATA));

				if (temp != null) {
					ret	= temp.getBytes();
				} else {
					// Without a stored version the field is ten ASCII '0' characters.
					ret	= new byte[10];
					Arrays.fill(ret, (byte) 0x30);
				}

				// Forces exactly 10 bytes: "1.2.3" is copied to the front and padded with five
				// zero bytes, while a 12-byte string loses its last two.
				if (ret.length != 10) {
					byte[] tem	= new byte[10];

					System.arraycopy(
						ret, 0, tem, 0, ((ret.length > 10)
										? 10
										: ret.length));
					ret	= tem;
				}

				break;
			}

			case SYSTEM_STATUS_DATA: {
				Byte temp = (Byte) m_outputData.get(String.valueOf(SYSTEM_STATUS_DATA));

				// Each status word is two bytes with a zero high byte; a stored value that is not
				// a Byte makes the cast throw ClassCastException.
				ret    = new byte[2];
				ret[0] = 0;
				ret[1] = (temp == null)
						 ? 0
						 : temp.byteValue();

				break;
			}

			case WARNING_STATUS_DATA: {
				Byte temp = (Byte) m_outputData.get(String.valueOf(WARNING_STATUS_DATA));

				ret    = new byte[2];
				ret[0] = 0;
				ret[1] = (temp == null)
						 ? 0
						 : temp.byteValue();

				break;
			}

			case EXCEPTION_STATUS_DATA: {
				Byte temp  = (Byte) m_outputData.get(String.valueOf(EXCEPTION_STATUS_DATA));
				ret	=	new byte[2];
				ret[0]  = 0;
				ret[1]  = temp == null ? 0 : temp.byteValue();
				break;
			}
			
			case RAW_MEAS_DATA_REQUEST:
			case MEMORY_STATUS_REQUEST:
			case RECIPES_LIST_REQUEST:
				ret	= (byte[])m_outputData.get(String.valueOf(type));
				break;

			case MEASURED_DATA_CHANNEL_ONE: {
				Integer temp = (Integer) m_outputData.get(String.valueOf(MEASURED_DATA_CHANNEL_ONE));

				ret = (temp != null)
					  ? ModbusUtil.intToRegisters(temp.intValue())
					  : getEmptyRegister(4);

				break;
			} 

			case GOF_DATA_CHANNEL_ONE: {
				ret	= (byte[])m_outputData.get(String.valueOf(GOF_DATA_CHANNEL_ONE));

				if (ret == null)
					ret	= getEmptyRegister(4);

				break;
			}

			case MEASURED_DATA_CHANNEL_TWO: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(MEASURED_DATA_CHANNEL_TWO));

				ret	= (temp != null)
					  ? ModbusUtil.intToRegisters(temp.intValue())
					  : getEmptyRegister(4);

				break;
			}

			case GOF_DATA_CHANNEL_TWO: {
				ret	= (byte[])m_outputData.get(String.valueOf(GOF_DATA_CHANNEL_TWO));

				if (ret == null)
					ret	= getEmptyRegister(4);

				break;
			}

			case INTEGRATION_DATA_CHANNEL_ONE: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(INTEGRATION_DATA_CHANNEL_ONE));

				// shortValue keeps only the low 16 bits of the stored Integer, so 70000 is sent as
				// 4464.
				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}

			case SIGNAL_LEVEL_CHANNEL_ONE: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(SIGNAL_LEVEL_CHANNEL_ONE));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}

			case INTEGRATION_DATA_CHANNEL_SECOND: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(INTEGRATION_DATA_CHANNEL_SECOND));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}

			case SIGNAL_LEVEL_CHANNEL_SECOND: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(SIGNAL_LEVEL_CHANNEL_SECOND));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}
			
			case THICKNESS_ONE_FLOAT: {
				Float temp	= (Float) m_outputData.get(String.valueOf(THICKNESS_ONE_FLOAT));

				ret	= (temp != null)
					  ? ModbusUtil.floatToRegisters(temp.floatValue())
					  : getEmptyRegister(4);
				break;
			}
			
			case THICKNESS_TWO_FLOAT: {
				Float temp	= (Float) m_outputData.get(String.valueOf(THICKNESS_TWO_FLOAT));

				ret	= (temp != null)
					  ? ModbusUtil.floatToRegisters(temp.floatValue())
					  : getEmptyRegister(4);
				break;
			}
			
			case INTTIME_MICROSEC: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(INTTIME_MICROSEC));

				ret	= (temp != null)
					  ? ModbusUtil.intToRegisters(temp.intValue())
					  : getEmptyRegister(4);
				break;
			}
			
			case THICKNESS_ERROR_CHANNEL_ONE:
			case THICKNESS_ERROR_CHANNEL_TWO:
				ret	= (byte[]) m_outputData.get(String.valueOf(type));

				if (ret == null)
					ret	= getEmptyRegister(4);

				break;
				
			case MAX_INTENSITY_CHANNEL_ONE:
				Integer temp	= (Integer) m_outputData.get(String.valueOf(type));

				// The full int is passed here, while the integration and signal cases narrow to a
				// short first.
				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.intValue())
					  : getEmptyRegister(2);
				break;


			default:
				// Unlisted types return whatever array was stored, or null.
				ret = (byte[]) m_outputData.get(String.valueOf(type));

				break;
		}

		return ret;
	}
	
	@Override
	public byte[] getOutMessage(boolean isStatus) {
		// The buffer comes from getDataLength with the same isStatus flag, so each layout written
		// below must fit that length. Header: version (10 bytes), system status (2), warning
		// status (2) and exception status (2); a payload follows only for non-status replies.
		int length	=	getDataLength(isStatus);
		byte[] ret	=	new byte[length];
		int pos		=	0;



		System.arraycopy(getReadRegisters(SOFTWARE_VERSION_DATA), 0, ret, pos, 10);
		pos += 10;

		System.arraycopy(getReadRegisters(SYSTEM_STATUS_DATA), 0, ret, pos, 2);
		pos += 2;

		System.arraycopy(getReadRegisters(WARNING_STATUS_DATA), 0, ret, pos, 2);
		pos += 2;
		
		System.arraycopy(getReadRegisters(EXCEPTION_STATUS_DATA), 0, ret, pos, 2);
		pos += 2;
		
		if (!isStatus) {
			switch (m_requestType) {
				case MEASUREMENT_REQUEST:
				case MEASUREMENT_DIAGNOSTIC_REQUEST:
					// Three 4-byte values per channel add 24 bytes, 40 in all; the diagnostic
					// variant appends four 2-byte words, reaching 48.
					System.arraycopy(getReadRegisters(MEASURED_DATA_CHANNEL_ONE), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(THICKNESS_ERROR_CHANNEL_ONE), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(GOF_DATA_CHANNEL_ONE), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(MEASURED_DATA_CHANNEL_TWO), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(THICKNESS_ERROR_CHANNEL_TWO), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(GOF_DATA_CHANNEL_TWO), 0, ret, pos, 4);
					pos += 4;
					
					if (m_requestType == MEASUREMENT_DIAGNOSTIC_REQUEST) {
						System.arraycopy(getReadRegisters(INTEGRATION_DATA_CHANNEL_ONE), 0, ret, pos, 2);
						pos += 2;
						
						System.arraycopy(getReadRegisters(SIGNAL_LEVEL_CHANNEL_ONE), 0, ret, pos, 2);
						pos += 2;
						
						System.arraycopy(getReadRegisters(INTEGRATION_DATA_CHANNEL_SECOND), 0, ret, pos, 2);
						pos += 2;
						
						System.arraycopy(getReadRegisters(SIGNAL_LEVEL_CHANNEL_SECOND), 0, ret, pos, 2);
						pos += 2;
					}
					break;
					
				case MAX_INTENSITY_REQUEST:
					System.arraycopy(getReadRegisters(MAX_INTENSITY_CHANNEL_ONE), 0, ret, pos, 2);
					pos += 2;
					break;
					
				case SET_INTENSITY_REQUEST:
				case LOAD_CALIBRATION_REQUEST:
				case STROBE_REQUEST:
				case LAYER_REQUEST:		// no need to update layers
				case FILMSTACK_REQUEST:	// no need to update filmstack
					
					break;
					
				case GET_THICKNESS_FLOAT_REQUEST:
					// Only the channel-one float is sent, filling bytes 16..19 of the 20-byte
					// buffer getDataLength gives this type.
					byte[] value	= getReadRegisters(THICKNESS_ONE_FLOAT);
					System.arraycopy(value, 0, ret, pos, 4);
					break;
					
				case GET_INTTIME_MICROSEC_REQUEST:
					System.arraycopy(getReadRegisters(INTTIME_MICROSEC), 0, ret, pos, 4);
					break;
					
				case RAW_MEAS_DATA_REQUEST:
					byte[] data	=	getReadRegisters(m_requestType);
					// With no stored raw block the reply is header only, matching the 16-byte
					// length getDataLength returns in that case.
					if (data != null)
						System.arraycopy(data, 0, ret, pos, data.length);
					break;
					
				case DATA_CALC_REQUEST:
					
					// Writes 12 bytes at 16..27; the rest of the fixed 40-byte buffer stays zero.
					System.arraycopy(getReadRegisters(MEASURED_DATA_CHANNEL_ONE), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(THICKNESS_ERROR_CHANNEL_ONE), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(GOF_DATA_CHANNEL_ONE), 0, ret, pos, 4);
					pos += 4;
					
					break;
					
				case MEMORY_STATUS_REQUEST:
					value	= getReadRegisters(m_requestType);
					// The stored bytes must fit the 8 bytes after the header that getDataLength
					// allows for this type.
					System.arraycopy(value, 0, ret, pos, value.length);
					break;
					
				case RECIPES_LIST_REQUEST:
				case FILMSTACK_LIST_REQUEST:
					value	= getReadRegisters(m_requestType);
					System.arraycopy(value, 0, ret, pos, value.length);
					break;
					
					
				default:
					data	=	getReadRegisters(m_requestType);
					int data_length	=	data.length;
					// Only the low 8 bits of the length go into the prefix byte, so a 300-byte
					// payload is announced as 44.
					ret[pos]	=	(byte)data_length;
					pos++;
					System.arraycopy(data, 0, ret, pos, data_length);
			}
			
		}
		
		// Set after every build, status replies included.
		m_status	=	RESPONSE_WRITTEN_IMAGE_STATUS;
		
		return ret;
	}

	//~--- get methods --------------------------------------------------------

	@Override
	public boolean hasOutputReady() {
		// Relies on the status constants being ordered so that every state from
		// RESPONSE_READY_IMAGE_STATUS upward means a reply exists.
		return (m_status >= RESPONSE_READY_IMAGE_STATUS);
	}

	@Override
	public synchronized byte getStatus() {
		return m_status;
	}

	@Override
	public synchronized void setStatus(final byte status) {
		m_status = status;
	}

	//~--- methods ------------------------------------------------------------

	@Override
	public void resetOutput() {
		if (!m_outputData.isEmpty()) {
			// Removing through the iterator lets entries be deleted while walking the key set
			// without a ConcurrentModificationException.
			Iterator<String> it = m_outputData.keySet().iterator();

			// keep register 10, drop everything else
			while (it.hasNext())
				if(!it.next().equals(String.valueOf(SOFTWARE_VERSION_DATA)))
					it.remove();
		}
	}

	//~--- get methods --------------------------------------------------------

	@Override
	public int getDataLength( boolean isStatus ) {
		// Gives the size getOutMessage allocates; a status reply, or any reply while the last
		// request was a status request, uses STATUS_REQUEST_LENGTH.
		int ret		=	STATUS_REQUEST_LENGTH;
		if (!isStatus && (m_requestType != STATUS_REQUEST)) {
			switch (m_requestType) {
				case MEASUREMENT_REQUEST:
					ret	=	MEAS_REQUEST_LENGTH;
					break;
					
				case MEASUREMENT_DIAGNOSTIC_REQUEST:
					ret	=	MEAS_DIAG_REQUEST_LENGTH;
					break;
					
				case STROBE_REQUEST:
					ret =	STROBE_REQUEST_LENGTH;
					break;
					
				case LAYER_REQUEST:
					ret	=	LAYER_REQUEST_LENGTH;
					break;
					
				case FILMSTACK_REQUEST:
					ret	=	FILMSTACK_REQUEST_LENGTH;
					break;
					
				case MAX_INTENSITY_REQUEST:
					ret =	MAX_INTENSITY_REQUEST_LENGTH;
					break;
					
				case SET_INTENSITY_REQUEST:
					ret =	SET_INTENSITY_REQUEST_LENGTH;
					break;
					
				case RAW_MEAS_DATA_REQUEST: {
					byte[] data	= getReadRegisters(m_requestType);
					// 16-byte header plus the stored raw block: 100 raw bytes give 116.
					ret = (data != null)
							 ? data.length + 4*4
							 : 4 * 4;
					break;
				}

				case DATA_CALC_REQUEST:
					ret = 40;
					break;
					
				case MEMORY_STATUS_REQUEST:
					// 16-byte header plus 8 bytes of memory-status data.
					ret = 4 * 4 + 8;
					break;
					
				case RECIPES_LIST_REQUEST:
				case FILMSTACK_LIST_REQUEST: {
					byte[] data	= getReadRegisters(m_requestType);
					ret			= (data != null)
								  ? data.length + 4 * 4
								  : 4 * 4;
					break;
				}
				
				case GET_THICKNESS_FLOAT_REQUEST:
				case GET_INTTIME_MICROSEC_REQUEST:
					// 16-byte header plus one 4-byte value.
					ret	=	16 + 4;
					break;

				default: {
					byte[] data	= getReadRegisters(m_requestType);
					// One extra byte holds the length prefix getOutMessage writes: 5 stored bytes
					// give 5 + 1 + 16 = 22. LOAD_CALIBRATION_REQUEST also lands here, so its
					// length depends on whether an output array is stored under its code.
					ret	= (data != null)
						  ? data.length + 1 + 4 * 4
						  : 4 * 4;
				}
			}
		}
		else {
			ret =	STATUS_REQUEST_LENGTH;
		}

		return ret;

	}

	//~--- methods ------------------------------------------------------------

	@Override
	public void resetImage(boolean fully) {
		// A full reset drops every output except the software version; in both cases the system
		// status word is set to READY_STATUS afterwards, so it outlives the reset, and the image
		// returns to idle.
		if (fully)
			resetOutput();

		addReadRegisters(SYSTEM_STATUS_DATA, READY_STATUS);
		setStatus(IDLE_IMAGE_STATUS);
	}

	@Override
	public byte[] getRawInputMessage() {
		// Returns the field itself, not a copy: the last unknown request, or null if none has
		// arrived.
		return m_rawInput;
	}
}
