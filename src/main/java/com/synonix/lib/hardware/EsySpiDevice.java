/*
 * Wraps an SPI device with optional reusable read and write buffers. bufferPrepare allocates the
 * buffers that the no-argument write, read and transfer use, while the argument forms take the
 * caller's arrays. Errors are caught rather than thrown: write reports false, and read and
 * transfer return null instead of the array they filled. close releases the device and drops the
 * reference.
 */
package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.SpiDevice;

public class EsySpiDevice implements AutoCloseable {
    public static String TAG = EsySpiDevice.class.getSimpleName();
    public String name;
    public byte[] bufferRead;
    public byte[] bufferWrite;
    public SpiDevice spiDevice;

    public EsySpiDevice(SpiDevice spiDevice) {
        this.spiDevice = spiDevice;
        // In phone mode spiDeviceOpen passes a null device, so the name is left null rather than
        // read from it.
        if (!SynoNixUtils.isPhone) {
            name = this.spiDevice.getName();
        }
    }

    public void bufferPrepare(int readBufferSize) {
        bufferPrepare(readBufferSize, readBufferSize);
    }

    public void bufferPrepare(int readBufferSize, int writeBufferSize) {
        // A size of zero or less keeps the existing array, so bufferPrepare(16, 0) replaces only
        // the read buffer.
        if (readBufferSize > 0) {
            bufferRead = new byte[readBufferSize];
        }
        if (writeBufferSize > 0) {
            bufferWrite = new byte[writeBufferSize];
        }
    }

    /**
     * Returns false when the write fails.
     */
    public boolean write() {
        return write(bufferWrite);
    }

    public boolean write(byte[] buffer) {
        try {
            spiDevice.write(buffer, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public byte[] read() {
        return read(bufferRead, bufferRead.length);
    }

    /**
     * Returns null on failure instead of the buffer.
     */
    public byte[] read(byte[] buffer, int size) {
        try {
            spiDevice.read(buffer, size);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    public byte[] transfer() {
        return transfer(bufferWrite, bufferRead);
    }

    public byte[] transfer(byte[] bufferWrite, byte[] bufferRead) {
        try {
            // The length comes from the read buffer, and the same number of bytes is sent from
            // bufferWrite while the read array is filled in place.
            spiDevice.transfer(bufferWrite, bufferRead, bufferRead.length);
        } catch (Exception e) {
            Log.e(TAG, "Unable to transfer " + name, e);
            return null;
        }
        return bufferRead;
    }

    @Override
    public void close() throws Exception {
        if (spiDevice != null) {
            try {
                spiDevice.close();
                // The reference is cleared only after a successful close, so a later close retries
                // a device whose close threw, and does nothing after a success.
                spiDevice = null;
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + name, e);
            }
        }
    }
}
