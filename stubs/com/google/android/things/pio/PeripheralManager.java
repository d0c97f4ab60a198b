/*
 * Stand-in for the Android Things board (com.google.android.things.pio), which cannot be had here.
 * Each open gives a new device with that name; whoever drives the board feeds it through the
 * device's own input method (Gpio.input, SpiDevice.queue, UartDevice.receive).
 */
package com.google.android.things.pio;

public class PeripheralManager {
    private static final PeripheralManager INSTANCE = new PeripheralManager();

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    public Gpio openGpio(String name) {
        return new Gpio(name);
    }

    public SpiDevice openSpiDevice(String name) {
        return new SpiDevice(name);
    }

    public I2cDevice openI2cDevice(String name, int address) {
        return new I2cDevice(name, address);
    }

    public UartDevice openUartDevice(String name) {
        return new UartDevice(name);
    }

    public Pwm openPwm(String name) {
        return new Pwm(name);
    }
}
