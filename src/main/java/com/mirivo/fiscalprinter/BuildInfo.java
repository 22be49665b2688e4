package com.mirivo.fiscalprinter;

/**
 * Version string of the fiscal printer library.
 */
public class BuildInfo {

    /**
     * Library version as a compile-time constant, so it is inlined into code that reads it.
     */
    public static final String VERSION = "1.3.34";
}
