/*
 * Holds an I2C device so it can be closed through AutoCloseable; the device is released once and
 * the reference is then cleared.
 */
package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.I2cDevice;

public class EsyI2CDevice implements AutoCloseable {

    public I2cDevice device = null;
    public String name = null;

    public static String TAG = "EsyI2CDevice";

    public EsyI2CDevice( I2cDevice device ) {
        this.device = device;
        // On a phone the name is not read and stays null, so the close error log shows null.
        if(!SynoNixUtils.isPhone) {
            this.name = device.getName();
        }
    }

    @Override
    public void close() throws Exception {

        if(device != null) {
            try {
                device.close();
                device = null;
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + name, e );
            }
        }
    }
}
