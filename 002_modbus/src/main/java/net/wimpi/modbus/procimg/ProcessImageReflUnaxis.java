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

/**
 * Decodes write requests by type into m_inputData under decimal string keys, and builds replies
 * from the registers held in m_outputData.
 */
public class ProcessImageReflUnaxis extends ProcessImageInsituReflectometer {
	private static final Category		m_cat		= Category.getInstance(ProcessImageReflUnaxis.class);
    private final Map     				m_inputData;
    private final Map     				m_outputData;
    private byte	  					m_status;
	private	byte						m_requestType	= 0;
	/**
	 * Padding byte that extractString removes from text fields.
	 */
	private final static byte 			ASTERICK	   	= (byte) '*';
	private byte[]						m_rawInput;

	//~--- constructors -------------------------------------------------------

	public ProcessImageReflUnaxis() {
		m_inputData  	= new HashMap();
		m_outputData	= new HashMap();
		m_status		= 0;
	}

	//~--- methods ------------------------------------------------------------

	private String extractString( final byte[] src, final int startIndex, final int length) {
		byte[] ret = null;

		// A window that runs past the end of src throws, and addWriteRegisters turns this into an
		// IOException.
		for (int i = startIndex; i < startIndex + length; i++)
			if (src[i] != ASTERICK)
				ret = (byte[]) ArrayUtils.add(ret, src[i]);

		return (ret == null)
		? ""
		: new String(ret);
	}

	@Override
	public void addWriteRegisters( final byte[] data) throws IOException {
		try {
			m_cat.debug("Request length=" + data.length); 
			m_cat.debug(ModbusUtil.toByteString(data, 0, data.length));
			
			// The request type is the second byte; the first byte is not read here.
			m_requestType = data[1];
			
			m_cat.debug("Request code:" + String.valueOf(m_requestType));
			
			boolean isStatus	=	(m_requestType == 0);
			
			if (isStatus)
				m_cat.debug("Requst type: STATUS REQUEST");
			
			switch (m_requestType) {
				case 1:				// measurement request
				case 2:				// measurement diagnostic request
					// Status 1 keeps hasOutputReady false until something sets the status to 2 or
					// higher.
					m_status = 1;

					// Only measurement requests clear the map; other request types overwrite just
					// their own keys and leave earlier values in place.
					if (!m_inputData.isEmpty())
						m_inputData.clear();

					m_inputData.put("0", m_requestType);

					boolean isMeasDiag	= false;
					boolean isMeas		= (m_requestType == 0x01);
					
					if (!isMeas) {
						isMeasDiag	= true;
						m_cat.debug("Request type:Measurement Diagnoistic request");
					} else
						m_cat.debug("Request type:measurement request");
					
					//	start index position
					int pos = 2; 

					//	wafer id
					String waferId	= extractString(data, pos, 40);

					if (StringUtils.isBlank(waferId))
						waferId = "WaferID";

					m_cat.debug("WaferID= " + waferId);
					m_inputData.put("100", waferId);
					// The 40-byte wafer id field spans offsets 2 to 41, so the logging flag
					// register starts at 42 and only its low byte, data[43], is tested.
					pos += 40;
					
					//	logging flag
					boolean log	=	(data[pos + 1] == 0x01);
					
					m_inputData.put("101", log);
					pos += 2;

					//	first recipe value - names
					String recipe_name_1	= extractString(data, pos, 10);

					m_inputData.put("1", recipe_name_1);
					pos += 10;

					//	first recipe value - expected value
					int expectThick_1	= ModbusUtil.registersToInt(data,pos);

					m_inputData.put("2", expectThick_1);
					pos += 4;

					//	first recipe value - integration time
					short intTime_1	= ModbusUtil.registerToShort(data, pos);

					m_inputData.put("3", intTime_1);
					pos += 2;

					//	second recipe value - names
					String recipe_name_2	= extractString(data, pos, 10);

					m_inputData.put("4", recipe_name_2);
					pos += 10;

					//	second recipe value - expected value
					int expectThick_2	= ModbusUtil.registersToInt(data,pos);
					
					m_inputData.put("5", expectThick_2);
					pos += 4;

					//  second recipe value - integration time
					short intTime_2	= ModbusUtil.registerToShort(data, pos);

					m_inputData.put("6", intTime_2);
					pos += 2;

					// Fired only after every field is stored, so listeners reading
					// getWriteRegisters see the whole request; false to true always differs, so
					// the event is never suppressed.
					firePropertyChange("DATA_RECEIVED", false, true);

					break;

				case 3: {    	// strobe request
					m_cat.debug("Request type:Strobe");
					
					// pos is declared inside case 1 but stays in scope for the later cases without
					// being initialised there, so each case must assign it before use.
					pos	= 2;

					//	strobe state
					m_inputData.put("7", data[pos]);
					pos++;

					//	strobe delay
					short delay	= ModbusUtil.registerToShort(data, pos);

					m_inputData.put("8", delay);

					firePropertyChange("STROBE_UPDATE", false, true);

					break;
				}

				case 4: {    	// layer request
					m_cat.debug("Request type:Layer request");
					
					//	material name
					pos	= 2;

					String matName	= extractString(data, pos, 40);

					m_inputData.put("9", matName);

					//	act value
					byte[] act	= new byte[2];

					// Bytes 42 and 43 follow the 40-byte material name at offsets 2 to 41.
					act[0]	= data[42];
					act[1]	= data[43];
					m_inputData.put("10", act);

					firePropertyChange("LAYER_ADD", false, true);

					break;
				}

				case 5: {    	// filmstack request
					m_cat.debug("Request type:Filmstack request");
					
					pos = 2;

					//	name
					String flmName	= extractString(data, pos, 40);

					m_inputData.put("11", flmName);
					firePropertyChange("FILMSTACK_CHANGE", false, true);

					break;
				}

				case 6:				// max intensity
					m_cat.debug("Request type:MAX_INTENSITY request");
					m_inputData.put("0",m_requestType);

					firePropertyChange("MAX_INTENSITY", false, true);

					break;

				case 7: {				// set intensity
					m_cat.debug("Request type:SET_INTENSITY_REQUEST");
					pos	=	2;

					m_inputData.put("12", data[pos]);
					firePropertyChange("SET_INTENSITY", false, true);

					break;
				}
				
				case 8: {				//	load calibration request
					m_cat.debug("Request type:LOAD_CALIRATION_REQUEST");
					pos	= 2;
					
					String fileName	=	extractString(data, pos, 20);
					m_inputData.put("13", fileName);
					firePropertyChange("LOAD_CALIRATION", false, true);
					break;
				}

				case 22: 	// get intensity
				case 23: {	// get integration time
					m_inputData.put("0",m_requestType);
					// The value is boxed as a Byte, which getReadRegisters case 13 casts back.
					addReadRegisters(13, (byte) 0);
					// Status 2 makes the reply ready at once; this type fires no event.
					setStatus((byte) 2);

					break;
				}
				
				case 30: {				// raw data request
					m_cat.debug("Request RAW_MEAS_DATA_REQUESTY");
					
					m_inputData.put("0",m_requestType);
					firePropertyChange("WAW_DATA_PROPERTY", false, true);

					break;
				}
				
				case 31: {				// calculated data request
					m_cat.debug("Request DATA_CALC_REQUEST");
					
					m_inputData.put("0",m_requestType);
					
					// Trailing bytes short of a whole float are ignored; a 14-byte request gives
					// (14 - 2) / 4 = 3 floats, read from offsets 2, 6 and 10.
					float[] mesDats	=	new float[(data.length - 2) / 4];
					
					// index < length - 3 keeps index + 3 inside the array for the 4-byte read.
					for (int index = 2, count	= 0; index < data.length - 3; index += 4, count++)
						mesDats[count]	=	ModbusUtil.registersToFloat(data, index);
					
					m_inputData.put(String.valueOf(m_requestType), mesDats);
					firePropertyChange("CALC_DATA_PROPERTY", false, true);
					break;
				}
				
				case 32: {				// memory allocation request
					m_inputData.put("0",m_requestType);
					addReadRegisters(13, (byte) 0);
					firePropertyChange("MEMORY_STATUS_PROPERTY", false, true);
					break;
				}
				
				case 33: {				// stored recies list request
					m_inputData.put("0",m_requestType);
					addReadRegisters(13, (byte) 0);
					firePropertyChange("RECIPES_LIST_REQUEST_PROPERTY", false, true);
					break;
				}
				
				case 34: {				// stored films list request
					m_inputData.put("0",m_requestType);
					addReadRegisters(13, (byte) 0);
					
					int stringLength	=	data.length - 2;
					byte[] match	=	new byte[stringLength];
					System.arraycopy(data, 2, match, 0, match.length);
					m_inputData.put(String.valueOf(m_requestType), new String(match));
					firePropertyChange("FILMSTACK_LIST_REQUEST_PROPERTY", false, true);	
					break;
				}
				
				default: {
					// The copy starts at byte 1, so the raw message keeps the request type byte as
					// its first element.
					m_rawInput	= new byte[data.length - 1];
					System.arraycopy(data, 1, m_rawInput, 0, data.length - 1);
					firePropertyChange("UNKNOWN_PROPERTY", false, true);
                    m_cat.debug("Request type: UNKNOWN");
				}

			}
		} catch (Throwable th) {
			throw new IOException("Write registers problem: " + th.getMessage());
		}

	}

	//~--- get methods --------------------------------------------------------

	@Override
	public Object getWriteRegisters( final int type) {
		Object obj	= null;
		String name;

		switch (type) {
			case 0:
				obj = m_inputData.get("0");

				if (obj == null)
					obj	= (byte) 0;

				break;

			case 100:		// wafer id
				obj	= m_inputData.get("100");

				break;

			case 101:		// flag : true - do logging on server, false - no logging on server
				obj	= m_inputData.get("101");

				break;

			case 1:				// refl. r recies name
				obj	= m_inputData.get("1");

				break;

			case 2:				// refl. recipe expected range
				obj	= m_inputData.get("2");

				break;

			case 3:				// refl. recipe - intergration time
				obj	= m_inputData.get("3");

				break;

			case 4:				// unax. r recipe name
				obj	= m_inputData.get("4");

				break;

			case 5:				// unax. r recipe expected range
				obj	= m_inputData.get("5");

				break;

			case 6:				// unax. r recipe - integration time
				obj	= m_inputData.get("6");

				break;

			case 7:				// strobe status
				obj	= m_inputData.get("7");

				break;

			case 8:				// strobe delay
				obj	= m_inputData.get("8");

				break;

			case 9:				// Layers material
				obj	= m_inputData.get("9");

				break;

			case 10:			// Layers act
				obj	= m_inputData.get("10");

				break;

			case 11:			// Model name
				obj	= m_inputData.get("11");

				break;
				
			case 12:			// intensity setting
				obj	= m_inputData.get("12");
				break;
				
			case 13:			// callibration file name
				name	= (String)m_inputData.get("13");
				// Blank or empty file names are returned as null, so callers only see a usable
				// name.
				if (name != null && !StringUtils.isBlank(name) && !StringUtils.isEmpty(name))
					obj	= name;
				else
					obj = null;
				break;
				
			case 31:
				obj	= m_inputData.get( String.valueOf(31));
				break;
				
			case 32:
				obj	= m_inputData.get(String.valueOf(type));
				break;
				
			case 34:
				obj	= m_inputData.get(String.valueOf(type));
				break;

		}

		return obj;
	}

	//~--- methods ------------------------------------------------------------

	@Override
	public void addReadRegisters( int type, Object data ) {
		m_outputData.put(String.valueOf(type), data);
	}

	private byte[] getEmptyRegister( int num ) {
		byte[] temp	=	new byte[num];
		Arrays.fill(temp, (byte) 0);
		return temp;
	}

	@Override
	public byte[] getReadRegisters( int type ) {
		byte[] ret = null;

		switch (type) {
			case 10: {
				String temp	= (String) m_outputData.get(String.valueOf(10));

				if (temp != null) {
					ret	= temp.getBytes();
				} else {
					// With no value stored, the field is ten ASCII '0' characters.
					ret	= new byte[10];
					Arrays.fill(ret, (byte) 0x30);
				}

				// Register 10 is always exactly 10 bytes; "ABC" becomes A, B, C followed by seven
				// zero bytes, and longer text is cut to 10.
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

			case 11: {
				Byte temp = (Byte) m_outputData.get(String.valueOf(11));

				ret    = new byte[2];
				ret[0] = 0;
				// The stored Byte goes in the low byte of the register, and a missing value gives
				// 0.
				ret[1] = (temp == null)
						 ? 0
						 : temp.byteValue();

				break;
			}

			case 12: {
				Byte temp = (Byte) m_outputData.get(String.valueOf(12));

				ret    = new byte[2];
				ret[0] = 0;
				ret[1] = (temp == null)
						 ? 0
						 : temp.byteValue();

				break;
			}

			case 13: {
				Byte temp  = (Byte) m_outputData.get(String.valueOf(13));
				ret	=	new byte[2];
				ret[0]  = 0;
				ret[1]  = temp == null ? 0 : temp.byteValue();
				break;
			}
			
			case 30:
			case 32:
			case 33:
				ret	= (byte[])m_outputData.get(String.valueOf(type));
				break;

			case 14: {
				Integer temp = (Integer) m_outputData.get(String.valueOf(14));

				ret = (temp != null)
					  ? ModbusUtil.intToRegisters(temp.intValue())
					  : getEmptyRegister(4);

				break;
			} 

			case 15: {
				ret	= (byte[])m_outputData.get(String.valueOf(15));

				if (ret == null)
					ret	= getEmptyRegister(4);

				break;
			}

			case 16: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(16));

				ret	= (temp != null)
					  ? ModbusUtil.intToRegisters(temp.intValue())
					  : getEmptyRegister(4);

				break;
			}

			case 17: {
				ret	= (byte[])m_outputData.get(String.valueOf(17));

				if (ret == null)
					ret	= getEmptyRegister(4);

				break;
			}

			case 18: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(18));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}

			case 19: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(19));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}

			case 20: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(20));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}

			case 21: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(21));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.shortValue())
					  : getEmptyRegister(2);

				break;
			}
			
			case 22: {
				Float temp	= (Float) m_outputData.get(String.valueOf(22));

				ret	= (temp != null)
					  ? ModbusUtil.floatToRegisters(temp.floatValue())
					  : getEmptyRegister(4);
				break;
			}
			
			case 23: {
				Float temp	= (Float) m_outputData.get(String.valueOf(23));

				ret	= (temp != null)
					  ? ModbusUtil.floatToRegisters(temp.floatValue())
					  : getEmptyRegister(4);
				break;
			}
			
			case 24: {
				Integer temp	= (Integer) m_outputData.get(String.valueOf(24));

				ret	= (temp != null)
					  ? ModbusUtil.intToRegisters(temp.intValue())
					  : getEmptyRegister(4);
				break;
			}
			
			case 102:
			case 103:
				ret	= (byte[]) m_outputData.get(String.valueOf(type));

				if (ret == null)
					ret	= getEmptyRegister(4);

				break;
				
			case 104:
				Integer temp	= (Integer) m_outputData.get(String.valueOf(type));

				ret	= (temp != null)
					  ? ModbusUtil.unsignedShortToRegister(temp.intValue())
					  : getEmptyRegister(2);
				break;


			default:
				ret = (byte[]) m_outputData.get(String.valueOf(type));

				break;
		}

		return ret;
	}
	
	@Override
	public byte[] getOutMessage(boolean isStatus) {
		// The buffer size comes from getDataLength with the same flag, so every branch below must
		// write no more bytes than that method counts for the request type.
		int length	=	getDataLength(isStatus);
		byte[] ret	=	new byte[length];
		int pos		=	0;



		// The 16-byte header is always written: 10 bytes from register 10, then the 2-byte
		// registers 11, 12 and 13.
		System.arraycopy(getReadRegisters(10), 0, ret, pos, 10);
		pos += 10;

		System.arraycopy(getReadRegisters(11), 0, ret, pos, 2);
		pos += 2;

		System.arraycopy(getReadRegisters(12), 0, ret, pos, 2);
		pos += 2;
		
		System.arraycopy(getReadRegisters(13), 0, ret, pos, 2);
		pos += 2;
		
		if (!isStatus) {
			switch (m_requestType) {
				case 1:
				case 2:
					System.arraycopy(getReadRegisters(14), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(102), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(15), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(16), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(103), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(17), 0, ret, pos, 4);
					pos += 4;
					
					if (m_requestType == 2) {
						System.arraycopy(getReadRegisters(18), 0, ret, pos, 2);
						pos += 2;
						
						System.arraycopy(getReadRegisters(19), 0, ret, pos, 2);
						pos += 2;
						
						System.arraycopy(getReadRegisters(20), 0, ret, pos, 2);
						pos += 2;
						
						System.arraycopy(getReadRegisters(21), 0, ret, pos, 2);
						pos += 2;
					}
					break;
					
				case 6:	// get max intensity
					byte[] tryRegest	= getReadRegisters(104);
					System.arraycopy(tryRegest, 0, ret, pos, 2);
					pos += 2;
					break;
					
				case 7:
				case 8:
				case 3:
				case 4:		// no need to update layers
				case 5:		// no need to update filmstack
					
					break;
					
				case 22: // get intensity
					byte[] value	= getReadRegisters(22);
					System.arraycopy(value, 0, ret, pos, 4);
					break;
					
				case 23: // get integration time
					System.arraycopy(getReadRegisters(24), 0, ret, pos, 4);
					break;
					
				case 30:
					byte[] data	=	getReadRegisters(m_requestType);
					if (data != null)
						System.arraycopy(data, 0, ret, pos, data.length);
					break;
					
				case 31:
					
					System.arraycopy(getReadRegisters(14), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(102), 0, ret, pos, 4);
					pos += 4;
					
					System.arraycopy(getReadRegisters(15), 0, ret, pos, 4);
					pos += 4;
					
					break;
					
				case 32:
					value	= getReadRegisters(m_requestType);
					// The reply for type 32 has 8 bytes after the header, so register 32 must hold
					// at most 8 bytes.
					System.arraycopy(value, 0, ret, pos, value.length);
					break;
					
				case 33:
				case 34:
					value	= getReadRegisters(m_requestType);
					System.arraycopy(value, 0, ret, pos, value.length);
					break;
					
					
				default:
					data	=	getReadRegisters(m_requestType);
					int data_length	=	data.length;
					// The length prefix is one byte, so data longer than 127 bytes shows up
					// negative on the wire; getDataLength counts this extra byte.
					ret[pos]	=	(byte)data_length;
					pos++;
					System.arraycopy(data, 0, ret, pos, data_length);
			}
			
		}
		
		// Status 3 still counts as ready for hasOutputReady.
		m_status	=	3;
		
		return ret;
	}

	//~--- get methods --------------------------------------------------------

	@Override
	public boolean hasOutputReady() {
		// Both 2 and 3 count as ready.
		return (m_status >= 2);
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
			// Register 10 survives a reset, so the same 10-byte field is sent in later replies.
			Iterator<String> it = m_outputData.keySet().iterator();

			// keep register 10, drop everything else
			while (it.hasNext())
				if(!it.next().equals(String.valueOf(10)))
					it.remove();
		}
	}

	//~--- get methods --------------------------------------------------------

	@Override
	public int getDataLength( boolean concurrent ) {
		int ret		=	16;
		// A status-only reply, or request type 0, is the 16-byte header alone.
		if (!concurrent && (m_requestType != 0)) {
			switch (m_requestType) {
				case 1:
					// Type 1 is the 16-byte header plus six 4-byte registers: 16 + 24 = 40; type 2
					// adds four 2-byte registers for 48.
					ret	=	16 + 4 * 6;
					break;
					
				case 2:
					ret	=	16 + 4 * 6 + 2 * 4;
					break;
					
				case 3:		//	strobe
					ret =	1 + 2 + 16;
					break;
					
				case 4: 	//	layer
					ret	=	16 + 40 + 2;
					break;
					
				case 5:		//	filmstack
					ret	=	16 + 40;
					break;
					
				case 6: 	//	max intensity
					ret =	2 + 16;
					break;
					
				case 7:		//	set intensity
					ret =	1 + 16;
					break;
					
				case 30: {			//	raw data
					byte[] data	= getReadRegisters(m_requestType);
					ret = (data != null)
							 ? data.length + 4*4
							 : 4 * 4;
					break;
				}

				case 31:			// calculated data
					// The 40 bytes exceed the 16 + 12 that getOutMessage writes for this type, so
					// the last 12 bytes stay zero.
					ret = 40;
					break;
					
				case 32:			//	check memory allocation
					ret = 4 * 4 + 8;
					break;
					
				case 33:			//	stored recipes
				case 34: {			//	stored filmstacks
					byte[] data	= getReadRegisters(m_requestType);
					ret			= (data != null)
								  ? data.length + 4 * 4
								  : 4 * 4;
					break;
				}
				
				case 22:			//	get intetnsity
				case 23:			//	get integration
					ret	=	16 + 4;
					break;

				default: {
					byte[] data	= getReadRegisters(m_requestType);
					ret	= (data != null)
						  ? data.length + 1 + 4 * 4
						  : 4 * 4;
				}
			}
		}
		else {
			ret =	16;
		}

		return ret;

	}

	//~--- methods ------------------------------------------------------------

	@Override
	public void resetImage(boolean fully) {
		if (fully)
			resetOutput();

		// Register 11 is set to 0 after a full reset, so it is present again in the next reply.
		addReadRegisters(11, (byte) 0);
		setStatus((byte) 0);
	}

	@Override
	public byte[] getRawInputMessage() {
		// The stored array itself is returned, null until an unknown request type arrives.
		return m_rawInput;
	}
}
