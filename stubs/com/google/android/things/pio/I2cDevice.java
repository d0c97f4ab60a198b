/*
 * Stand-in for an Android Things I2C device: a file of 256 byte registers, so what is written is
 * read back. PeripheralManager keeps each bus and address's registers for the life of the process,
 * as a battery-backed chip keeps them across a restart of the app.
 */
package com.google.android.things.pio;

public class I2cDevice implements AutoCloseable {
    private final String name;
    private final byte[] registers;

    I2cDevice(String name, byte[] registers) {
        this.name = name;
        this.registers = registers;
    }

    public String getName() {
        return name;
    }

    public synchronized void writeRegByte(int reg, byte data) {
        registers[reg] = data;
    }

    public synchronized void writeRegBuffer(int reg, byte[] buffer, int length) {
        System.arraycopy(buffer, 0, registers, reg, length);
    }

    public synchronized void readRegBuffer(int reg, byte[] buffer, int length) {
        System.arraycopy(registers, reg, buffer, 0, length);
    }

    @Override
    public void close() {
    }
}
