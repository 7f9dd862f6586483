/*
 * Stores a name, its creation time in milliseconds and four two-slot long arrays that start at
 * zero.
 */
package com.quavofen.ndconnect.pixi;

public class PixiEntry {
    private String name;
    private long createdTime;

    private long[] values;
    private long[] previousValues;
    private long[] peakValues;
    private long[] lowValues;

    public PixiEntry(String name) {
        this.name = name;
        this.createdTime = System.currentTimeMillis();

        this.values = new long[2];
        this.previousValues = new long[2];
        this.peakValues = new long[2];
        this.lowValues = new long[2];
    }

    public String getName() {
        return name;
    }

    public long[] getValues() {
        // Returns the internal array itself, so writes by the caller change this entry.
        return values;
    }
}
