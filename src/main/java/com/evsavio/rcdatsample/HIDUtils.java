/*
 * Exchanges single command reports with a HID device and parses the replies. writeCommand builds a
 * 65-byte report and opens the connector on the device's path. It then writes the report and reads
 * 64 bytes back, closing the device in a finally block. processResponse checks that a reply echoes
 * the command byte and extracts the payload up to a terminator byte.
 */
package com.evsavio.rcdatsample;

import com.evsavio.jni.HIDClassConnector;
import com.evsavio.jni.HIDDevice;
import com.evsavio.jni.exceptions.HIDException;

public class HIDUtils 
{
    public static byte[] writeCommand(byte cmd, 
                                HIDClassConnector connector, HIDDevice d) 
                                    throws HIDException
    {
        // One leading zero byte plus 64 bytes of report; any byte not set below is sent as zero.
        byte[] data = new byte[65];
        data[0] = 0x00;
        data[1] = cmd;
        // openDevice sits outside the try, so closeDevice is not attempted when opening fails.
        connector.openDevice(d.getPath());
        try {
            connector.write(data);
            return connector.read(64);
        } finally {
            connector.closeDevice();
        }
    }
    
    public static byte[] writeCommand(byte cmd, 
                                    HIDClassConnector connector, 
                                    HIDDevice d, byte[] params) 
                                        throws HIDException
    {
        byte[] data = new byte[65];
        data[0] = 0x00;
        data[1] = cmd;
        
        if (params != null) {
            // Parameters start at index 2 of a 65-byte array, so at most 63 fit: 63 parameters
            // fill indices 2 through 64.
            if (params.length > 63) {
                throw new IllegalArgumentException("parameter array is" + 
                                                   " to large.");
            }

            System.arraycopy(params, 0, data, 2, params.length);
        }
        
        connector.openDevice(d.getPath());
        try {
            connector.write(data);
            return connector.read(64);
        } finally {
            connector.closeDevice();
        }
    }
    
    
    /**
     * Returns null when the buffer is null or byte 0 is not cmd. Otherwise it returns the bytes
     * after byte 0, up to the first terminator. For {0x29,'1','2',0} with terminator 0 it returns
     * "12". If the terminator never appears, index stays 1 and the result is empty.
     */
    public static byte[] processResponse(byte cmd, byte terminator, byte[] buffer)
    { 
        if (buffer == null) { return null; }
        if (buffer[0] != cmd) { return null; }
        int index = 1;
        
        for (int i = 1; i < buffer.length; i++) {
            if (buffer[i] == terminator) {
                // A terminator at index 1 also leaves index at 1, so an empty payload and a
                // missing terminator both produce an empty array.
                index = i;
                break;
            }
        }
        
        // The payload is indices 1 to index-1; a terminator found at index 3 gives a 2-byte
        // result.
        byte[] data = new byte[index - 1];
        System.arraycopy(buffer, 1, data, 0, index - 1);
        return data;
    }
    
}
