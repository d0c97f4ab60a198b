/*
 * Stand-in for the Android Things UART callback.
 */
package com.google.android.things.pio;

public interface UartDeviceCallback {
    boolean onUartDeviceDataAvailable(UartDevice uart);

    default void onUartDeviceError(UartDevice uart, int error) {
    }
}
