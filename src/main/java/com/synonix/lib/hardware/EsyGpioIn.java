package com.synonix.lib.hardware;

import android.os.Handler;
import android.util.Log;

import com.synonix.lib.SynoNixListener;
import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;

import java.util.ArrayList;

/**
 * Wraps an input pin. Edge events from it are passed to every listener in
 * SynoNixUtils.synoNixListenerList.
 */
public class EsyGpioIn implements AutoCloseable{

    public String name;
    public Gpio gpio;
    public EsyGpioInCallback callback;
    public static String TAG = "EsyGpioIn";

    public EsyGpioIn(Gpio in , int type , Handler handler) {
        gpio = in;
        name = gpio.getName();
        // With EDGE_NONE no callback is created or registered, so close only has to close the pin.
        if( type != Gpio.EDGE_NONE ) {
            callback = new EsyGpioInCallback();
            try {
                gpio.registerGpioCallback(handler, callback );
            } catch (Exception e) {
                // A failed registration is only logged, and the pin can still be polled through
                // getValue.
                Log.e(TAG, "Unable to register callback on " + name, e );
            }
        }
    }


    /*
     * 获取引脚值 , true高电平 , false低电平 .
     */
    public boolean getValue() {

        try {
            return gpio.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False comes back both for a low pin and for a failed read.
        return false;
    }

    @Override
    public void close() throws Exception {

        if(gpio != null) {
            try {
                if( callback != null ) {
                    gpio.unregisterGpioCallback(callback);
                    callback = null;
                }
                gpio.close();
                gpio = null;
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + name, e );
            }
        }

    }

    public class EsyGpioInCallback implements GpioCallback {

        @Override
        public boolean onGpioEdge(Gpio gpio) {
            // Holding the shared list's lock keeps other threads from changing it while the
            // listeners are called; the loop runs over a copy, so a listener may remove itself.
            synchronized (SynoNixUtils.synoNixListenerList) {
                for (SynoNixListener synonixListener : new ArrayList<>(SynoNixUtils.synoNixListenerList)) {
                    synonixListener.onGpioEdgeCallback(gpio);
                }
            }
            // Returning true keeps the callback registered for later edges.
            return true;
        }

        @Override
        public void onGpioError(Gpio gpio, int error) {
            Log.e( TAG , gpio + ": Error event " + error);
        }
    }
}
