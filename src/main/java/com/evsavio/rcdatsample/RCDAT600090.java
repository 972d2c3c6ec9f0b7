package com.evsavio.rcdatsample;

import com.evsavio.jni.HIDClassConnector;
import com.evsavio.jni.HIDDevice;
import com.evsavio.jni.exceptions.HIDException;

import java.util.ArrayList;

/**
 * Commands pass this object itself as the HIDDevice, so they open whatever getPath() returns here.
 */
public class RCDAT600090 extends HIDDevice
{
    public static final int PID = 0x23;
    public static final int VID = 0x20CE;
    
    public static final byte COMMAND_MODEL_NAME  = 0x28;
    public static final byte COMMAND_SERIAL      = 0x29;
    public static final byte COMMAND_GET_ATT     = 0x12;
    public static final byte COMMAND_SET_ATT     = 0x13;
    
    public static final byte COMMAND_SEND_SCPI   = 0x01;
    
    // ****************************************************
    
    HIDClassConnector hid;
    private String serial;
    
    public RCDAT600090(HIDDevice device) throws HIDException
    {
        this.serial = null;
        
        if (device == null) 
            throw new IllegalArgumentException("HIDDevice parameter");
        
        // Rejects devices that are not 0x20CE/0x23 before any I/O.
        if ((device.getProduct_id() != PID) || 
            (device.getVendor_id()  != VID) ) {
            throw new IllegalArgumentException(
                    "Incorrect HIDDevice: VID/PID mismatch");
        }
        
        hid = new HIDClassConnector(VID, PID);

        byte[] response;
        try {
            response = HIDUtils.writeCommand(RCDAT600090.COMMAND_SERIAL, hid, device);
            response = HIDUtils.processResponse(
                            RCDAT600090.COMMAND_SERIAL, (byte)0x00, response);
        } catch (HIDException | RuntimeException ex) {
            free();
            throw ex;
        }

        // If the reply does not echo COMMAND_SERIAL, the object is still built. In that case
        // serial stays null and updateHIDDevice is not called.
        if (response != null) {
            updateHIDDevice(device);
            this.serial = new String(response);
        }
    }
    
    /**
     * Asks every matching device for its serial. The first case-insensitive match wins; if none
     * matches, the connector is released and a HIDException is thrown.
     */
    public RCDAT600090(String serial) throws HIDException 
    {
        this.serial = null;

        if (serial == null) throw new NullPointerException("serial number");
        if (serial.trim().isEmpty()) {
            throw new IllegalArgumentException("serial number is empty.");
        }
        
        hid = new HIDClassConnector(VID, PID);
        
        try {
            ArrayList<HIDDevice> devs = hid.enumerateDevices();
            
            for (HIDDevice d: devs) {
                byte[] response = HIDUtils.writeCommand(
                        RCDAT600090.COMMAND_SERIAL, hid, d);
                
                response = HIDUtils.processResponse(
                            RCDAT600090.COMMAND_SERIAL, (byte)0x00, response);
                
                if (response != null)
                    if (serial.equalsIgnoreCase(new String(response))) {
                        updateHIDDevice(d);
                        this.serial = serial;
                        break;
                    }
            }
            
            if (this.serial == null) {
                throw new HIDException("Device with serial: " +
                                        serial + " not found.");
            }
        } catch (HIDException | RuntimeException ex) {
            // The caller gets no object to free, so the connector is released here.
            free();
            throw ex;
        }
    }
    
    
    // ************************ Command Wrappers *************************
    
    /**
        Returns current attenuation level 
    
        hid communication

        @return float value
        @throws HIDException
    */
    public float getAttenuation() throws HIDException
    {
        if (hid == null) throw new HIDException("Device resources were released.");
        byte[] response = HIDUtils.writeCommand(COMMAND_GET_ATT, hid, this);
        
        if (response[0] == COMMAND_GET_ATT) {
            // Byte 1 holds whole dB and byte 2 holds quarter-dB steps. For example, 30 and 2 give
            // 30.5.
            return response[1] + response[2]/4.0f;
        }
        else {
            throw new HIDException("Invalid response received from device.");
        }
    }
    
    /**
        Sets current attenuation level (0 to 90)
    
        hid communication

        @param value attenuation level
        @throws HIDException
    */
    public void setAttenuation(float value) throws HIDException
    {
        if (hid == null) throw new HIDException("Device resources were released.");
        
        // The range 0 to 90 is inclusive at both ends.
        if (value > 90 || value < 0) {
            throw new IllegalArgumentException("set attenuation value is out " + 
                    "of range: " + value);
        }
        
        // Whole dB plus the fraction in quarter steps, rounded down. 45.75 sends {45, 3}; 45.6
        // sends {45, 2}, which is 45.5.
        byte[] params =  new byte[] {(byte)value, (byte)((value % 1.0f) * 4)};
        
        byte[] response = HIDUtils.writeCommand(COMMAND_SET_ATT, hid, this, params);
        // Only the echoed command byte is checked; the rest of the reply is ignored.
        if (response[0] != COMMAND_SET_ATT) {
            throw new HIDException("Invalid response received from device.");
        }
    }
    
    /**
        Sends SCPI command to RCDAT-600-90. This library validates response 
        strings from the attenuator and returns only the correct response string. 
        (A response without a terminating zero byte results in an empty 
        response byte string. ( byte len = 0 ); 

        @param cmd SCPI command string.
        @return response bytes up to the terminating zero byte.
        @throws HIDException
        @throws NullPointerException cmd is null.
        @throws IllegalArgumentException cmd string is longer than 63 characters.
    */
    public byte[] sendSCPICommand(String cmd) throws HIDException 
    {
        if (cmd == null) throw new NullPointerException("command");
        
        // The limit counts chars, but getBytes() uses the platform charset. Non-ASCII text can
        // therefore exceed the 63 bytes that writeCommand accepts, and then it throws
        // IllegalArgumentException.
        if (cmd.length() > 63)
            throw new IllegalArgumentException("command string is to long.");
        
        byte[] cmd_bytes = cmd.getBytes();
        byte[] response = HIDUtils.writeCommand(COMMAND_SEND_SCPI, hid, this, cmd_bytes);
            
        // The echo check happens before processResponse. A reply with no zero byte then comes back
        // empty rather than null.
        if (response[0] == COMMAND_SEND_SCPI) {
            return HIDUtils.processResponse(COMMAND_SEND_SCPI, (byte) 0x00, response);
        }
        else {
            throw new HIDException("Invalid response received from device.");
        }
    }
        
    /**
        * get firmware version string using SCPI command

        @return firmware version string
        @throws HIDException 
    */
    public String getFirmwareVersion() throws HIDException
    {
        byte[] response = sendSCPICommand(":FIRMWARE?");
        return new String(response);
    }
    
    /**
        Gets model name using SCPI command

        @return model name without its first three characters
        @throws HIDException 
    */
    public String getModelName() throws HIDException
    {
        byte[] response = sendSCPICommand(":MN?");
        String name = new String(response);
        
        // Names of three chars or fewer are returned whole.
        if (name.length() > 3)
            return name.substring(3);
        else
            return name;
    }

    
    /**
        Sets number of points for preloaded frequency hopping using SCPI command

        @param num number of points in hop table (1 to 100).
        @throws HIDException
    */
    public void hop_SetNoOfPoints(int num) throws HIDException 
    {
        if ((num > 100) || (num < 1)) {
            throw new IllegalArgumentException("Number of points in HOP " + 
                    "sequence is out of range: " + num);
        }
        
        sendSCPICommand(":HOP:POINTS:" + Integer.toString(num));
    }
    
    
    /**
        Gets number of points for preloaded frequency hopping using SCPI command

        @return number of points in hop table.
        @throws HIDException
    */
    public int hop_GetNoOfPoints() throws HIDException
    {
        byte[] response = sendSCPICommand(":HOP:POINTS?");
        String hop_count = new String(response);
        
        try {
            // A non-numeric reply, including an empty one, is rethrown as HIDException.
            return Integer.parseInt(hop_count);
        }
        catch (NumberFormatException ex) {
            throw new HIDException("Unable to convert result", ex);
        }
    }
    
    /**
        Sets current attenuation level using SCPI commands

        @param value to set attenuation to in dB
        @throws HIDException
    */
    public void setAttenuationSCPI(float value) throws HIDException, Exception
    {
        // Float.toString formats the value, so 45.5 sends ":SETATT=45.5". A non-numeric reply
        // throws an unwrapped NumberFormatException.
        byte[] response = sendSCPICommand(":SETATT=" + Float.toString(value));
        int result = Integer.parseInt(new String(response));

        // replies 0 and 2 mean the attenuation was not set
        switch (result) {
            case 0:
            case 2:
                throw new Exception("Failed to set attenuation value");
        }
    }
    
    /**
        Gets current attenuation using SCPI command

        @return current attenuation setting in dB
        @throws HIDException
    */
    public float getAttenuationSCPI() throws HIDException 
    {
        byte[] response = sendSCPICommand(":ATT?");
        String att_value = new String(response);
        // A non-numeric reply throws an unwrapped NumberFormatException.
        return Float.parseFloat(att_value);
    }
    
    // ************************ Management functions *************************
    public void free()
    {
        // Setting hid to null afterwards makes getAttenuation and setAttenuation throw
        // HIDException.
        hid.releaseJNIResources();
        hid = null;
    }
    
    public String getSerial() 
    {
        return serial;
    }

    public void setSerial(String serial) 
    {
        this.serial = serial;
    }

}
