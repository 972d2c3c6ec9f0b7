/*
 * Drives the attenuator driver through the same HID devices: a fresh RCDAT600090 is opened by
 * serial before each test and freed after it. The tests then cover the printed device listing,
 * SCPI and binary attenuation, hop point counts, serial checks, and the argument and reply checks
 * in HIDUtils.
 */
package com.evsavio.rcdatsample;

import com.evsavio.jni.exceptions.HIDException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/** Runs against the attenuator stand-in that the pom preloads (stubs/hidstub.c). */
public class RCDAT600090Test 
{
    private RCDAT600090 rcdat;

    @Before
    public void open() throws HIDException
    {
        rcdat = new RCDAT600090("sn2026a");
    }

    @After
    public void free()
    {
        // The check on hid means free is called only while a handle is held.
        if (rcdat.hid != null) rcdat.free();
    }

    @Test
    public void testListsModelSerialAndFirmware() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = captured.toString();
        assertTrue(text.contains("Device #1\n - Model: RCDAT-600-90\n"));
        assertTrue(text.contains(" - Serial: 11605040108\n - Firmware: A1\n"));
        assertTrue(text.contains("Device #3\n"));
        // The model must be printed without the MN= text.
        assertFalse(text.contains("MN="));
    }

    @Test
    public void scpiAttenuationIsSetAndReadBack() throws Exception
    {
        assertEquals("sn2026a", rcdat.getSerial());
        rcdat.setAttenuationSCPI(30.25f);
        assertEquals(30.25f, rcdat.getAttenuationSCPI(), 0);
        try {
            // 95 is refused with this message, and the read-back after the catch shows that the
            // earlier 30.25 is kept.
            rcdat.setAttenuationSCPI(95f);
            fail();
        } catch (Exception ex) {
            assertEquals("Failed to set attenuation value", ex.getMessage());
        }
        assertEquals(30.25f, rcdat.getAttenuationSCPI(), 0);
    }

    @Test
    public void binaryAttenuationIsSetAndReadBack() throws HIDException
    {
        rcdat.setAttenuation(45.75f);
        assertEquals(45.75f, rcdat.getAttenuation(), 0);
        // The binary path refuses 90.25 and -0.25 with IllegalArgumentException, and 45.75 is
        // still read back afterwards.
        assertThrows(IllegalArgumentException.class, () -> rcdat.setAttenuation(90.25f));
        assertThrows(IllegalArgumentException.class, () -> rcdat.setAttenuation(-0.25f));
        assertEquals(45.75f, rcdat.getAttenuation(), 0);
    }

    @Test
    public void hopPointsAreSetAndReadBack() throws HIDException
    {
        rcdat.hop_SetNoOfPoints(17);
        assertEquals(17, rcdat.hop_GetNoOfPoints());
        // 17 is accepted, while 0 and 101 are refused as illegal arguments.
        assertThrows(IllegalArgumentException.class, () -> rcdat.hop_SetNoOfPoints(0));
        assertThrows(IllegalArgumentException.class, () -> rcdat.hop_SetNoOfPoints(101));
    }

    @Test
    public void badSerialsAndReleasedDevicesAreRefused()
    {
        // An unmatched serial fails in the device lookup with HIDException, while a blank serial
        // is an argument error; after free, commands throw HIDException.
        assertThrows(HIDException.class, () -> new RCDAT600090("00000000000"));
        assertThrows(IllegalArgumentException.class, () -> new RCDAT600090("  "));
        rcdat.free();
        assertThrows(HIDException.class, () -> rcdat.getAttenuation());
    }

    @Test
    public void hidUtilsChecksParametersAndReplies()
    {
        // Command 0x01 with a 64-byte payload is refused as an illegal argument.
        assertThrows(IllegalArgumentException.class,
                () -> HIDUtils.writeCommand((byte) 0x01, rcdat.hid, rcdat, new byte[64]));
        // The reply is null when its first byte differs from the command, and empty for the
        // two-byte reply {0x29, '1'}.
        assertNull(HIDUtils.processResponse((byte) 0x29, (byte) 0, new byte[] {0x28, '1', 0}));
        assertEquals(0, HIDUtils.processResponse((byte) 0x29, (byte) 0, new byte[] {0x29, '1'}).length);
    }
}
