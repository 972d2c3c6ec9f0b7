/*
 * Base checked exception for errors raised from native code. Native code can call
 * __jni_setLocation to pass the method, file and line where the error occurred on to
 * JNIExceptions.
 */
package com.evsavio.jni.exceptions;

public class JNIException extends Exception
{
    public JNIException() { }
 
    public JNIException(String s) {
        super(s);
    }
    
    public JNIException(String s, Throwable t) {
        super(s, t);
    }
    
  // only for JNI use; do not call this function
    public void __jni_setLocation(String methodName, String fileName, int 
            lineNumber ) 
    {
        JNIExceptions.addStackTraceElement( this, 
                methodName, 
                fileName, 
                lineNumber );
    }
}
