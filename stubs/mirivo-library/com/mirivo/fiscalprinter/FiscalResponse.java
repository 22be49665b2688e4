package com.mirivo.fiscalprinter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mirivo library's reply type (the maker's library cannot be had; see README).
 * Holds the fields of one printer reply under the names that the app reads, such as "errorCode",
 * "paidCode" and "outputAmount".
 */
public class FiscalResponse {

    private final Map<String, String> fields;

    public FiscalResponse(int size) {
        fields = new LinkedHashMap<>(Math.max(size, 1));
    }

    public void put(String name, String value) {
        fields.put(name, value);
    }

    /** Returns null for a field that the reply did not carry. */
    public String get(String name) {
        return fields.get(name);
    }
}
