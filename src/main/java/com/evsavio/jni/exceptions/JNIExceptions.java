package com.evsavio.jni.exceptions;

public class JNIExceptions 
{
    /**
     * Puts the native location (C function, file and line) in front of the throwable's stack
     * trace.
     */
    public static void addStackTraceElement(Throwable t, String methodName, 
            String fileName, int lineNumber)
    {
        StackTraceElement[] trace = t.getStackTrace();
        StackTraceElement[] result = new StackTraceElement[trace.length + 1];
        result[0] = new StackTraceElement("native", methodName, fileName, lineNumber);
        System.arraycopy(trace, 0, result, 1, trace.length);
        t.setStackTrace(result);
    }
}
