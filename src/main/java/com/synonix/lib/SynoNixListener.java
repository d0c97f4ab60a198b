/*
 * Callbacks for a GPIO edge event and a named pin's key press or release.
 */
package com.synonix.lib;

import com.google.android.things.pio.Gpio;

public interface SynoNixListener {
    void onGpioEdgeCallback(Gpio gpio);
    void onGpioKeyCallback(String pin, boolean isPressed);
}
