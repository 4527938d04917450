/*
 * Singleton that finds and talks to one of two hardware license dongles through two connector
 * types, keeping connection flags, the live connector and the last read Registration in instance
 * fields that the other methods share. hasHardwareKey connects lazily, trying the Unikey connector
 * before the Sentinel one, and most public methods call it before they read or write.
 * readRegistration and updateHdwRegistry never connect, so they only act after some earlier call
 * has made a connection. Reads and writes address numbered data slots on the key: 0 version, 1
 * level, 2 password-enabled status, 3 activation status, 4 password, 5 hint, 6 user name, 7
 * company name, 8 subscription date, and, on Unikey only, 9 evaluation flag. Read paths gather
 * user-facing message arrays, and write paths treat a connector status of 0 as success.
 */
package lordano.utils.registry;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import rainbow.HardwareKeyConnector;
import rainbow.SentinelSuperpro;

import securetech.KeyConnector;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

/**
 * Manages any hardware keys that should be plugged-in into computer in order to work.
 *  Handles all available keys and concentrates functionality related to Hardware key reading/writing/updating.
 * If new key will be referred in future this class should be the place where to add new code, related to new hardware key.
 *
 */
public class HdwKeyManager {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static HdwKeyManager instance;
    private static Category log = Category.getInstance(HdwKeyManager.class);
    /**
     * Set only by connectUnikey. Once true, nothing in this class clears it, so hasHardwareKey
     * never tries to connect again.
     */
    private boolean unikeyConnected = false;
    /**
     * Set only by connectSentinel, and like unikeyConnected never cleared once true.
     */
    private boolean sentinelConnected = false;
    /**
     * Non-null only after a successful connectSentinel. The write and read branches rely on it
     * together with sentinelConnected.
     */
    private HardwareKeyConnector sentinelKey;
    /**
     * Non-null only after a successful connectUnikey.
     */
    private KeyConnector unikeyKey;
    /**
     * Holds the last Registration built by readUnikey or readSentinel. readRegistration returns
     * it, and it is set to null when a read fails.
     */
    private Registration registration = null;
    /**
     * Assigned only in readUnikey after a successful full read, so it stays 0 when only a Sentinel
     * key was read.
     */
    private int softId = 0;

    /**
     * Private so that instances come only from getInstance.
     */
    private HdwKeyManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HdwKeyManager getInstance() {
        if (instance == null) {
            instance = new HdwKeyManager();
        }
        return instance;

    }

    /**
     * Tries to connect to Sentinel key.
     *
     * @return true if connection was made
     */
    private boolean connectSentinel() {
        // Stays false when the Sentinel native library is missing. In that case no connection is
        // attempted and sentinelConnected is left unchanged.
        boolean result = false;
        if (SentinelSuperpro.hasLibrary()) {
            try {
                // Constructing the connector is the connection attempt. A LordaNoException here
                // means no key, and it is logged and mapped to false.
                sentinelKey = new HardwareKeyConnector();
                result = true;
                sentinelConnected = true;
            } catch (LordaNoException e) {
                log.error("Problem connecting to Sentinel key", e);
                sentinelConnected = false;
                result = false;
            }

        }
        return result;
    }

    /**
     * Returns 0 until readUnikey has completed a read.
     */
    public int getSoftID() {
        return softId;
    }

    /**
     * Tries to connect to Unikey key.
     *
     * @return true if connection was made
     */
    private boolean connectUnikey() {
        // Mirrors connectSentinel. Without the Unikey library it returns false without touching
        // the flag.
        boolean result = false;
        if (KeyConnector.hasLibrary()) {
            try {
                unikeyKey = new KeyConnector();
                unikeyConnected = true;
                result = true;
            } catch (LordaNoException e) {
                log.error("Problem connecting to Unikey dongle", e);
                // Also logs the exception's flat description, which is not included in the first
                // log line.
                log.error(e.getFlatMessageDesc());
                unikeyConnected = false;
                result = false;
            }

        }
        return result;
    }

    /**
     * Check if Hardware key is attached/plugged-in.
     * Tries to connect to Unikey first. If not connected to Unikey,  tries to connect to Sentinel.
     * Returns true as long as one of these keys is connected.
     *
     * @return true if hardware is attached
     */
    public boolean hasHardwareKey() {
        boolean result;
        // Returns at once when a key is already known. Otherwise it tries Unikey and then
        // Sentinel, for example: neither connected and the Unikey library absent, so connectUnikey
        // gives false and connectSentinel decides the result.
        result = unikeyConnected || sentinelConnected;
        if (!result) {
            result = connectUnikey();
        }
        if (!result) {
            result = connectSentinel();
        }
        return result;
    }

    /**
     * Read return software license information from hardware key;
     *
     * @return Registration object - containing hardware key license info
     */
    public Registration readRegistration() {
        // A null messages array means success. Each read helper returns null only when it built a
        // Registration.
        String[] messages = null;
        // Unikey takes precedence when both flags are set. If neither is set, nothing is read and
        // the stored registration (null or an older read) is returned.
        if (unikeyConnected) {
            messages = readUnikey();
        } else if (sentinelConnected) {
            messages = readSentinel();
        }
        // On any failure the messages are shown as a warning popup and the stored registration is
        // discarded, so callers get null.
        if (messages != null) {
            Handler.instance().popMessage(messages, "Problem reading USB dongle", "warning");
            registration = null;
        }
        return registration;
    }

    private String[] readUnikey() {
        String[] messages = null;
        if (unikeyKey != null) {
            try {
                // Slot 3 holds the activation status as text. Text that is not numeric throws
                // NumberFormatException, which the catch below turns into messages.
                byte[] stsInfoBytes = unikeyKey.readData(3);//ACQ STATUS info
                int status = 0;
                status = Integer.parseInt(new String(stsInfoBytes));
                // A status of 0 means the key is not activated. The six-line message stops the
                // read before any registration is built.
                if (status == 0) {
                    messages = new String[6];
                    messages[0] = "Hardware key is NOT activated";
                    messages[1] = "Before the first use of Hardware key it has to be activated";
                    messages[2] = "You need to acivate it on the computer that has software license key";
                    messages[3] = "Provided by Semiconsoft, Inc.";
                    messages[4] = "Hardware key need to be activated only once";
                    messages[5] = "Please read the instructions about activation details";
                }
                if (messages == null) {
                    // Assigned to the field before the remaining reads, so a later exception must
                    // reset it. The catch does this so that a partly filled object is never kept.
                    registration = new Registration();
                    byte[] verInfo = unikeyKey.readData(0);
                    registration.setVersion(Integer.parseInt(new String(verInfo)));
                    byte[] levInfo = unikeyKey.readData(1);
                    registration.setLevel(Integer.parseInt(new String(levInfo)));
                    byte[] uInfo = unikeyKey.readData(6);
                    registration.setUserName(new String(uInfo));
                    byte[] cInfo = unikeyKey.readData(7);
                    registration.setCompanyName(new String(cInfo));
                    // Slot 2 non-zero means the password is enabled, and only then are the
                    // password (slot 4) and hint (slot 5) read. Zero leaves them unread.
                    byte[] pswStatusInfo = unikeyKey.readData(2);//STATUS
                    status = 0;
                    status = Integer.parseInt(new String(pswStatusInfo));
                    if (status != 0) {
                        registration.setPasswordEnabled(true);//PASSW ENABLED
                        byte[] pswInfo = unikeyKey.readData(4); //PASSWORD
                        registration.setPassword(new String(pswInfo));
                        byte[] hintInfo = unikeyKey.readData(5);
                        registration.setHint(new String(hintInfo)); //HINT
                    } else {
                        registration.setPasswordEnabled(false);
                    }
                    // The only place softId is set, and it is reached only when every preceding
                    // read and parse succeeded.
                    softId = unikeyKey.getSodtwareID();

                    // Only the first byte counts: 49 is ASCII '1' and sets evaluation, while any
                    // other value such as '0' (48) clears it. A null array leaves the Registration
                    // default, and an empty array throws into the catch.
                    byte[] evalInfo = unikeyKey.readData(9);//EVALUATION info
                    if (evalInfo != null) {
                        byte bitVal = evalInfo[0];
                        if (bitVal == 49) //the on/off byte is char '1'
                            registration.setEvaluation(true);
                        else
                            registration.setEvaluation(false);
                    }
                }
            } catch (Exception e) {
                // Any exception during the read becomes a two-line message carrying the exception
                // text, and the partial registration is dropped.
                messages = new String[2];
                messages[0] = "Problem reading data from Unikey dongle";
                messages[1] = e.getMessage();
                registration = null;
                log.error("Problem reading data from Unikey dongle", e);
            }

        } else {
            // Reached when unikeyKey is null, meaning connectUnikey never succeeded.
            messages = new String[3];
            messages[0] = "Problem connecting to Unikey USB dongle";
            messages[1] = "Please check the the key is plugged-in";
            messages[2] = "Please check the log for details";
        }
        return messages;
    }

    /**
     * Reads the active license information from USB hardware key for Sentinel Super Pro.
     *
     * @return error messages, or null if successful
     */
    private String[] readSentinel() {
        String[] messages = null;
        if (sentinelKey != null) {
            try {
                // The Sentinel connector returns int arrays, so each value is passed through
                // decodeIntArray before it is parsed or stored.
                int[] stsInfoBytes = null;//ACQ STATUS info
                stsInfoBytes = sentinelKey.readData(3);
                // A null status array gets its own one-line message instead of an exception.
                if (stsInfoBytes != null) {
                    String sts = sentinelKey.decodeIntArray(stsInfoBytes);
                    int status = Integer.parseInt(sts);
                    if (status == 0) {
                        messages = new String[6];
                        messages[0] = "Hardware key is NOT activated";
                        messages[1] = "Before the first use of Hardware key it has to be activated";
                        messages[2] = "You need to acivate it on the computer that has software license key";
                        messages[3] = "Provided by Semiconsoft, Inc.";
                        messages[4] = "Hardware key need to be activated only once";
                        messages[5] = "Please read the instructions about activation details";
                    }
                    if (messages == null) {
                        // Same slot layout as the Unikey path, but no software ID or evaluation
                        // flag is read here.
                        registration = new Registration();
                        int[] verInfo = sentinelKey.readData(0);
                        registration.setVersion(Integer.parseInt(sentinelKey.decodeIntArray(verInfo)));
                        int[] levInfo = sentinelKey.readData(1);
                        registration.setLevel(Integer.parseInt(sentinelKey.decodeIntArray(levInfo)));
                        int[] uInfo = sentinelKey.readData(6);
                        registration.setUserName(sentinelKey.decodeIntArray(uInfo));
                        int[] cInfo = sentinelKey.readData(7);
                        registration.setCompanyName(sentinelKey.decodeIntArray(cInfo));
                        int[] pswStatusInfo = sentinelKey.readData(2);//STATUS
                        sts = sentinelKey.decodeIntArray(pswStatusInfo);
                        status = Integer.parseInt(sts);
                        if (status != 0) {
                            registration.setPasswordEnabled(true);//PASSW ENABLED
                            int[] pswInfo = sentinelKey.readData(4); //PASSWORD
                            registration.setPassword(sentinelKey.decodeIntArray(pswInfo));
                            int[] hintInfo = sentinelKey.readData(5);
                            registration.setHint(sentinelKey.decodeIntArray(hintInfo)); //HINT
                        } else {
                            registration.setPasswordEnabled(false);
                        }
                    }
                } else {
                    messages = new String[1];
                    messages[0] = "Probelm reading status from USB dongle";
                }
            } catch (Exception e) {
                // Unlike the Unikey catch, this does not clear the registration field.
                // readRegistration still nulls it because messages is non-null.
                log.error("Problem reading the key", e);
                messages = new String[2];
                messages[0] = "Problem reading the key";
                messages[1] = e.getMessage();
            }
        } else {
            // Reached when sentinelKey is null, meaning connectSentinel never succeeded.
            messages = new String[3];
            messages[0] = "Problem connecting to Sentinel USB dongle";
            messages[1] = "Please check the the key is plugged-in";
            messages[2] = "Please check the log for details";

        }
        return messages;
    }

    /**
     * Returns null when no key is found or the Sentinel read gives null. Exceptions from readData
     * are not caught here and reach the caller.
     */
    public Date getSubscriptionDate() {
        Date date = null;
        String subsDateStr = null;
        // Connects if needed. Unikey is checked first, matching readRegistration.
        if (hasHardwareKey()) {
            if (unikeyConnected) {
                // Slot 8 holds the subscription date as text in the format
                // UtilsLeo.convertStringToDate parses, the same format updateSubscription writes
                // with UtilsLeo.getDateString.
                subsDateStr = new String(unikeyKey.readData(8));
            } else if (sentinelConnected) {
                int[] bytes = sentinelKey.readData(8);
                if (bytes != null) {
                    subsDateStr = sentinelKey.decodeIntArray(bytes);
                }
            }
            if (subsDateStr != null) {
                date = UtilsLeo.convertStringToDate(subsDateStr);
            }

        }


        return date;
    }

    /**
     * Upgrades software license within Hardware key.
     *
     * @param licInfo - new license info
     * @return true if successful
     */
    public boolean upgradeHdwLicense(Registration licInfo) {
        // The upgrade requires a non-null licInfo and an attached key. Otherwise it returns false
        // without writing.
        boolean result = false;
        if (licInfo != null) {
            if (hasHardwareKey()) {
                result = true;
            }
        }
        if (result) {
            // Sentinel is checked before Unikey here, the opposite order to the read methods.
            if (sentinelConnected) {
                if (sentinelKey != null) {
                    int status = 0;
                    // Version goes to slot 0 first, and the level (slot 1) is written only if that
                    // returned 0. For example, a version write returning 3 skips the level and
                    // gives false.
                    status = sentinelKey.writeData(0, String.valueOf(licInfo.getVersion()));
                    if (status == 0)
                        status = sentinelKey.writeData(1, String.valueOf(licInfo.getLevel()));
                    result = (status == 0);
                } else {
                    result = false;
                }
            } else if (unikeyConnected) {
                if (unikeyKey != null) {
                    long status = 0;
                    // Same two-step write as the Sentinel branch, with a long status from the
                    // Unikey connector.
                    status = unikeyKey.writeData(0, String.valueOf(licInfo.getVersion()));
                    if (status == 0)
                        status = unikeyKey.writeData(1, String.valueOf(licInfo.getLevel()));
                    result = (status == 0);
                } else {
                    result = false;
                }

            }
        }


        return result;
    }

    /**
     * Writes "1" or "0" to slot 2. When the password is enabled and that write returned 0, it also
     * writes the password to slot 4 and the hint to slot 5. Any exception gives false.
     */
    private boolean writeSentinelRegistration(Registration registration) {
        boolean result = true;
        int status = 0;
        try {
            // With the password disabled, a 0 status from the slot 2 write alone yields true, and
            // slots 4 and 5 are left untouched.
            String active = registration.isPasswordEnabled() ? "1" : "0";
            status = sentinelKey.writeData(2, active);
            if (status == 0) {
                if (registration.isPasswordEnabled()) {
                    status = sentinelKey.writeData(4, registration.getPassword());
                    status = sentinelKey.writeData(5, registration.getHint());
                    result = (status == 0);
                }

            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }


        return result;
    }

    /**
     * Unikey counterpart of writeSentinelRegistration, with the same slot order and the same
     * success rule based on the connector's long status.
     */
    private boolean writeUnikeyRegistration(Registration registration) {
        boolean result = true;
        long status = 0;
        try {
            String active = registration.isPasswordEnabled() ? "1" : "0";
            status = unikeyKey.writeData(2, active);
            if (status == 0) {
                if (registration.isPasswordEnabled()) {
                    status = unikeyKey.writeData(4, registration.getPassword());
                    status = unikeyKey.writeData(5, registration.getHint());
                    result = (status == 0);
                }

            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Updates Hardware key with USER license information.
     *
     * @param registration - license object
     * @return true if success
     */
    public boolean updateHdwRegistry(Registration registration) {
        // Does not connect. Unikey is preferred, and with neither key connected it returns false
        // without writing.
        boolean result = false;
        if (unikeyConnected && unikeyKey != null) {
            result = writeUnikeyRegistration(registration);
        } else if (sentinelConnected && sentinelKey != null) {
            result = writeSentinelRegistration(registration);
        }

        return result;
    }

    /**
     * Update subscription info in hardware key memory.
     *
     * @param subscription
     * @return true if successful
     */
    public boolean updateSubscription(Subscription subscription) {
        // A null subscription or no attached key leaves the result false and writes nothing.
        boolean result = false;
        if (subscription != null) {
            Date date = subscription.getDate();
            // Converted with UtilsLeo.getDateString so that getSubscriptionDate can parse it back
            // with convertStringToDate.
            String dateStr = UtilsLeo.getDateString(date);
            log.info("Subscription Date string= " + dateStr);
            if (hasHardwareKey()) {

                try {
                    // Sentinel takes precedence, as in upgradeHdwLicense. The date is written to
                    // slot 8, and status 0 is success.
                    if (sentinelConnected) {
                        int status = sentinelKey.writeData(8, dateStr);
                        result = status == 0;

                    } else if (unikeyConnected) {
                        long status = unikeyKey.writeData(8, dateStr);
                        result = status == 0;

                    }
                } catch (Exception e) {
                    log.error("Problem witing date to Hardware key", e);
                    String[] messages = new String[2];
                    messages[0] = "Problem updating Hardware key";
                    messages[1] = "With subscription information";
                    Handler.instance().popMessage(messages, "Problem updating", "error");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Ping HW key.
     *
     * @return true - if hw key plugged-in and accessible
     */
    public boolean pingHdwKey() {
        // Reads slot 3, the activation status, as a cheap liveness check. The result is true when
        // the connector returns a non-null array.
        boolean result = true;
        if (this.hasHardwareKey()) {

            try {
                if (sentinelConnected) {
                    int dat[] = sentinelKey.readData(3);
                    result = dat != null;
                } else if (unikeyConnected) {
                    byte dat[] = unikeyKey.readData(3);
                    result = dat != null;
                }
            } catch (Exception e) {
                // A read failure counts as not reachable and is logged.
                result = false;
                log.error("Problem reading hardware key", e);
            }
        }
        return result;

    }

    /**
     * Patches hardware key with new license properties.
     * The password is deactivated first; company and user names are only patched
     * after that step succeeded.
     *
     * @param lkPatch
     * @return true on success
     */
    public boolean patchHdwKey(LKeyPatch lkPatch, ArrayList statusList) {
        // Each step appends a human-readable line ending in success or failure to statusList. A
        // step runs only if the step before it returned 0, so the list shows exactly how far the
        // patch got.
        boolean result = false;
        String msg;
        if (this.hasHardwareKey()) {
            try {
                // Password phase: write "0" to slot 2, then call initSpecificData on slots 4 and
                // 5. The result becomes true only if all three returned 0.
                if (lkPatch.needChange(LKeyPatch.PASS)) {
                    log.info("Patching hardware key: deactivating password status ");
                    //First we deactivate the password
                    if (sentinelConnected) {
                        int status = sentinelKey.writeData(2, "0");
                        log.info("Psw deactivation Result= " + status);
                        msg = status == 0 ? "success" : "failed";
                        statusList.add("Password status deactivated..." + msg);
                        //then we init the password bytes
                        if (status == 0) {
                            log.info("Patching hardware key: initializing  password fields ");
                            status = sentinelKey.initSpecificData(4);
                            log.info("Password init Result= " + status);
                            msg = status == 0 ? "success" : "failed";
                            statusList.add("Password fileds initialized... " + msg);

                            //then we init the hint bytes
                            if (status == 0) {
                                log.info("Patching hardware key: initializing  hint fields ");
                                status = sentinelKey.initSpecificData(5);
                                log.info("Hint init Result= " + status);
                                msg = status == 0 ? "success" : "failed";
                                statusList.add("Hint fields initialized..." + msg);

                                result = (status == 0);
                            }
                        }
                    } else if (unikeyConnected) {
                        // Unikey version of the password phase, with the same order and success
                        // rule using long status values.
                        long status = unikeyKey.writeData(2, "0");
                        log.info("Psw deactivation Result= " + status);
                        msg = status == 0 ? "success" : "failed";
                        statusList.add("Password status deactivated..." + msg);
                        //then we init the password bytes
                        if (status == 0) {
                            log.info("Patching hardware key: initializing  password fields ");
                            status = unikeyKey.initSpecificData(4);
                            msg = status == 0 ? "success" : "failed";
                            statusList.add("Password fileds initialized... " + msg);
                            //then we init the hint bytes
                            if (status == 0) {
                                log.info("Patching hardware key: initializing  hint fields ");
                                status = unikeyKey.initSpecificData(5);
                                log.info("Hint init Result= " + status);
                                msg = status == 0 ? "success" : "failed";
                                statusList.add("Hint fileds initialized... " + msg);
                                result = (status == 0);
                            }
                        }

                    }
                }
                //update company and user name
                if (result && (lkPatch.needChange(LKeyPatch.COMPANY) || lkPatch.needChange(LKeyPatch.USER))) {
                    // Each stays null unless the patch asks for that field. The null check below
                    // then skips that field's steps.
                    String companyName = null;
                    String userName = null;
                    if (lkPatch.needChange(LKeyPatch.COMPANY)) {
                        companyName = lkPatch.getValue(LKeyPatch.COMPANY);

                    }
                    if (lkPatch.needChange(LKeyPatch.USER)) {
                        userName = lkPatch.getValue(LKeyPatch.USER);

                    }
                    // Company comes first: initSpecificData on slot 7 and then writeData to slot
                    // 7. For example, an init that returns 2 records "Company fields
                    // initialized... FAILED", sets the result to false and skips the user step.
                    if (sentinelConnected) {
                        if (companyName != null) {
                            int status = 0;
                            log.info("Patching hardware key: initializing  company fields ");
                            status = sentinelKey.initSpecificData(7);
                            log.info("Company init Result= " + status);
                            msg = status == 0 ? "SUCCESS" : "FAILED";
                            statusList.add("Company fields initialized... " + msg);
                            if (status == 0) {
                                log.info("Patching hardware key: writing to company fields: " + companyName);
                                status = sentinelKey.writeData(7, companyName);
                                log.info("Company update Result= " + status);
                                msg = status == 0 ? "SUCCESS" : "FAILED";
                                statusList.add("Company updated--> " + companyName + "..." + msg);
                                result = status == 0;
                            } else {
                                result = false;
                            }
                        }
                        //user name is only patched if the company step did not fail
                        if (result && userName != null) {
                            int status = 0;
                            log.info("Patching hardware key: initializing  USER NAME fields ");
                            status = sentinelKey.initSpecificData(6);
                            log.info("NAME init Result= " + status);
                            msg = status == 0 ? "SUCCESS" : "FAILED";
                            statusList.add("USER fields initialized... " + msg);
                            if (status == 0) {
                                log.info("Patching hardware key: writing to USER NAME fields: " + userName);
                                status = sentinelKey.writeData(6, userName);
                                log.info("USER update Result= " + status);
                                msg = status == 0 ? "SUCCESS" : "FAILED";
                                statusList.add("User updated--> " + userName + "..." + msg);
                                result = status == 0;

                            } else {
                                result = false;
                            }
                        }
                    } else if (unikeyConnected) {
                        // Unikey version of the company step, with the same init-then-write order
                        // on slot 7.
                        if (companyName != null) {
                            long status = 0;
                            log.info("Patching hardware key: initializing  company fields ");
                            status = unikeyKey.initSpecificData(7);
                            log.info("Company init Result= " + status);
                            msg = status == 0 ? "SUCCESS" : "FAILED";
                            statusList.add("Company fields initialized... " + msg);
                            if (status == 0) {
                                log.info("Patching hardware key: writing to company fields: " + companyName);
                                status = unikeyKey.writeData(7, companyName);
                                log.info("Company update Result= " + status);
                                msg = status == 0 ? "SUCCESS" : "FAILED";
                                statusList.add("Company updated--> " + companyName + "..." + msg);
                                result = status == 0;
                            } else {
                                result = false;
                            }
                        }
                        //user name is only patched if the company step did not fail
                        if (result && userName != null) {
                            long status = 0;
                            log.info("Patching hardware key: initializing  USER NAME fields ");
                            status = unikeyKey.initSpecificData(6);
                            log.info("NAME init Result= " + status);
                            msg = status == 0 ? "SUCCESS" : "FAILED";
                            statusList.add("USER fields initialized... " + msg);
                            if (status == 0) {
                                log.info("Patching hardware key: writing to USER NAME fields: " + userName);
                                status = unikeyKey.writeData(6, userName);
                                log.info("USER update Result= " + status);
                                msg = status == 0 ? "SUCCESS" : "FAILED";
                                statusList.add("User updated--> " + userName + "..." + msg);
                                result = status == 0;
                            } else {
                                result = false;
                            }
                        }
                    }


                }
            } catch (Exception e) {
                // Any exception ends patching with false. statusList keeps the lines already
                // added, which show where it stopped.
                log.error("Problem patching USB dongle", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Validates if key string is matching with information in hardware key.
     *
     * @param registration
     * @return true if it is a match
     */
    public boolean validateKeyMatch(Registration registration) {
        // The registration must be non-null, because its names are read before the try block, so a
        // null would throw out of this method.
        boolean result = false;
        String company = registration.getCompanyName();
        String user = registration.getUserName();
        String hwCompany = null;
        String HwUser = null;
        try {
            // Connects if needed. With no key the result stays false.
            if (hasHardwareKey()) {
                if (unikeyConnected) {
                    hwCompany = new String(unikeyKey.readData(7));
                    HwUser = new String(unikeyKey.readData(6));
                    // Both hardware strings must be non-blank before the comparison. Company and
                    // user must then both match, ignoring case.
                    if (StringUtils.isNotBlank(HwUser) && StringUtils.isNotBlank(hwCompany)) {
                        result = (hwCompany.equalsIgnoreCase(company) && HwUser.equalsIgnoreCase(user));
                    }
                } else if (sentinelConnected) {
                    // The Sentinel path decodes slots 7 and 6 and shortens the longer company
                    // string with substring before the case-insensitive compare.
                    hwCompany = sentinelKey.decodeIntArray(sentinelKey.readData(7));
                    HwUser = sentinelKey.decodeIntArray(sentinelKey.readData(6));
                    if (hwCompany.length() > company.length()) {
                        //hwcompany is taken from the hardware key
                        hwCompany = hwCompany.substring(0, company.length() - 1);
                    } else if (company.length() > hwCompany.length()) {
                        hwCompany = company.substring(0, hwCompany.length() - 1);
                    }
                    // The user name is compared only after the company matched, with its own
                    // substring adjustment when the lengths differ.
                    if (hwCompany.equalsIgnoreCase(company)) {
                        if (HwUser.length() != user.length()) {
                            HwUser = HwUser.substring(0, user.length() - 1);

                        }
                        result = (HwUser.equalsIgnoreCase(user));
                    }

                }
            }
        } catch (Exception e) {
            result = false;
            log.error("Problem during matching registration data", e);
        }
        return result;
    }
}
