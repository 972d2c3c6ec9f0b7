/*
 * Checked exception for HID failures; it adds nothing beyond JNIException.
 */
package com.evsavio.jni.exceptions;

public class HIDException extends JNIException
{
    public HIDException() { }
 
    public HIDException(String s) {
        super(s);
    }
    
    public HIDException(String s, Throwable t) {
        super(s, t);
    }
}
