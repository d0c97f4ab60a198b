/*
 * Stand-in for an Android Things UART: it keeps what is written (getWritten); bytes that whoever
 * drives the board passes to receive are delivered through the registered callback on its handler
 * and read back with read.
 */
package com.google.android.things.pio;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class UartDevice implements AutoCloseable {
    public static final int PARITY_NONE = 0;
    public static final int PARITY_EVEN = 1;
    public static final int PARITY_ODD = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;

    private final String name;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final Map<UartDeviceCallback, Handler> callbacks = new LinkedHashMap<>();

    UartDevice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Baud rate, data size, parity and stop bits are ignored in this stub, where the real
     * UartDevice applies them to the port and can throw IOException.
     */
    public void setBaudrate(int rate) {
    }

    public void setDataSize(int size) {
    }

    public void setParity(int mode) {
    }

    public void setStopBits(int bits) {
    }

    public int write(byte[] buffer, int length) {
        synchronized (written) {
            written.write(buffer, 0, length);
        }
        return length;
    }

    /** Everything written to this UART so far. */
    public byte[] getWritten() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    /** Bytes that arrive on this UART from the other side. */
    public void receive(byte[] bytes) {
        synchronized (input) {
            input.write(bytes, 0, bytes.length);
        }
        synchronized (callbacks) {
            for (final Map.Entry<UartDeviceCallback, Handler> entry : callbacks.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        // The returned boolean is ignored, so the callback stays registered; with
                        // the library, returning false unregisters it.
                        entry.getKey().onUartDeviceDataAvailable(UartDevice.this);
                    }
                });
            }
        }
    }

    public int read(byte[] buffer, int length) {
        synchronized (input) {
            byte[] pending = input.toByteArray();
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, n);
            input.reset();
            input.write(pending, n, pending.length - n);
            return n;
        }
    }

    public void registerUartDeviceCallback(Handler handler, UartDeviceCallback callback) {
        synchronized (callbacks) {
            callbacks.put(callback, handler != null ? handler : new Handler());
        }
    }

    public void unregisterUartDeviceCallback(UartDeviceCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void close() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }
}
