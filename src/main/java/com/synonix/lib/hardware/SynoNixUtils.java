/*
 * Opens Android Things peripherals by name, configures and wraps them, and records each in pinMap
 * so it can be closed by name or all at once. init fetches the PeripheralManager and starts a
 * shared handler thread for GPIO input events. It must run before the openers that use manager or
 * iotHandler. isPhone selects a mode without hardware, where some openers return null and others
 * wrap a null device. GPIO key events fan out to registered listeners, and the string converters
 * map configuration words to platform constants, each falling back to a default.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.I2cDevice;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.Pwm;
import com.google.android.things.pio.SpiDevice;
import com.google.android.things.pio.UartDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class SynoNixUtils {

    public static String TAG = SynoNixUtils.class.getSimpleName();
    /**
     * Set only by init, and stays null in phone mode.
     */
    public static PeripheralManager manager;
    /**
     * Maps each peripheral name to its open wrapper. Opening a name again replaces the entry
     * without closing the earlier one.
     */
    public static HashMap<String, AutoCloseable> pinMap = new HashMap<>();
    public static ArrayList<com.synonix.lib.SynoNixListener> synoNixListenerList = new ArrayList<>();
    public static HandlerThread handlerThread = null;
    /**
     * The handler used by the gpioInOpen overload that takes no handler.
     */
    public static Handler iotHandler = null;
    /**
     * Must be set before init and before any opener. When true, init does nothing.
     */
    public static boolean isPhone = false;

    public static void init() {
        if (isPhone) {
            return;
        }
        manager = PeripheralManager.getInstance();
        handlerThread = new HandlerThread(SynoNixUtils.class.getSimpleName(), Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        iotHandler = new Handler(handlerThread.getLooper());
    }

    public static void addListener(com.synonix.lib.SynoNixListener synoNixListener) {
        synchronized (synoNixListenerList) {
            // Listeners equal to one already present are ignored, so each is called once per
            // event.
            if (synoNixListenerList.indexOf(synoNixListener) == -1) {
                synoNixListenerList.add(synoNixListener);
            }
        }
    }

    public static void removeListener(com.synonix.lib.SynoNixListener synoNixListener) {
        synchronized (synoNixListenerList) {
            // Removes the first equal entry. An absent listener leaves the list unchanged.
            synoNixListenerList.remove(synoNixListener);
        }
    }

    // *************** GPIO ***************
    public static EsyGpioOut gpioOutOpen(final String name, int initial, int activeType, boolean enableEvent) {
        EsyGpioOut esyGpioOut = null;
        Gpio gpio = null;
        try {
            // In phone mode no pin is opened and EsyGpioOut wraps null, so callers still get a
            // registered wrapper.
            if (!isPhone) {
                gpio = manager.openGpio(name);
                gpio.setDirection(initial);
                gpio.setActiveType(activeType);
            }
            esyGpioOut = new EsyGpioOut(gpio, enableEvent);
            pinMap.put(name, esyGpioOut);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
            // If any setter or the wrapper throws, the opened pin is released, the error is
            // logged, and null is returned without adding to pinMap.
            close(gpio);
        }
        return esyGpioOut;
    }

    public static EsyGpioIn gpioInOpen(final String name, int activeType, int edgeTriggerType) {
        // Key and input events arrive on the shared thread started by init.
        return gpioInOpen(name, activeType, edgeTriggerType, iotHandler);
    }

    public static EsyGpioIn gpioInOpen(final String name, int activeType, int edgeTriggerType, Handler handler) {
        // In phone mode this returns null rather than a wrapper, unlike gpioOutOpen.
        if (isPhone) return null;
        EsyGpioIn esyGpioIn = null;
        Gpio gpio = null;
        try {
            gpio = manager.openGpio(name);
            gpio.setDirection(Gpio.DIRECTION_IN);
            gpio.setActiveType(activeType);
            gpio.setEdgeTriggerType(edgeTriggerType);
            esyGpioIn = new EsyGpioIn(gpio, edgeTriggerType, handler);
            pinMap.put(name, esyGpioIn);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
            close(gpio);
        }
        return esyGpioIn;
    }

    public static EsyGpioKey gpioKeyOpen(final String name, EsyGpioKey.LogicState pressedState, long debounceDelay) {
        if (isPhone) return null;
        EsyGpioKey button = null;
        try {
            button = new EsyGpioKey(name, pressedState);
            button.setDebounceDelay(debounceDelay);
            button.setOnKeyEventListener(new EsyGpioKey.OnKeyEventListener() {
                @Override
                public void onKeyEvent(EsyGpioKey button, boolean pressed) {
                    // Listeners are called while holding the list lock, so a listener that adds or
                    // removes listeners from another thread blocks until this loop ends. The loop
                    // runs over a copy, so a listener may remove itself.
                    synchronized (synoNixListenerList) {
                        for (com.synonix.lib.SynoNixListener listener : new ArrayList<>(synoNixListenerList)) {
                            // Each listener receives the name given to gpioKeyOpen, which tells
                            // keys apart when several are open.
                            listener.onGpioKeyCallback(name, pressed);
                        }
                    }
                }
            });
            pinMap.put(name, button);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
        }
        return button;
    }

    // *************** PWM ***************
    public static Pwm pwmOpen(String name, double frequencyHz, double dutyCycle) {
        Pwm pwm = null;
        try {
            // There is no phone check here. With manager null the call throws, the error is logged
            // and null is returned.
            pwm = manager.openPwm(name);
            pwm.setPwmFrequencyHz(frequencyHz);
            pwm.setPwmDutyCycle(dutyCycle);
            pinMap.put(name, pwm);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
        }
        return pwm;
    }

    // *************** I2C ***************
    public static EsyI2CDevice i2cDeviceOpen(String name, int address) {
        I2cDevice i2cDevice = null;
        EsyI2CDevice esyI2CDevice = null;
        try {
            if (!isPhone) {
                // In phone mode EsyI2CDevice wraps a null device.
                i2cDevice = manager.openI2cDevice(name, address);
            }
            esyI2CDevice = new EsyI2CDevice(i2cDevice);
            pinMap.put(name, esyI2CDevice);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
        }

        return esyI2CDevice;
    }

    // *************** UART ***************
    public static EsyUartDevice uartDeviceOpen(String name, int baudrate, int dataSize, int parity, int stopBits, int inputBufferSize) {
        EsyUartDevice esyUartDevice = null;
        UartDevice uartDevice = null;
        try {
            // There is no phone check for UART, so it needs a manager from init.
            uartDevice = manager.openUartDevice(name);
            uartDevice.setBaudrate(baudrate);
            uartDevice.setDataSize(dataSize);
            uartDevice.setParity(parity);
            uartDevice.setStopBits(stopBits);

            // Construction starts the wrapper's handler and worker threads and registers its read
            // callback. If anything before registration throws, the raw device is closed.
            esyUartDevice = new EsyUartDevice(uartDevice, inputBufferSize);
            pinMap.put(name, esyUartDevice);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
            close(uartDevice);
        }

        return esyUartDevice;
    }

    // *************** SPI ***************
    public static EsySpiDevice spiDeviceOpen(String name, int mode, int frequencyHz, int bitsPerWord, int bitJustification) {
        SpiDevice spiDevice = null;
        EsySpiDevice esySpiDevice = null;
        try {
            if (!isPhone) {
                // In phone mode EsySpiDevice wraps a null device.
                spiDevice = manager.openSpiDevice(name);
                spiDevice.setMode(mode);
                spiDevice.setFrequency(frequencyHz);
                spiDevice.setBitsPerWord(bitsPerWord);
                spiDevice.setBitJustification(bitJustification);
            }
            esySpiDevice = new EsySpiDevice(spiDevice);
            pinMap.put(name, esySpiDevice);
        } catch (Exception e) {
            Log.e(TAG, "Unable to access " + name, e);
            close(spiDevice);
        }
        return esySpiDevice;
    }

    public static void close(String name) {
        // Removing the entry first unregisters the name even if close throws. Unknown names are
        // ignored.
        AutoCloseable lifelessPin = pinMap.remove(name);
        if (lifelessPin != null) {
            try {
                lifelessPin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Releases a device whose setup failed after it was opened.
     */
    private static void close(AutoCloseable device) {
        // Unlike the name-based close, this leaves pinMap alone, since a failed device was never
        // added.
        if (device != null) {
            try {
                device.close();
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + device, e);
            }
        }
    }

    public static void cleanup() {
        if (handlerThread != null) {
            // Stops the shared handler thread before closing devices. iotHandler keeps pointing at
            // the stopped looper until init runs again.
            handlerThread.quit();
        }

        for (Map.Entry<String, AutoCloseable> lifelessPinEntry : pinMap.entrySet()) {
            try {
                // Each failure is logged and the loop continues, so one bad device does not keep
                // the rest open. Listeners are not cleared.
                lifelessPinEntry.getValue().close();
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + lifelessPinEntry.getKey(), e);
            }
        }
        pinMap.clear();
    }


    public static int toGpioDirectionOutInitial(String initial) {
        // Comparisons are exact and case-sensitive. Any word other than "low" gives initially
        // high, so "LOW" gives high.
        if (initial.compareTo("low") == 0) {
            return Gpio.DIRECTION_OUT_INITIALLY_LOW;
        } else {
            return Gpio.DIRECTION_OUT_INITIALLY_HIGH;
        }
    }

    public static int toGpioActiveType(String activeType) {
        // Any word other than "high" gives active low.
        if (activeType.compareTo("high") == 0) {
            return Gpio.ACTIVE_HIGH;
        } else {
            return Gpio.ACTIVE_LOW;
        }
    }

    public static int toGpioEdgeTriggerType(String edgeTriggerType) {
        // Unrecognized words disable edge events.
        if (edgeTriggerType.compareTo("both") == 0) {
            return Gpio.EDGE_BOTH;
        } else if (edgeTriggerType.compareTo("rising") == 0) {
            return Gpio.EDGE_RISING;
        } else if (edgeTriggerType.compareTo("falling") == 0) {
            return Gpio.EDGE_FALLING;
        } else {
            return Gpio.EDGE_NONE;
        }
    }

    public static EsyGpioKey.LogicState toGpioButtonPressedState(String pressedState) {
        if (pressedState.compareTo("high") == 0) {
            return EsyGpioKey.LogicState.PRESSED_WHEN_HIGH;
        } else {
            return EsyGpioKey.LogicState.PRESSED_WHEN_LOW;
        }
    }

    public static int toUartDeviceParity(String parity) {
        // Unrecognized words give no parity.
        if (parity.compareTo("even") == 0) {
            return UartDevice.PARITY_EVEN;
        } else if (parity.compareTo("odd") == 0) {
            return UartDevice.PARITY_ODD;
        } else if (parity.compareTo("mark") == 0) {
            return UartDevice.PARITY_MARK;
        } else if (parity.compareTo("space") == 0) {
            return UartDevice.PARITY_SPACE;
        } else {
            return UartDevice.PARITY_NONE;
        }
    }

    public static int toSpiDeviceMode(String mode) {
        // Any word other than mode0, mode1 or mode2 gives MODE3.
        if (mode.compareTo("mode0") == 0) {
            return SpiDevice.MODE0;
        } else if (mode.compareTo("mode1") == 0) {
            return SpiDevice.MODE1;
        } else if (mode.compareTo("mode2") == 0) {
            return SpiDevice.MODE2;
        } else {
            return SpiDevice.MODE3;
        }
    }

    public static int toSpiDeviceBitJustification(String bitJustification) {
        // Only the exact word "msb_first" selects MSB first, and everything else is LSB first.
        if (bitJustification.compareTo("msb_first") == 0) {
            return SpiDevice.BIT_JUSTIFICATION_MSB_FIRST;
        } else {
            return SpiDevice.BIT_JUSTIFICATION_LSB_FIRST;
        }
    }
}
