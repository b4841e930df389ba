package com.taltalor.pmiiwrapper.utils;

/**
 * Properties of the running process and platform that decide which native library is loaded.
 */
public class OperatingSystemProperties {

    /**
     * Whether the JVM runs as a 64-bit process (sun.arch.data.model, else os.arch).
     */
    public static boolean is64bitProcess() {
        // Not every JVM sets this property; os.arch decides then.
        String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return model.contains("64");
        }
        // "amd64" and "x86_64" contain 64; a missing os.arch reads as 32-bit.
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64");
    }
}
