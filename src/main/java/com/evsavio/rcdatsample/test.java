/*
 * Demo program that lists the attenuators found and builds an RCDAT600090 for each one. It prints
 * each device's model, manufacturer, serial, firmware and IDs, then frees it. It prints a notice
 * when no attenuator is found.
 */
package com.evsavio.rcdatsample;

import com.evsavio.jni.HIDDevice;
import com.evsavio.jni.exceptions.HIDException;

import java.util.ArrayList;

public class test {
    
     /**
     * @param args the command line arguments
     * 
     * @throws com.evsavio.jni.exceptions.HIDException
     */
    public static void main(String[] args) throws HIDException 
    {
        ArrayList<HIDDevice> device_list =
                MCLPortableTestEquipment.getDeviceList(
                MCLPortableTestEquipment.EVSAVIO_PROGRAM_ATTENUATOR_PID);

        int index = 1;
        for (HIDDevice device : device_list) {
            // getDeviceList filtered on the same vendor and product IDs that the constructor
            // checks. The constructor also sends the serial command to the device.
            RCDAT600090 d = new RCDAT600090(device);
            System.out.println("Device #" + index);
            System.out.println(" - Model: " + d.getModelName());
            System.out.println(" - Manafacturer: " + device.getManufacturer());
            // Null when the device's reply did not begin with the serial command byte.
            System.out.println(" - Serial: " + d.getSerial());
            System.out.println(" - Firmware: " + d.getFirmwareVersion());
            System.out.println(" - VID: " + device.getVendor_id());
            System.out.println(" - PID: " + device.getProduct_id());
            System.out.println("");

            d.free();
            index++;
        }

        if (device_list.isEmpty()) {
            System.out.println("No Programmable attenuators found.");
        }
    }
    
}
