package com.synonix.lib.hardware;

import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.util.Log;
import android.view.ViewConfiguration;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;
import com.google.android.things.pio.PeripheralManager;

/**
 * Debounced key on an input pin. Each press edge restarts a timer. The listener gets a pressed
 * event only if the pin still reads the pressed level when the timer fires.
 */
public class EsyGpioKey implements AutoCloseable {

    private static final String TAG = EsyGpioKey.class.getSimpleName();

    private Gpio mKeyGpio;
    private Handler mDebounceHandler;
    private CheckDebounce mPendingCheckDebounce;
    /**
     * Defaults to the platform tap timeout, in milliseconds.
     */
    private long mDebounceDelay = ViewConfiguration.getTapTimeout();
    private OnKeyEventListener mListener;
    private GpioCallback mInterruptCallback = new InterruptCallback();
    private int triggerType;

    @VisibleForTesting
    EsyGpioKey(Gpio gpio, LogicState pressState) throws Exception {

        connect(gpio, pressState);
    }

    /**
     * Create a new key connected to the given gpio pin.
     *
     * @param gpioName   The name of the Gpio pin the button is
     *                      connected to.
     * @param pressState    The logic state of the GPIO pin when the button
     *                      is pressed.
     * @throws Exception  If the gpio pin cannot be configured.
     */
    public EsyGpioKey(String gpioName, LogicState pressState) throws Exception {

        PeripheralManager manager = PeripheralManager.getInstance();
        Gpio gpio = manager.openGpio(gpioName);
        try {
            connect(gpio, pressState);
        } catch (Exception e) {
            // Releases the opened pin so a failed setup does not leave it held, then rethrows.
            close();
            throw e;
        }
    }

    /*
     * Configure the gpio pin and register the interrupt callback.
     */
    private void connect(Gpio gpio, LogicState pressState) throws Exception {

        mKeyGpio = gpio;
        mKeyGpio.setDirection(Gpio.DIRECTION_IN);
        // A pressed-low button triggers on the falling edge and a pressed-high one on the rising
        // edge. Only press transitions are watched, so releases never produce an event.
        triggerType = (pressState == LogicState.PRESSED_WHEN_LOW)?Gpio.EDGE_FALLING:Gpio.EDGE_RISING;
        mKeyGpio.setEdgeTriggerType(triggerType);
        // Active-high makes getValue return the raw level, which CheckDebounce compares with the
        // trigger state.
        mKeyGpio.setActiveType(Gpio.ACTIVE_HIGH);

        // Edge callbacks arrive on SynoNixUtils.iotHandler, while the debounce checks run on the
        // handler created below.
        mKeyGpio.registerGpioCallback(SynoNixUtils.iotHandler, mInterruptCallback);
        // new Handler() binds to the looper of the constructing thread, so the key has to be built
        // on a thread that has a Looper.
        mDebounceHandler = new Handler();
    }


    /**
     * Register a {@link EsyGpioKey.OnKeyEventListener} to receive events on button presses.
     * @param listener  The listener to add.
     *
     * @see EsyGpioKey.OnKeyEventListener
     */
    public void setOnKeyEventListener(OnKeyEventListener listener) {

        mListener = listener;
    }

    /**
     * Set the expected time between a real input change and a stable signal.
     *
     * @param delay The desired debounce time in milliseconds.
     *
     * @see #getDebounceDelay()
     */
    public void setDebounceDelay(long delay) {

        if (delay < 0) {
            throw new IllegalArgumentException("Debounce delay cannot be negative.");
        }
        // Dropping the pending check means the new delay only applies from the next edge.
        removeDebounceCallback();
        mDebounceDelay = delay;
    }

    @VisibleForTesting
    long getDebounceDelay() {
        return mDebounceDelay;
    }

    /**
     * Close the key gpio and free related resources
     * @throws Exception
     */
    @Override
    public void close() throws Exception {

        // Cancels a queued check before the pin goes away. A check that still runs returns early
        // once mKeyGpio is null.
        removeDebounceCallback();
        mListener = null;

        if (mKeyGpio != null) {
            // Unregister the interrupt callback and close the resource.
            mKeyGpio.unregisterGpioCallback(mInterruptCallback);
            try {
                mKeyGpio.close();
            } finally {
                // Close the source regardless of errors.
                mKeyGpio = null;
            }
        }
    }

    @VisibleForTesting
    void performKeyEvent(boolean pressed) {

        if (mListener != null) {
            mListener.onKeyEvent(this, pressed);
        }
    }

    /*
     * Remove any queued background callback. It holds the key's lock, as the edge handler and the
     * check do, so close and setDebounceDelay on another thread see the same reference.
     */
    private synchronized void removeDebounceCallback() {

        // mPendingCheckDebounce is non-null only while a check is queued.
        if (mPendingCheckDebounce != null) {
            mDebounceHandler.removeCallbacks(mPendingCheckDebounce);
            mPendingCheckDebounce = null;
        }
    }

    /**
     * The logical state of a GPIO pin when a button is pressed.
     *
     * @see #EsyGpioKey(String, EsyGpioKey.LogicState)
     */
    public enum LogicState {
        PRESSED_WHEN_HIGH,
        PRESSED_WHEN_LOW
    }


    /**
     * Press event listeners registered through
     * {@link EsyGpioKey#setOnKeyEventListener(EsyGpioKey.OnKeyEventListener)} will
     * receive a callback to this interface when a button is pressed.
     *
     * @see EsyGpioKey#setOnKeyEventListener(EsyGpioKey.OnKeyEventListener)
     */
    public interface OnKeyEventListener {

        /**
         * Called when a button is pressed.
         *
         * @param button  The button which triggered this event.
         * @param pressed The new state of the button.
         */
        void onKeyEvent(EsyGpioKey button, boolean pressed);
    }

    /*
     * Runnable implementation to check on button press state.
     * This should be posted to a Handler when the button
     * state changes, and another instance should be posted after
     * removing the old one, signaling debounce.
     */
    private final class CheckDebounce implements Runnable {

        private boolean mTriggerState;

        /*
         * Create a new callback to check the button state after the debounce interval.
         * @param triggerState  The pin value expected while the button is pressed.
         */
        public CheckDebounce(boolean triggerState) {
            this.mTriggerState = triggerState;
        }

        /*
         * Get current trigger state.
         * @return the mTriggerState
         */
        public boolean getTriggerState() {
            return mTriggerState;
        }

        @Override
        public void run() {
            // The GPIO may have been closed during the debounce interval. Stop the callback.
            if (mKeyGpio == null) return;

            try {
                // If the button state is still what was set by the last interrupt,
                // send a pressed event to the listener.
                if (mKeyGpio.getValue() == mTriggerState) {
                    // Only pressed events are ever sent, with true.
                    performKeyEvent(true);
                }
                // This check has now run, so its reference is cleared, unless a newer edge has
                // posted another check.
                synchronized (EsyGpioKey.this) {
                    if (mPendingCheckDebounce == this) {
                        mPendingCheckDebounce = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to read key value", e);
            }
        }
    }

    /*
     * GPIO callback for receiving signals on the configured edge.
     * This callback will forward the GPIO signal to a CheckDebounce to detect button states.
     */
    class InterruptCallback implements GpioCallback {

        /*
         * Restart the debounce check on every trigger.
         * @return {@code true} to leave the callback registered and receive subsequent signals, or, {@code false} to stop receiving events.
         */
        @Override
        public boolean onGpioEdge(Gpio gpio) {

            synchronized (EsyGpioKey.this) {
                // Remove any debounce check.
                removeDebounceCallback();

                // Signal is stable on trigger; debounce and confirm trigger state in background after delay.
                boolean triggerState = (triggerType == Gpio.EDGE_RISING);
                // With a 100 ms delay, edges at 0, 30 and 70 ms leave a single check, which runs at
                // 170 ms.
                mPendingCheckDebounce = new CheckDebounce(triggerState);
                mDebounceHandler.postDelayed(mPendingCheckDebounce, mDebounceDelay);
            }

            return true;
        }
    }

    /**
     * Returns false on a read error as well as on a low pin.
     */
    public boolean getValue() {


        try {
            return mKeyGpio.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
