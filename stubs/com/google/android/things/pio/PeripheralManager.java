/*
 * Stand-in for the Android Things board (com.google.android.things.pio), which cannot be had here.
 * Each open gives a device with that name; a pin that is open already is the same pin, and an I2C
 * device keeps its registers, per bus and address, for the life of the process. Whoever
 * drives the board feeds a device through its own input method (Gpio.input, SpiDevice.queue,
 * UartDevice.receive).
 */
package com.google.android.things.pio;

import java.util.HashMap;
import java.util.Map;

public class PeripheralManager {
    private static final PeripheralManager INSTANCE = new PeripheralManager();

    private final Map<String, Gpio> openPins = new HashMap<>();
    private final Map<String, byte[]> i2cRegisters = new HashMap<>();

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    public synchronized Gpio openGpio(String name) {
        // A pin that is already open is handed back again; Android Things throws IOException
        // instead.
        Gpio gpio = openPins.get(name);
        if (gpio == null || gpio.isClosed()) {
            gpio = new Gpio(name);
            openPins.put(name, gpio);
        }
        return gpio;
    }

    public SpiDevice openSpiDevice(String name) {
        return new SpiDevice(name);
    }

    public synchronized I2cDevice openI2cDevice(String name, int address) {
        return new I2cDevice(name, i2cRegisters.computeIfAbsent(name + "@" + address, key -> new byte[256]));
    }

    public UartDevice openUartDevice(String name) {
        return new UartDevice(name);
    }

    public Pwm openPwm(String name) {
        return new Pwm(name);
    }
}
