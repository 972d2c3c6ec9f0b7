/*
 * Gives Java access to a native HID library through one opaque handle. The constructor loads the
 * 64-bit or 32-bit native library, chosen by the JVM's architecture, and obtains the handle from
 * _hid_init. Every instance method passes that handle to its native counterpart. The vendor and
 * product IDs set at construction act as the filter for openDevice() and enumerateDevices().
 * Callers open a device before write or read, close it afterwards, and call releaseJNIResources
 * once the handle is no longer needed.
 */
package com.evsavio.jni;

import com.evsavio.jni.exceptions.HIDException;

import java.util.ArrayList;
import java.util.Arrays;

public class HIDClassConnector 
{
    /**
     * Opaque value returned by _hid_init; it means something only to the native side.
     */
    private final long device_handle;
    
    private final int vendor_id;
    private final int product_id;
    
    /*
        creates HIDClassConnector object with filter set to Vendor/Product ID. 
        When enumerateDevices() function is called, the returned ArrayList contains
        only the HID devices with matching vendor/product ID values.
    */
    public HIDClassConnector(int vid, int pid) throws HIDException
    {
        vendor_id = vid;
        product_id = pid;

        // Only the exact value "amd64", ignoring case, selects hidjni64; any other value, such as
        // "x86", loads hidjni32.
        String arch = System.getProperty("os.arch");
        if (arch.equalsIgnoreCase("amd64")) {
            System.loadLibrary("hidjni64");
        }
        else {
            System.loadLibrary("hidjni32");
        }
        
        // The library must be loaded before this call, because _hid_init is native.
        device_handle = _hid_init();
    }
    
    public void openDevice() throws HIDException
    {
        // Opens by the IDs set in the constructor rather than by a device path.
        _hid_open(device_handle, vendor_id, product_id);
    }
    
    public void openDevice(String path) throws HIDException
    {
        // The path is typically a value taken from HIDDevice.getPath() after enumeration.
        _hid_open(device_handle, path);
    }
    
    public void closeDevice() throws HIDException
    {
        _hid_close(device_handle);
    }
    
    public void write(byte[] data) throws HIDException 
    {
        _hid_write(device_handle, data);
    }
    
    public byte[] read(int size) throws HIDException
    {
        return _hid_read(device_handle, size);
    }
    
    public ArrayList<HIDDevice> enumerateDevices() throws HIDException
    {
        HIDDevice[] d = _enumerateDevices(device_handle, vendor_id, product_id);
        // Copying into a new ArrayList gives a resizable list that does not write through to the
        // native array; an empty array yields an empty list.
        return new ArrayList<>(Arrays.asList(d));
    }
    
    public void releaseJNIResources()
    {
        // Frees the native handle, which the other instance methods keep passing to native code.
        _free(device_handle);
    }
    
    /**
     * Uses its own short-lived handle and frees it before returning or throwing, so no connector
     * has to be kept.
     */
    public static ArrayList<HIDDevice> enumerateDevices(int vid, int pid) 
            throws HIDException 
    {
        String arch = System.getProperty("os.arch");
        if (arch.equalsIgnoreCase("amd64")) {
            System.loadLibrary("hidjni64");
        }
        else {
            System.loadLibrary("hidjni32");
        }
        
        long h = _hid_init();
        try {
            HIDDevice[] devices = _enumerateDevices(h, vid, pid);
            return new ArrayList<>(Arrays.asList(devices));
        } finally {
            // Runs whether enumeration returns or throws, so the temporary handle is freed in both
            // cases.
            _free(h);
        }
    }

    // Native functions
    // ***************************************
    
    private static native long _hid_init() throws HIDException;
    private static native void _hid_open(long handle, int vid, int pid) 
                throws HIDException;

    private static native void _hid_close(long handle) throws HIDException;
    private static native void _hid_open(long handle, String path) throws HIDException;
    private static native void _free(long handle);
    private static native HIDDevice[] _enumerateDevices(long handle, int vid, int pid) 
                throws HIDException;
    
    private static native void _hid_write(long handle, byte[] data) 
                     throws HIDException;
    
    private static native byte[] _hid_read(long handle, int size) 
                     throws HIDException;
}
