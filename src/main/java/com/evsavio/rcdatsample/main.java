/*
 * Demo program. It lists every attenuator found and builds an RCDAT600090 for each one, which
 * queries the device's serial. It prints the model, manufacturer, serial, firmware and IDs, then
 * frees the device. It then opens one attenuator by serial number, reads its attenuation, sets a
 * random value and reads it back.
 */
package com.evsavio.rcdatsample;

import com.evsavio.jni.HIDDevice;
import com.evsavio.jni.exceptions.HIDException;

import java.util.ArrayList;

public class main 
{

    public static void main(String[] args) throws HIDException, Exception 
    {
        ArrayList<HIDDevice> device_list = 
                MCLPortableTestEquipment.getDeviceList(
                        MCLPortableTestEquipment.EVSAVIO_PROGRAM_ATTENUATOR_PID);
        
        int index = 1;
        for (HIDDevice device : device_list) {
            RCDAT600090 d = new RCDAT600090(device);
            System.out.println("Device #" + index);
            System.out.println(" - Model: " + d.getModelName());
            System.out.println(" - Manafacturer: " + device.getManufacturer());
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
        
        // Throws HIDException when no enumerated device reports this serial.
        RCDAT600090 rcdat_one = new RCDAT600090("11605040107");
        float att1 = rcdat_one.getAttenuationSCPI();
        System.out.println("current attenuation:");
        System.out.println(" - Attenuation #1: " + att1);
        System.out.println("");
        // Math.random() is in [0, 1), so v1 falls in [0, 91); a draw of 0.5 gives 45.5.
        float v1 = (float)(Math.random() * 91);
        // A device reply of 0 or 2 makes this throw a plain Exception, which is why main declares
        // Exception.
        rcdat_one.setAttenuationSCPI(v1);
        
        att1 = rcdat_one.getAttenuationSCPI();
        System.out.println("New attenuation:");
        System.out.println(" - Attenuation #1: " + att1);

        // Releases the native handle held by this device's connector.
        rcdat_one.free();
    }
}
