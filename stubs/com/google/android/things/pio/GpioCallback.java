/*
 * Stand-in for the Android Things GPIO callback.
 */
package com.google.android.things.pio;

public interface GpioCallback {
    boolean onGpioEdge(Gpio gpio);

    default void onGpioError(Gpio gpio, int error) {
    }
}
