package com.synonix.glueanalyzercc;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.I2cDevice;
import com.google.android.things.pio.PeripheralManager;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.hardware.EsyGpioIn;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.EsySpiDevice;
import com.synonix.lib.hardware.SynoNixUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the app as a person and the platform would: starts MainActivity, lets the main looper
 * run, finds and taps views, and finds the popups that the app shows.
 */
public class AppDriver {
    /**
     * Set by start; the other helpers act on this activity.
     */
    public static ActivityController<MainActivity> controller;

    /**
     * Starts the app. As Android does, the manifest's landscape orientation is applied before
     * onCreate (Robolectric leaves it unset).
     */
    public static MainActivity start() {
        setRtcWhenNeverSet();
        controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.setup();
        // Runs what setup posted to the main looper.
        idle(0);
        // GlobalData is static, so a later start in the same process may find settings already
        // set.
        if (GlobalData.currentAnalysisResult.settings == null) {
            // The board's ADC has delivered its first idle frame since power-on.
            sendAdcFrame(adcFrame(0, 10, fill(10, 0), 0));
            try {
                waitFor(() -> GlobalData.currentAnalysisResult.settings != null);
            } catch (Exception e) {
                // Wrapped so start needs no throws clause.
                throw new AssertionError(e);
            }
        }
        return controller.get();
    }

    /**
     * The board's DS3231 (I2C1, 0x68) runs on its battery and never holds month 0: when nothing has
     * set it in this process, it holds the current UTC time in its BCD time registers.
     */
    private static void setRtcWhenNeverSet() {
        I2cDevice rtc = PeripheralManager.getInstance().openI2cDevice("I2C1", 0x68);
        byte[] registers = new byte[7];
        rtc.readRegBuffer(0, registers, registers.length);
        // Register 5 is the month; 0 means nothing has set the clock.
        if (registers[5] == 0) {
            LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
            int[] values = {utc.getSecond(), utc.getMinute(), utc.getHour(), utc.getDayOfWeek().getValue(),
                    utc.getDayOfMonth(), utc.getMonthValue(), utc.getYear() % 100};
            for (int i = 0; i < values.length; i++) {
                // BCD: the decimal digits are read as hex, e.g. 45 minutes becomes 0x45.
                registers[i] = (byte) Integer.parseInt(String.valueOf(values[i]), 16);
            }
            // Bit 7 of the month register is the century flag: years from 2000 on.
            registers[5] |= (byte) ((utc.getYear() - 1900) / 100 << 7);
            rtc.writeRegBuffer(0, registers, registers.length);
        }
    }

    /** Ends the app as the platform does when its activity is destroyed. */
    public static void stop() {
        // Lifecycle order as the platform runs it; idle(0) then runs the work posted while tearing
        // down.
        controller.pause().stop().destroy();
        idle(0);
    }

    /** An input pin of the board as the app opened it. */
    public static Gpio inputPin(String name) {
        // A name that is not an input pin throws ClassCastException; an unknown name gives
        // NullPointerException.
        return ((EsyGpioIn) SynoNixUtils.pinMap.get(name)).gpio;
    }

    /** An output pin of the board as the app opened it. */
    public static Gpio outputPin(String name) {
        return ((EsyGpioOut) SynoNixUtils.pinMap.get(name)).gpio;
    }

    /** One ADC frame as the converter sends it: little-endian headers, values and a total length. */
    public static byte[] adcFrame(int active, int sampleCount, int[] data, int elapsed) {
        // Headers take 20 bytes, so the written length is 20 + 2 per value, e.g. 28 for four
        // values. The array is 4 bytes longer and those bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(24 + data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Each field follows a short tag: 1 active, 2 sample count, 3 data count then data from
        // offset 14, 4 elapsed.
        b.putShort((short) 0).putShort((short) 1).putShort((short) active).putShort((short) 2).putShort((short) sampleCount);
        b.putShort((short) 3).putShort((short) data.length);
        for (int v : data) {
            b.putShort((short) v);
        }
        b.putShort((short) 4).putInt(elapsed);
        // An absolute put; it writes the length over the placeholder without moving the position.
        b.putShort(0, (short) b.position());
        return b.array();
    }

    /** Queues the frame on the ADC's SPI and raises the data-ready edge on BCM26. */
    public static void sendAdcFrame(byte[] frame) {
        ((EsySpiDevice) SynoNixUtils.pinMap.get("SPI0.0")).spiDevice.queue(frame);
        Gpio drdy = inputPin("BCM26");
        // Inverting the level gives one edge per call whatever level the pin held; successive
        // frames alternate rising and falling edges.
        drdy.input(!drdy.getValue());
    }

    /** A pulse on the Z signal (BCM12). */
    public static void zPulse() throws InterruptedException {
        Gpio z = inputPin("BCM12");
        z.input(true);
        z.input(false);
        // Keeps successive pulses at least 20 ms apart in real time.
        Thread.sleep(20);
    }

    public static int[] fill(int length, int value) {
        int[] a = new int[length];
        java.util.Arrays.fill(a, value);
        return a;
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        // Advances the looper's own clock and runs the tasks due in that time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real time pass too, for the app's background threads and its wall-clock checks. */
    public static void pass(long millis) throws InterruptedException {
        // Whole 50 ms steps, rounded up, e.g. 1100 gives 22 steps; 0 gives none.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /** Waits up to ten seconds for the condition, running the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 steps of 50 ms is the ten seconds. The condition is checked once more after the
        // loop, so a success in the last step counts.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            pass(50);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The windows on screen: the activity's, then each popup in the order shown. */
    public static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getWindowManager())).getViews();
    }

    /** The popup shown last. */
    public static View popup() {
        List<View> views = windows();
        // With no popup open this is the activity's own window.
        return views.get(views.size() - 1);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Lets the work posted by the click run before the caller checks.
        idle(0);
    }

    public static void click(int id) {
        click(controller.get().getWindow().getDecorView(), id);
    }

    /** The item views that a list (RecyclerView) under root shows. */
    public static List<View> items(View root, int listId) {
        // Only the items currently laid out in the list are returned.
        ViewGroup list = (ViewGroup) ((ViewGroup) root.findViewById(listId)).getChildAt(0);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    public static List<View> items(int listId) {
        return items(controller.get().getWindow().getDecorView(), listId);
    }

    /** Types into a setting box as a person does: focus, text, then focus elsewhere. */
    public static void type(int id, String text) {
        EditText box = (EditText) controller.get().findViewById(id);
        box.requestFocus();
        box.setText(text);
        box.clearFocus();
        idle(0);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(int id) {
        return text(controller.get().getWindow().getDecorView(), id);
    }
}
