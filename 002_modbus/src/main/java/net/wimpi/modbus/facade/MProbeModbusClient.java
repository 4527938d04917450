/*
 * Acts as a Modbus/TCP master that sends commands to a measurement server and decodes its replies.
 * init resolves the address and port, falling back to a properties file, and installs a new
 * ProcessImageMProbeClient on the global ModbusCoupler reference, so all instances share one
 * process image and the latest init decides which one is used. connect must succeed before any
 * request method runs, because it creates the transaction they all send through. Each request
 * method stages a two-byte request type and its arguments as write registers in the shared image,
 * sends a ClientWriteMultipleRegistersRequest, and then reads the reply back from that same image.
 * Most failures are logged and turned into a default return value such as null, 0, -1 or 1; init
 * and the constructor instead throw RuntimeException.
 */
package net.wimpi.modbus.facade;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ClientWriteMultipleRegistersRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.ProcessImageInsituClient;
import net.wimpi.modbus.procimg.ProcessImageInsituReflectometer;
import net.wimpi.modbus.procimg.ProcessImageMProbeClient;
import net.wimpi.modbus.util.ModbusUtil;
import net.wimpi.modbus.util.PropertiesLoader;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Class that implements the Master/Client side of a Modbus/TCP
 * communication with an MProbe server.
 *
 */
public class MProbeModbusClient {

    /**
     * Stays null until init creates it, and each later init replaces it; the null checks in the
     * connection helpers guard against calls made before init.
     */
    private TCPMasterConnection m_Connection = null; //the socket connection
    /**
     * Resolved in init from the given or configured address and used only to build m_Connection.
     */
    private InetAddress m_SlaveAddress = null; //slave address
    /**
     * The request methods call this without a null check, so before a successful connect they
     * throw NullPointerException, which their catch blocks log before returning the default.
     */
    private ModbusTCPTransaction m_Transaction = null; //the transaction
    /**
     * Copied into each new transaction in connect; nothing in this class changes it, so it stays
     * false.
     */
    private boolean m_Reconnecting = false;
    /**
     * Static, so every instance writes to the same log4j category.
     */
    private static final Category m_cat
            = Category.getInstance("net.wimpi.modbus.facade.MProbeModbusClient");

    /**
     * Points log4j at log/log_config.properties under the working directory given by user.dir; for
     * example, a process started in /srv/app reads /srv/app/log/log_config.properties. Any
     * exception is logged through m_cat and construction continues.
     */
    private void logInit() {
        try {
            String log_config_file = System.getProperty("user.dir")  + File.separator
                    + "log" + File.separator + "log_config.properties";
            System.out.println("Log directory=" + log_config_file);
            PropertyConfigurator.configure(log_config_file);
        } catch (Exception ex) {
            m_cat.error("Problem initializing log", ex);
        }
    }

    /**
     * Derives a directory from the URL of this class's own .class file and returns null if any
     * step throws. Trace for jar:file:/opt/app/lib/x.jar!/net/...class: cutting at '!' gives
     * jar:file:/opt/app/lib/x.jar, the next step gives opt/app/lib, and the last gives opt/app.
     * The separators are then converted for the platform.
     */
    private String getLogPath() {
        String ret = null;

        String dir = null;
        try {
            // get a class resource for this instance
            String name = this.getClass().getName();
            name = name.replace('.', '/');

            // If getResource returns null, toString throws, and the catch leaves ret null.
            name = this.getClass().getResource("/" + name + ".class").toString();

            // A '!' appears only in archive URLs; when the class is loaded from a plain directory,
            // indexOf returns -1 and substring throws, so the method returns null.
            name = name.substring(0, name.indexOf("!"));
            // Everything after the first '/' up to the last '/' is kept; this drops the scheme
            // prefix and the jar file name and also loses the leading separator.
            name = name.substring(name.indexOf('/') + 1, name.lastIndexOf('/'));
            // Removes one more directory level, so the result is the parent of the folder that
            // holds the jar.
            name = name.substring(0, name.lastIndexOf('/'));
            ret  = name.replace('/', File.separatorChar);
        } catch (Exception e) {
            m_cat.error("Problem finding log path", e);
        }

        return ret;
    }

    /**
     * Constructs a MProbeModbusClient instance with a given slave address
     * and TCP port.
     *
     * @param address the slave address to be used (local/configured address if null or "0").
     * @param port the port to be used (configured port if 0).
     */
    public MProbeModbusClient(String address, int port) {
        // Logging is configured before init, so init's info line already follows the log settings.
        // A failure in init leaves the constructor as RuntimeException, so no client with a
        // missing connection is returned.
        logInit();
        init(address, port);
    }

    /**
     * Initializes the connection with a given slave address
     * and TCP port.
     *
     * @param address the slave address to be used (local/configured address if null or "0").
     * @param port the port to be used (configured port if 0).
     */
    public void init(String address, int port) {
        // The coupler is global, so the two coupler calls at the end of this block replace the
        // process image and master flag that every request method in the process reads and writes.
        // Any registers staged or replies stored before this call are no longer visible
        // afterwards.
        try {
            m_cat.info("MProbeModbusClient::Init connection:: IP address=" + address + "; Port= " + port);
            // A null address or "0" means use this host. The local host address is the default,
            // and an ip_address entry in the properties file replaces it when present.
            if ((address == null) || address.equals("0")) {
               address = InetAddress.getLocalHost().getHostAddress();
               String ip = getIPAddress();
               if(ip != null) {
                   address = ip;
               }
            }
            
            // getByName also accepts a host name; an unresolvable one raises UnknownHostException,
            // which is rethrown below.
            m_SlaveAddress = InetAddress.getByName(address);
            // Only the connection object is built here; the socket is opened later by connect().
            m_Connection = new TCPMasterConnection(m_SlaveAddress);
            // Port 0 asks for the configured port. If the properties give none, getPort also
            // returns 0, setPort is skipped, and the connection keeps its own default port.
            if(port == 0) {
                port = getPort();
            }
            
            if (port != 0) {
                m_Connection.setPort(port);
            }
            // set the process image 
             ModbusCoupler.getReference().setProcessImage(new ProcessImageMProbeClient());
            //set up modbus coupler to represent Master
             ModbusCoupler.getReference().setMaster(true);

        } catch (UnknownHostException e) {
            // Resolution failures get their own message. Both rethrows carry only the message
            // text, not the original exception object.
            throw new RuntimeException(" MProbeModbusClient: locating server - " + e.getMessage());
        } catch (Throwable th) {
            // Catching Throwable turns errors into RuntimeException as well, so callers of init
            // and the constructor see only one exception type.
            throw new RuntimeException(" MProbeModbusClient:problem creating connection  - " + th.getMessage());

        }
    }
    
    /**
     * Returns 0 in every failure case: the file is missing, loading fails, the value is blank or
     * not all digits, or an exception occurs. StringUtils.isNumeric accepts digits only, so "-1"
     * and " 502" are rejected. A digit string too big for int makes parseInt throw, and the catch
     * logs it.
     */
    private int getPort()
    {
        int ret = 0;
        try {
            PropertiesLoader loader = new PropertiesLoader();
            if(loader.isFileExist() && loader.loadProperties())
            {
                String retSt = loader.getProperty("port");
                if(StringUtils.isNotBlank(retSt) && StringUtils.isNumeric(retSt))
                {
                    ret = Integer.parseInt(retSt);
                }
            }
            
        }
        catch(Exception ex)
        {
         m_cat.error("Exception loading properties", ex);   
        }
        return ret;
    }
    
    /**
     * Returns the ip_address property exactly as written, or null when the file is missing, fails
     * to load or throws. The value is not checked here, so a bad entry surfaces later as an
     * exception from getByName in init.
     */
    private String getIPAddress()
    {
        String ret = null;
        try {
            PropertiesLoader loader = new PropertiesLoader();
            if(loader.isFileExist() && loader.loadProperties())
            {
                ret = loader.getProperty("ip_address");
               
            }
            
        }
        catch(Exception ex)
        {
         m_cat.error("Exception loading properties", ex);   
        }
        return ret;
    }
    /**
     * Returns false before init as well as when the connection reports it is not connected.
     */
    public boolean isClientConnected()
    {
        boolean ret = false;
        if(m_Connection != null && m_Connection.isConnected())
        {
            ret = true;
        }
        
        return ret;
    }
    
    /*
     * Sets socket connect timeout
     * @parameter time_ms  in milliseconds
     */
   public void setConnectionTimeout(int time_ms)
   {
       // Ignored before init and for negative values; 0 is passed through, and its meaning is left
       // to the connection.
       if(m_Connection != null && time_ms >= 0)
       {
           m_Connection.setConnectionTimeout(time_ms);
       }
   }
   
   public String getConnectionAddress()
   {
       String ret = null;
       if(isClientConnected())
       {
          InetAddress addr = m_Connection.getAddress();
          String hostIP = addr.getHostAddress();
          ret = hostIP + ":" +  String.valueOf(m_Connection.getPort());
       }
       return ret;
   }
   
   /**
    * -1 marks that init has not created a connection yet, so it cannot be mistaken for any timeout
    * the connection reports.
    */
   public int getConnectionTimeout()
   {
       return (m_Connection != null) ? m_Connection.getTimeout(): -1;
   }
   
    

    /**
     * Connects to the server
     */
    public boolean connect() {
        // Starts as true, so the result is also true when already connected and when no connection
        // exists yet. Only a failed connect attempt returns false.
        boolean ret = true;
        
        if ((m_Connection != null) && (!m_Connection.isConnected())) {
            try {
                m_Connection.connect();
                // Each successful connect binds a new transaction to the freshly opened socket;
                // request methods use whatever this field holds when they are called.
                m_Transaction = new ModbusTCPTransaction(m_Connection);
                m_Transaction.setReconnecting(m_Reconnecting);
                m_cat.info("Client connection is succcessful");
            } catch (Exception ex) {
                ret = false;
                m_cat.error("Problem connecting to MProbe Modbus server",ex);
            }
        }
        return ret;
    }

    /**
     * Disconnects from the server.
     */
    public void disconnect() {
        if ((m_Connection != null) && (m_Connection.isConnected())) {
            m_Connection.close();
            // After this every request method hits a null transaction until connect() succeeds
            // again; each logs it and returns its default.
            m_Transaction = null;
        }
    }

    /**
     * Reads the last request type recorded by the shared process image. getSignalLevel and
     * getIntegrationTime use it to decide whether the stored reply came from a diagnostic request.
     * The cast throws ClassCastException if a different process image type is installed on the
     * coupler.
     */
    public byte getRequestType() {
        return ((ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage()).getLastRequestType();
    }

    /**
     * Executes status request;
     *
     */
    public byte[] checkStatus() {
        // Returns the raw reply bytes from getInMessage, or null when staging, sending or reading
        // fails.
        byte[] ret = null;
        try {
            //need to update process image
            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            // The request type is written as one 16-bit register: a zero high byte followed by the
            // type code. Every request method below uses this same two-byte form.
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.STATUS_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);

            // The request receives no data and no data length here. Only what was staged in the
            // process image is available to it, and the length stays at the request's own default.
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            //set the transaction reference
            m_Transaction.setRequest(request);
            // Blocks for the round trip to the server. With no successful connect, m_Transaction
            // is null and the resulting NullPointerException reaches the Throwable catch.
            m_Transaction.execute();
            // The reply is taken from the coupler's process image after execute, not from the
            // transaction, so it is whatever the response handling stored there.
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
           // Each failure kind gets its own log message; in every case ret stays null.
           m_cat.error("Modbus communication problem",mod)   ;
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
             m_cat.error("Modbus internal exception", ex)   ;
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the status  request", th);
        }

        return ret;

    }

    /**
     * Stages three write registers: the type, a one-byte on/off flag, and the delay as a single
     * short. They are sent with the request's default data length, since none is set.
     */
    public byte[] setStrobe(boolean on, short delay) {
         byte[] ret = null;
        try {
            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.STROBE_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);

            byte[] onoff = new byte[1];
            // A one-byte flag: 1 switches on, 0 switches off.
            onoff[0] = on ? (byte)0x01 : (byte)0x00;
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.START_STOP_STROBE_ACTION, onoff);
            short[] delayInfo = new short[1];
            delayInfo[0] = delay;
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.STROBE_DELAY, delayInfo);

             ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
           m_cat.error("Problem during the SetStrobe  request", th);
        }

        return ret;
    }

    /**
     * Stages the intensity as one byte and sends the request with a fixed data length. Returns the
     * raw reply, or null on failure.
     */
    public byte[] setIntensity(byte intensity) {
        byte[] ret = null;
        try {
            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();

            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.SET_INTENSITY_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            byte[] int_value = new byte[1];
            int_value[0] = intensity;
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.SET_INTENSITY_ACTION, int_value);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            // Fixed at 3, whatever bytes were staged.
            request.setDataLength(3);
            
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
             m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
           m_cat.error("Problem during the setIntensity  request", th);
        }

        return ret;
    }

    public byte[] loadCalibration( String name) {
        byte[] ret = null;
        try {
            //need to update process image
            if(name == null)
            {
                // A null name becomes a fixed run of asterisks, so the name register always
                // receives a string.
                name = "********************";
            }

            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.LOAD_CALIBRATION_REQUEST};

            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.LOAD_CALIBRATION_ACTION, name);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            // Fixed data length of 22, independent of the name's actual length.
            request.setDataLength(22);
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the setIntensity  request", th);
        }

        return ret;
    }

    /**
     * Returns the value as an unsigned 16-bit number from 0 to 65535, so register bytes 0xFF 0xFF
     * give 65535 rather than -1. 0 is returned both on failure and when the register is missing,
     * so it cannot be told apart from a real zero.
     */
    public int getMaximumIntensity() {
        int maxInt = 0;
        try {

            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();

            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.MAX_INTENSITY_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(2);
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            // The result comes from the MAX_INTENSITY_CHANNEL_ONE register, not from getInMessage,
            // so only that register's bytes matter.
            byte[] ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                    getReadRegisters(ProcessImageInsituReflectometer.MAX_INTENSITY_CHANNEL_ONE);
            if(ret != null)
            {
                maxInt = ModbusUtil.registerToUnsignedShort(ret);
            }


        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the getMaxIntensity  request", th);
        }

        return maxInt;
		    }

    public byte[] addRemoveLayer( String name, boolean addRemove) {
        byte[] ret = null;
        try {
             //need to update process image
            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.LAYER_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            // The flag fills a whole register: a zero high byte, then 1 to add or 0 to remove.
            byte[] onoff = new byte[2];
            onoff[0] = (byte)0x00;
            onoff[1] = addRemove ? (byte)0x01 : (byte)0x00;
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.ADD_REMOVE_LAYER_ACTION, onoff);

            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.ADD_REMOVE_LAYER_NAME, name);

            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            // Fixed data length of 44, covering the type, the flag and the name regardless of the
            // name's length.
            request.setDataLength(44);
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
           m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the status  request", th);
        }

        return ret;
    }

    /*
     *  Sets filmstack on analyzer
     *  @parameter name filmstack name
     */
    public byte[] setFilmstack(String name)
    {
        byte[] ret = null;
        try {
             //need to update process image
            ProcessImageMProbeClient clientImage
                    = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.FILMSTACK_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
          
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.FILMSTACK_NAME_ACTION, name);

            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            // Fixed data length of 42. The name is staged without a length prefix, unlike the PLC
            // string requests further down.
            request.setDataLength(42);
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
           m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the status  request", th);
        }

        return ret;
    }
    
     public byte[] getMemoryStatus()
    {
    
        // Catches Exception rather than Throwable, so Errors reach the caller. Any exception,
        // including one from a null transaction, leaves the result null.
        byte[] ret = null;
        try
        {
                //need to update process image
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.MEMORY_STATUS_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(2);
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            // The reply is read from the register numbered by MEMORY_STATUS_REQUEST, the same
            // constant that was sent as the request type.
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                    getReadRegisters(ProcessImageInsituReflectometer.MEMORY_STATUS_REQUEST);
            
        }
        catch (Exception ex) {
           m_cat.error("Problem during Memory status  request", ex);
        }
        return ret;

    }
    
      public byte[] getRecipesList()
    {

        byte[] ret = null;
        try
        {
                //need to update process image
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.RECIPES_LIST_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(2);
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            // Same shape as getMemoryStatus: a fixed length of 2, and the result is the bytes
            // stored under RECIPES_LIST_REQUEST, or null.
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                    getReadRegisters(ProcessImageInsituReflectometer.RECIPES_LIST_REQUEST);
           

        }
        catch (Exception ex) {
           m_cat.error("Problem during recipes list request", ex);
        }
        return ret;

    }
    
     public byte[] getFilmstacksList(String match)
    {

        byte[] ret = null;
        try
        {
                //need to update process image
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.FILMSTACK_LIST_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            // Uses the platform default charset. A null match throws NullPointerException, which
            // the catch below logs.
            byte[] matchB = match.getBytes();
            // The filter bytes are staged under the FILMSTACK_LIST_REQUEST number, and the reply
            // is read back from that same number after execute.
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.FILMSTACK_LIST_REQUEST, matchB);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            // The length counts the two request-type bytes plus the filter: "SiO2" is 4 bytes,
            // giving 6. An empty filter gives 2.
            int reqLength = 2 + matchB.length ;
            request.setDataLength(reqLength);
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                    getReadRegisters(ProcessImageInsituReflectometer.FILMSTACK_LIST_REQUEST);


        }
        catch (Exception ex) {
           m_cat.error("Problem during recipes list request", ex);
        }
        return ret;

    }
    
    public byte startDataClientPLC(String ip, int port)
    {
        // 1 is the default result and is returned when anything fails; otherwise the result is the
        // last byte of the reply.
        byte ret = 1;
        
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            //start data client
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.START_DATA_CLIENT_IP};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            // convert ip and port to bytes
            byte[] data = ip.getBytes();
            byte colon = (byte)':';
            data = ArrayUtils.add(data, colon);
            // The ip and the port digits are both encoded with the platform default charset. A
            // null ip has already thrown NullPointerException at getBytes, and the Throwable
            // clause logs it.
            byte[] port_st = String.valueOf(port).getBytes();
            data = ArrayUtils.addAll(data, port_st);
            // first byte  needs to be the length of the string
            byte[] data_2 = new byte[data.length + 1];
            data_2[0] = (byte)data.length;
            m_cat.info("StartDataClient:Data length" + data_2[0]);
             // now copy array itself;
            System.arraycopy(data, 0, data_2, 1, data.length);
            // now set value
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.START_DATA_CLIENT_IP, data_2);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            // The data length is read from the process image after both registers are staged,
            // instead of being a fixed number.
            request.setDataLength(clientImage.getRequestLength());
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                // Only the final reply byte is kept; the rest of the reply is discarded.
                ret = respData[respData.length - 1];
            }
        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the DataServer start  request", th);
        }
        
        return ret;
    }
    
   public byte setRecipePLC(String name)
   {
       byte ret = 1;
       try
       {
           ProcessImageMProbeClient clientImage
                         = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
           // The literal 71 is used both as the request type here and as the register number for
           // the name below.
           byte[] type = {(byte) 0x00, (byte) 71 };
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
           // convert recipe name to bytes
           byte[] bv = name.getBytes(Charset.forName("UTF-8"));
           // An empty name skips staging the name and sending, yet the type register is already
           // staged and 1 is returned. A null name throws in getBytes and also returns 1.
           if(bv != null && bv.length > 0)
           {
               byte[] data = new byte[bv.length + 1];
                // first byte  needs to be the length of the string
               data[0] = (byte)bv.length;
                // now copy array itself;
               System.arraycopy(bv, 0,data, 1, bv.length);
                // now set value
               clientImage.addWriteRegisters(71, data);
                ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();

            request.setDataLength(clientImage.getRequestLength());
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }

        }
         
       } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the status  request", th);
        }
       return ret;
   }
   
   public byte startMeasurementPLC(int delay)
   {
       byte ret = 1;
       try
       {
           ProcessImageMProbeClient clientImage
                         = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
           byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.START_MEASUREMENT};
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
           // Three bytes: the delay as one two-byte register from unsignedShortToRegister,
           // followed by a zero byte.
           byte[] data = new byte[3];
           // now calculate delay
           byte[] dlb = ModbusUtil.unsignedShortToRegister(delay);
           data[0] = dlb[0];
           data[1] = dlb[1];
           data[2] = (byte)0x00;
            // now set value
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.START_MEASUREMENT, data);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
       } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
       return ret;
       
   }
   
    public byte stopMeasurementPLC(byte cond)
    {
       byte ret = 1;
       try
       {
           ProcessImageMProbeClient clientImage
                         = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
           byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.STOP_MEASUREMENT};
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
           // Two bytes: the stop condition, then a zero byte.
           byte[] data = new byte[2];
           // stop condition
            data[0] = cond;
            data[1] = (byte)0x00;
            // now set value
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.STOP_MEASUREMENT, data);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
       } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
       return ret;
    }

    public byte getThicknessUnitPLC()
    {
        // Defaults to 0 on failure, unlike the other PLC methods that default to 1, so 0 may mean
        // either a reported unit or a failed request.
        byte ret = 0;
        try
       {
           ProcessImageMProbeClient clientImage
                         = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
           byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.GET_THICKNESS_UNITS};
           // Only the request type is staged; the unit comes back as the last reply byte.
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
       } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
       return ret;
    }
    
    public byte updateThicknessPLC(String paramName, float thickness, int unit)
    {
     
        byte ret = 1;
        try
       {
           ProcessImageMProbeClient clientImage
                         = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
           byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.UPDATE_LAYER_THICKNESS};
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
           // The payload is the name bytes in the platform default charset, then the thickness
           // float's four register bytes, then the unit's low byte, with a length byte in front.
           // For the name "L1" that is 2 + 4 + 1 = 7, so 8 bytes are staged, starting with 7.
           byte[] data = paramName.getBytes();
           byte[] value_b = ModbusUtil.floatToRegisters(thickness);
           data = ArrayUtils.addAll(data, value_b);
           // The cast keeps only the low 8 bits, so a unit of 256 becomes 0 and 255 becomes -1.
           data = ArrayUtils.add(data, (byte)unit);
           byte[] data_2 = new byte[data.length +1];
           data_2[0] = (byte)data.length;
           System.arraycopy(data, 0,data_2,1 , data.length);
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.UPDATE_LAYER_THICKNESS, data_2);
           ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
       } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
       return ret;
    }
    
     public byte updateCalculationProperties(String xmlCalc)
    {
     
        byte ret = 1;
        try
       {
           ProcessImageMProbeClient clientImage
                         = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
           byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.UPDATE_CALCULATION_PROPERTIES};
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
           // The whole XML string is sent as UTF-8 with no length prefix, and its size reaches the
           // request only through getRequestLength. A null string throws here and the method
           // returns 1.
           byte[] data = xmlCalc.getBytes(StandardCharsets.UTF_8);
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.UPDATE_CALCULATION_PROPERTIES, data);
           ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
       } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
       return ret;
    }
    
    public byte setMeasurementIntervalPLC( int delay)
    {
        // 1 is the failure default. Only Exception is caught, so Errors propagate to the caller.
        byte ret = 1;
        
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.SET_MEASUREMENT_INTERVAL};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
           // The interval is sent as a single two-byte register with no trailing pad byte, unlike
           // the delay in startMeasurementPLC.
           byte[] delayB = ModbusUtil.unsignedShortToRegister(delay);
           clientImage.addWriteRegisters(ProcessImageInsituReflectometer.SET_MEASUREMENT_INTERVAL, delayB);
           ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
        }
        catch (Exception ex) {
           m_cat.error("Problem during  setMeasurement request", ex);
        }
        return ret;
    }
   
    /**
     * Concatenates the register bytes of each float in order, so 3 floats give 12 bytes. An empty
     * array leaves data null because the loop never runs, and a null array throws
     * NullPointerException when its length is read.
     */
    private byte[] convertToBytes(float[] mesData)
    {
        int length = mesData.length;
        byte[] data = null;
        for(int i =0; i < length; i++)
        {
            data = ArrayUtils.addAll(data, ModbusUtil.floatToRegisters(mesData[i]));
        }
        
        return data;
    }
    
    public float getThicknessFloat()
    {
        
        float ret = 0.0f;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.GET_THICKNESS_FLOAT_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            // Only replies longer than 5 bytes are decoded, and the float comes from the last four
            // bytes; a 10-byte reply yields bytes 6 to 9. Shorter replies and failures give 0.0.
            if(respData != null && respData.length > 5)
            {
                ret = ModbusUtil.registersToFloat(respData, respData.length - 4);
            }
            
            
        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
        
        return ret;
    }
    
    public int  getIntTimeMicrosec()
    {
          
        int ret=0;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.GET_INTTIME_MICROSEC_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            // Same rule as getThicknessFloat, except the last four bytes are decoded as an int;
            // shorter replies and failures give 0.
            if(respData != null && respData.length > 5)
            {
                ret = ModbusUtil.registersToInt(respData, respData.length - 4);
            }

        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }

        return ret;
    }

    public byte calculateData(float[] mesData)
    {
         
        byte ret = 1;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.DATA_CALC_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            
            // An empty measurement array yields null here, which is passed to addWriteRegisters as
            // is; the server's verdict is the last reply byte, with 1 as the default.
            byte[] data = convertToBytes(mesData);
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.DATA_CALC_REQUEST, data);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] respData = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            if(respData != null && respData.length > 0)
            {
                ret = respData[respData.length - 1];
            }
            
        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
        
        return ret;
    }
    
    public byte[] getRawData()
    {
        byte[] ret = null;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.RAW_MEAS_DATA_REQUEST};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            ClientWriteMultipleRegistersRequest request  = new ClientWriteMultipleRegistersRequest();
            request.setDataLength(clientImage.getRequestLength());
             //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            byte[] data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();
            // raw data follows a 16 byte header
            if(data != null && data.length >= 16)
            {
                // The first 16 reply bytes are dropped. A reply of exactly 16 bytes gives an empty
                // array, not null; shorter replies and failures give null.
                int dataLength = data.length - 16;
                ret = new byte[dataLength];
                System.arraycopy(data, 16, ret, 0, dataLength);
            }
            
        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
            m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during   request", th);
        }
        
        return ret;
    }
    
      // returns data in the following order
     // wl, data, calc_data for floats, then GOF after
    public float[] getRawDataFloats()
    {
        float[] ret = null;
        byte[] data = getRawData();
        // A null or empty body returns null. A body of 1 to 4 bytes skips the loop and reads only
        // the GOF at offset 0.
        if(data != null && data.length > 0)
        {
            int count = 0;
            // The loop stops four bytes before the end to leave room for the trailing GOF. With
            // two triplets and a GOF (28 bytes), length is 24: count goes 0, 12, 24, and the GOF
            // is then read at offset 24.
            int length =  data.length - 4;
            try
             {
            // Each pass reads a full triplet, so the body has to be a multiple of 12 bytes plus 4.
            // Otherwise the later reads are misaligned, and if one fails, the catch logs it and
            // the floats gathered so far are returned.
            while(count < length)
            {
                 float wl = ModbusUtil.registersToFloat(data, count);
                 count = count + 4;
                 float mesData = ModbusUtil.registersToFloat(data, count);
                 count = count + 4;
                 float calcData = ModbusUtil.registersToFloat(data, count);
                 count = count + 4;
               
                 ret = ArrayUtils.add(ret, wl);
                 ret = ArrayUtils.add(ret, mesData);
                 ret = ArrayUtils.add(ret, calcData); 
            }
            float gof = ModbusUtil.registersToFloat(data, count); 
            ret = ArrayUtils.add(ret, gof);
             }
             catch(Exception ex)
             {
                m_cat.error("Problem parsing dsata",ex);
             }
            
        }
        
        return ret;
    }
    /* Sets measurement
     * @param channel - channel where measurement is started
     * @param waferID - unique wafer lot name
     * @param recipeName - recipe name
     * @param expectedThickness - expected thickness
     * @param intTime - integration time
     *
     */
    public boolean setMeasurement(int channel, String waferID, String recipeName, int expectedThickness,
            short intTime)
    {
        // Only stages registers; nothing is sent until measure(). Returns false only for an
        // IOException during staging; other exceptions propagate to the caller.
        boolean ret = true;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            //start measurement
            byte[] type = {(byte) 0x00, ProcessImageInsituReflectometer.MEASUREMENT_REQUEST};
            // Sets the type to a plain measurement, so setDiagnostics(true) has to be called after
            // this method to turn the staged request into a diagnostic one.
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, type);
            // set waferID
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.WAFER_ID, waferID);
            // The logging flag is always written as two zero bytes.
            byte[] log = {(byte)0x00,(byte)0x00};
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.LOGGING_FLAG, log);
              
            // Channel 0 fills registers 1-3. It also clears 4-6 with an empty name and zeros
            // so nothing left from an earlier call goes out. Any other channel fills 4-6, so it is
            // set after channel 0 when both measure.
            if (channel == 0) {
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.RECIPE_NAME_FIRST_CHANNEL, recipeName);
                int[] thickness = {expectedThickness};
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.EXPECTED_THICKNESS_FIRST_CHANNEL,
                        thickness);
                short[] i_time = {intTime};
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.INTEGRATION_TIME_FIRST_CHANNEL, i_time);
                
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.RECIPE_NAME_SECOND_CHANNEL, "");
                thickness[0] = 0;
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.EXPECTED_THICKNESS_SECOND_CHANNEL,
                        thickness);
                i_time[0] = 0;
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.INTEGRATION_TIME_SECOND_CHANNEL, i_time);
               
            } else {
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.RECIPE_NAME_SECOND_CHANNEL, recipeName);
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.EXPECTED_THICKNESS_SECOND_CHANNEL,
                        new int[] {expectedThickness});
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.INTEGRATION_TIME_SECOND_CHANNEL,
                        new short[] {intTime});
            }
        }
        catch (IOException io) {
            ret = false;
            m_cat.error("Problem writing data to register", io);
        }
        
        return ret;
    }

    /**
     * Rewrites only one channel's recipe name register: 0 selects the first channel and any other
     * value the second. A failure returns false without logging.
     */
    public boolean setRecipe(int channel, String recipeName) {
        boolean ret = true;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();

            if (channel == 0) {
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.RECIPE_NAME_FIRST_CHANNEL, recipeName);
            } else {
                clientImage.addWriteRegisters(ProcessImageInsituReflectometer.RECIPE_NAME_SECOND_CHANNEL, recipeName);
            }
        }
        catch (IOException io) {
            ret = false;
        }

        return ret;
    }

    public boolean setDiagnostics(boolean diag) {
        boolean ret = true;
        try {
            ProcessImageMProbeClient clientImage
                        = (ProcessImageMProbeClient) ModbusCoupler.getReference().getProcessImage();
            // Overwrites only the request-type register and leaves everything setMeasurement
            // staged in place.
            byte[] data = new byte[2];
            data[0] = (byte)0x00;
            if (diag) {
                data[1] = ProcessImageInsituReflectometer.MEASUREMENT_DIAGNOSTIC_REQUEST;
            } else {
                data[1] = ProcessImageInsituReflectometer.MEASUREMENT_REQUEST;
            }
            clientImage.addWriteRegisters(ProcessImageInsituReflectometer.REQUEST_TYPE_DATA, data);
        }
        catch (IOException ex) {
            ret = false;
            m_cat.error("Problem setting measurement request type", ex);
        }
        return ret;
    }

    public byte[] measure() {
        byte[] ret = null;

        try {
            ClientWriteMultipleRegistersRequest request = new ClientWriteMultipleRegistersRequest();
            // Fixed data length of 76, whatever was staged. This method stages nothing, so
            // setMeasurement, and optionally setDiagnostics, must run first.
            request.setDataLength(76);

            //set the transaction reference
            m_Transaction.setRequest(request);
            m_Transaction.execute();
            // Returns the raw reply; the field getters below then read parts of the same reply
            // from the process image.
            ret =  ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).getInMessage();

        } catch (ModbusIOException mod) {
            m_cat.error("Modbus communication problem",mod);
        } catch (ModbusSlaveException slave) {
            m_cat.error("MProbe modbus server problem",slave);
        } catch (ModbusException ex) {
           m_cat.error("Modbus internal exception", ex);
        }
        catch (Throwable th)
        {
            m_cat.error("Problem during the measurement request", th);
        }

        return ret;

    }
    
   
    
    public byte  getSystemStatus()
    {
        // Sends nothing and reads SYSTEM_STATUS_DATA as the last reply left it. Returns -1 unless
        // the register holds exactly two bytes, in which case the low byte is returned.
        byte ret = -1;    
        byte[] data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
               getReadRegisters(ProcessImageInsituReflectometer.SYSTEM_STATUS_DATA);
        if(data != null && data.length == 2)
        {
            ret = data[1];
        }
        return ret;
    }
    
    public byte getExceptionCode()
    {
        // Same two-byte rule as getSystemStatus, but with a default of 0, so 0 also stands for no
        // data.
        byte ret = 0;
        byte[] data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                getReadRegisters(ProcessImageInsituReflectometer.EXCEPTION_STATUS_DATA);
		        if(data != null && data.length == 2)
        {
            ret = data[1];
        }
        return ret;
    }
    
    
    public int getThickness(int channel)
    {
        // -1 means no data or a failure. Channel 0 reads the first channel's register, and any
        // other value reads the second.
        int ret = -1;
        byte[] data = null;
        try {
            if (channel == 0) {
                data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                        getReadRegisters(ProcessImageInsituReflectometer.MEASURED_DATA_CHANNEL_ONE);
            } else {
                data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                        getReadRegisters(ProcessImageInsituReflectometer.MEASURED_DATA_CHANNEL_TWO);
            }
            if(data != null && data.length != 0) {
                String thDataString = ModbusUtil.toByteString(data);
                m_cat.debug("Thickness bytes received: " + thDataString);
                // registersToInt decodes the register bytes as one int; the hex string is only for
                // the debug log.
                ret = ModbusUtil.registersToInt(data);
				m_cat.debug("Thickness= " + ret);
            }
            else {
			   m_cat.debug("NO thickness value is available");
            }
        }
        catch (Throwable th) {
            m_cat.error("Problem getting thickness data from response", th) ;
        }
        return ret;
    }
    
    public byte getWarning()
    {
        // Returns the low byte of a two-byte WARNING_STATUS_DATA register; 0 when the register is
        // missing or has another size.
        byte ret = 0;
        byte[] data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
              getReadRegisters(ProcessImageInsituReflectometer.WARNING_STATUS_DATA);
	      if(data != null && data.length == 2)
        {
            ret = data[1];
        }

        return ret;
    }
    
      public double getThicknessError(int channel)
      {
        double ret = 0.0;
        byte[] data = null;
        try {
            if(channel == 0)
            {
                data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                        getReadRegisters(ProcessImageInsituReflectometer.THICKNESS_ERROR_CHANNEL_ONE);
            }
            else
            {
                data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                        getReadRegisters(ProcessImageInsituReflectometer.THICKNESS_ERROR_CHANNEL_TWO);
            }
            // Only a four-byte register is decoded with fromScientificNotation; any other size, or
            // a failure, gives 0.0.
            if(data != null && data.length == 4)
            {
                ret = ModbusUtil.fromScientificNotation(data);
            }
        }
        catch (Throwable th) {
            m_cat.error("Problem getting thickness error data from response", th) ;
        }
        return ret;
    }
      
     public double getGOF(int channel)
      {
        double ret = 0.0;
        byte[] data = null;
        try {
            if(channel == 0)
            {
                data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                      getReadRegisters(ProcessImageInsituReflectometer.GOF_DATA_CHANNEL_ONE);
            }
            else
            {
                data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                 getReadRegisters(ProcessImageInsituReflectometer.GOF_DATA_CHANNEL_TWO);
            }
            // Same decoding and defaults as getThicknessError, applied to the GOF registers.
            if(data != null && data.length == 4)
            {
                ret = ModbusUtil.fromScientificNotation(data);
            }
        }
        catch (Throwable th) {
            m_cat.error("Problem getting GOF data from response", th) ;
        }
        return ret;
    }
      
     public short getSignalLevel(int channel)
    {
        // A two-byte register is decoded with registerToShort. Other sizes, failures and a last
        // request that was not diagnostic all give 0.
        short ret = 0;
        byte[] data = null;
        // only available after a diagnostics request
        if(getRequestType() == ProcessImageInsituReflectometer.MEASUREMENT_DIAGNOSTIC_REQUEST)
        {
            try {
                if(channel == 0)
                {
                    data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                             getReadRegisters(ProcessImageInsituReflectometer.SIGNAL_LEVEL_CHANNEL_ONE);
                }
                else
                {
                    data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                            getReadRegisters(ProcessImageInsituReflectometer.SIGNAL_LEVEL_CHANNEL_SECOND);
                }
                if(data != null && data.length == 2)
                {
                    ret = ModbusUtil.registerToShort(data);
                }
            }
            catch (Throwable th) {
                m_cat.error("Problem getting signal level data from response", th) ;
            }
        }
        return ret;
    }
    
    
     public short getIntegrationTime(int channel)
    {
        // Mirrors getSignalLevel on the integration-time registers: 0 covers every case where no
        // usable data is present.
        short ret = 0;
        byte[] data = null;
        // only available after a diagnostics request
        if(getRequestType() == ProcessImageInsituReflectometer.MEASUREMENT_DIAGNOSTIC_REQUEST)
        {
            try {
                if(channel == 0)
                {
                    data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                            getReadRegisters(ProcessImageInsituReflectometer.INTEGRATION_DATA_CHANNEL_ONE);
                }
                else
                {
                    data = ((ProcessImageInsituClient) ModbusCoupler.getReference().getProcessImage()).
                        getReadRegisters(ProcessImageInsituReflectometer.INTEGRATION_DATA_CHANNEL_SECOND);
                }
                if(data != null && data.length == 2)
                {
                    ret = ModbusUtil.registerToShort(data);
                }
            }
            catch (Throwable th) {
                m_cat.error("Problem getting integration time data from response", th) ;
            }
        }
        return ret;
    }
    
}
