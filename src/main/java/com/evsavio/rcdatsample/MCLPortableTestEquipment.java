package com.evsavio.rcdatsample;

import com.evsavio.jni.HIDClassConnector;
import com.evsavio.jni.HIDDevice;
import com.evsavio.jni.exceptions.HIDException;

import java.util.ArrayList;

public class MCLPortableTestEquipment 
{
    /**
     * The same values as RCDAT600090.VID and PID.
     */
    public static final int EVSAVIO_VENDOR_ID = 0x20CE;
    public static final int EVSAVIO_PROGRAM_ATTENUATOR_PID = 0x23;
    
    /**
       Get a list of Mini-Circuits USB portable test equipment.
    
       @param pid - Evsavio product ID on USB
       @return an ArrayList of HIDDevice objects.
       @throws HIDException
    */
    public static ArrayList<HIDDevice> getDeviceList(int pid)
                throws HIDException
    {
        // The returned list is a Java copy, so it stays usable after the native handle is released
        // below.
        HIDClassConnector hidconn = new HIDClassConnector(EVSAVIO_VENDOR_ID, 
                pid);

        try {
            return hidconn.enumerateDevices();
        } finally {
            hidconn.releaseJNIResources();
        }
    }
}
