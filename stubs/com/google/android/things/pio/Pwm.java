/*
 * Stand-in for an Android Things PWM output: it keeps the frequency and duty cycle it is given.
 */
package com.google.android.things.pio;

public class Pwm implements AutoCloseable {
    private final String name;
    private double frequencyHz;
    private double dutyCycle;

    Pwm(String name) {
        this.name = name;
    }

    public void setPwmFrequencyHz(double frequencyHz) {
        this.frequencyHz = frequencyHz;
    }

    public void setPwmDutyCycle(double dutyCycle) {
        this.dutyCycle = dutyCycle;
    }

    @Override
    public void close() {
    }
}
