/*
 * Stand-in for an Android Things SPI device. Each transfer or read answers with the next frame
 * queued by whoever drives the board (queue), zeros when none is queued.
 */
package com.google.android.things.pio;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

public class SpiDevice implements AutoCloseable {
    public static final int MODE0 = 0;
    public static final int MODE1 = 1;
    public static final int MODE2 = 2;
    public static final int MODE3 = 3;
    public static final int BIT_JUSTIFICATION_MSB_FIRST = 0;
    public static final int BIT_JUSTIFICATION_LSB_FIRST = 1;

    private final String name;
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();

    SpiDevice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A frame that the device will answer with at the next transfer or read. */
    public void queue(byte[] frame) {
        synchronized (frames) {
            frames.add(frame.clone());
        }
    }

    public void setMode(int mode) throws IOException {
    }

    public void setFrequency(int frequencyHz) throws IOException {
    }

    public void setBitsPerWord(int bitsPerWord) throws IOException {
    }

    public void setBitJustification(int justification) throws IOException {
    }

    public void setDelay(int delayUs) throws IOException {
    }

    public void setCsChange(boolean change) throws IOException {
    }

    public void transfer(byte[] txBuffer, byte[] rxBuffer, int length) throws IOException {
        // The txBuffer is ignored and nothing is sent; a real transfer clocks it out while
        // reading.
        read(rxBuffer, length);
    }

    public void read(byte[] buffer, int length) throws IOException {
        byte[] frame;
        synchronized (frames) {
            frame = frames.poll();
        }
        Arrays.fill(buffer, 0, length, (byte) 0);
        if (frame != null) {
            System.arraycopy(frame, 0, buffer, 0, Math.min(length, frame.length));
        }
    }

    public void write(byte[] buffer, int length) throws IOException {
    }

    @Override
    public void close() {
    }
}
