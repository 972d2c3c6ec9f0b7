/*
 * Checks the HID connector against the attached devices: main's printed list is compared with
 * enumerateDevices for vendor 0x20CE and product 0x23, a raw report is written and its reply
 * decoded by HIDUtils, and failing native calls must throw HIDException with the native location
 * first in the stack trace.
 */
package com.evsavio.jni;

import com.evsavio.jni.exceptions.HIDException;
import com.evsavio.rcdatsample.HIDUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;
import static org.junit.Assert.*;

/** Runs against the attenuator stand-in that the pom preloads (stubs/hidstub.c). */
public class HIDClassConnectorTest 
{
    @Test
    public void mainListsEachAttachedAttenuator() throws Exception
    {
        // System.out is restored in finally, so a failure in main cannot leave later tests
        // printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = captured.toString();
        ArrayList<HIDDevice> devices = HIDClassConnector.enumerateDevices(0x20CE, 0x23);
        assertEquals(3, devices.size());
        // Each enumerated path must appear as its own line in the printed list.
        for (HIDDevice d : devices) {
            assertTrue(text.contains(" - Path: " + d.getPath() + "\n"));
        }
        assertTrue(text.contains("Device: 3\n - Manufacturer: Evsavio\n - Vendor ID:  0x20CE\n"
                + " - Product ID: 0x23\n - Product String: RCDAT-600-90\n"));
    }

    @Test
    public void rawWriteAndReadReturnTheSerial() throws HIDException
    {
        HIDClassConnector hid = new HIDClassConnector(0x20CE, 0x23);
        hid.openDevice();
        // The command byte goes at index 1 of the 65-byte report, with index 0 left at zero.
        byte[] report = new byte[65];
        report[1] = 0x29;
        hid.write(report);
        byte[] reply = hid.read(64);
        hid.closeDevice();
        hid.releaseJNIResources();
        assertEquals("11605040107", new String(HIDUtils.processResponse((byte) 0x29, (byte) 0, reply)));
    }

    @Test
    public void nativeFailuresThrowWithTheirNativeLocation() throws HIDException
    {
        HIDClassConnector hid = new HIDClassConnector(0x20CE, 0x23);
        try {
            hid.openDevice("no such path");
            fail();
        } catch (HIDException ex) {
            assertTrue(ex.getMessage().contains("no such path"));
            // The top frame is the native location added by addStackTraceElement, and the
            // JNI-mangled C name follows it.
            StackTraceElement top = ex.getStackTrace()[0];
            assertEquals("hidjni.c", top.getFileName());
            assertTrue(top.getMethodName().endsWith("_1hid_1open__JLjava_lang_String_2"));
            assertEquals("_hid_open", ex.getStackTrace()[1].getMethodName());
        }
        // Once opening has failed, write and read must throw as well.
        assertThrows(HIDException.class, () -> hid.write(new byte[65]));
        assertThrows(HIDException.class, () -> hid.read(64));
        hid.releaseJNIResources();
        // An unmatched vendor ID gives an empty list rather than an exception.
        assertTrue(new HIDClassConnector(0x1234, 0x23).enumerateDevices().isEmpty());
    }
}
