/*
 * Command-line demo that lists HID devices matching the attenuator's vendor and product ID. It
 * prints each device's manufacturer, hexadecimal IDs, product string and path, numbering the
 * devices from 1.
 */
package com.evsavio.jni;

import com.evsavio.jni.exceptions.HIDException;
import com.evsavio.rcdatsample.MCLPortableTestEquipment;

import java.util.ArrayList;

public class main {

    /**
     * @param args the command line arguments
     * 
     * @throws com.evsavio.jni.exceptions.HIDException
     */
    public static void main(String[] args) throws HIDException 
    {
        HIDClassConnector hid = new HIDClassConnector(
                MCLPortableTestEquipment.EVSAVIO_VENDOR_ID,
                MCLPortableTestEquipment.EVSAVIO_PROGRAM_ATTENUATOR_PID);
        ArrayList<HIDDevice> devices = hid.enumerateDevices();
        
        int index = 1;
        for (HIDDevice dev : devices) {
            System.out.println("Device: " + index);
            System.out.println(" - Manufacturer: " + dev.getManufacturer());
            System.out.println(" - Vendor ID:  0x" + 
                    Integer.toHexString(dev.getVendor_id()).toUpperCase());
            System.out.println(" - Product ID: 0x" + 
                    Integer.toHexString(dev.getProduct_id()).toUpperCase());
            System.out.println(" - Product String: " + dev.getProduct_string());
            System.out.println(" - Path: " + dev.getPath());
            System.out.println("");
            index++;
        }
        
    }
    
}
