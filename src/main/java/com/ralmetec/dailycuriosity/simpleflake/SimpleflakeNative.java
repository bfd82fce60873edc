package com.ralmetec.dailycuriosity.simpleflake;

/**
 * Java counterpart to the JNI shim layer to the simpleflake library
 */
public class SimpleflakeNative {

    static {
        // Runs once, when the class is first initialized.
        System.loadLibrary("simpleflake_jni");
    }

    /**
     * Implemented in the simpleflake_jni library.
     */
    public static native String generateSimpleflakeId();
}
