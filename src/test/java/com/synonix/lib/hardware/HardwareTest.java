/*
 * Exercises the library's board-side classes against peripherals opened through PeripheralManager.
 * It covers the UART request queue that sends one Modbus request at a time and pairs each reply
 * with its request or times it out, an SPI read, a GPIO output that plays timed events in order, a
 * debounced key reported through SynoNixUtils listeners, a JSON key-value file saved in the
 * background, and the text-to-constant converters. Timing tests mix real sleeps with polling by
 * waitUntil; key debouncing is driven through the main looper.
 */
package com.synonix.lib.hardware;

import static com.synonix.lib.ModbusTest.frame;
import static com.synonix.lib.ModbusTest.readRequest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.SpiDevice;
import com.google.android.things.pio.UartDevice;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.SynoNixListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The library's board classes: UART request queue, timed outputs, debounced key, key-value file, converters. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
    /**
     * Polls every 20 ms for up to 100 tries, about 2 s, then fails if the condition is still
     * false.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void uartSendsOneRequestAtATimeAndPairsRepliesOrTimesOut() throws Exception {
        UartDevice uart = PeripheralManager.getInstance().openUartDevice("UART1");
        EsyUartDevice device = new EsyUartDevice(uart, 256);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        EsyUartDevice.EsyUartEventCallback callback = new EsyUartDevice.EsyUartEventCallback() {
            @Override
            public void onSuccess(EsyModbusBuf responseBuf) {
                // Position 3 skips slave, function and byte count, so getShort reads the first
                // register.
                responseBuf.byteBuffer.position(3);
                results.add(responseBuf.getShort());
            }

            @Override
            public void onFailed() {
                results.add("timeout");
            }
        };
        EsyModbusBuf first = readRequest(EsyModbusBuf.MODE_RTU, 0, 1);
        EsyModbusBuf second = readRequest(EsyModbusBuf.MODE_RTU, 1, 1);
        byte[] expected = frame(first);
        device.sendEvent(new EsyUartDevice.EsyUartEvent(first, callback));
        device.sendEvent(new EsyUartDevice.EsyUartEvent(second, callback));
        waitUntil(() -> uart.getWritten().length >= expected.length);
        // Waiting one handling interval more shows the second request is still held back while the
        // first awaits its reply.
        Thread.sleep(device.eventHandleInterval + 100);
        assertArrayEquals(expected, uart.getWritten());

        EsyModbusBuf reply = EsyModbusBuf.create(32, EsyModbusBuf.MODE_RTU);
        reply.prepareHeader(0, 1, EsyModbusBuf.FUN_READ_HOLDING_REGISTERS);
        reply.putByte(2);
        reply.putShort(42);
        reply.prepareTail();
        // The reply is register value 42, and the first request's callback receives it.
        uart.receive(frame(reply));
        assertEquals(42, results.poll(2, TimeUnit.SECONDS));

        // The second request goes out only after the first reply, and gets no reply.
        waitUntil(() -> uart.getWritten().length == 2 * expected.length);
        assertEquals("timeout", results.poll(2, TimeUnit.SECONDS));

        // A request without a callback that gets its reply leaves the next request's reply to it.
        device.timeout = 600;
        // The third request has no callback and a 600 ms timeout; its reply arrives below and is
        // used up without any callback.
        device.sendEvent(new EsyUartDevice.EsyUartEvent(readRequest(EsyModbusBuf.MODE_RTU, 2, 1), null));
        waitUntil(() -> uart.getWritten().length == 3 * expected.length);
        long sent = System.currentTimeMillis();
        device.timeout = 2000;
        uart.receive(frame(reply));
        device.sendEvent(new EsyUartDevice.EsyUartEvent(readRequest(EsyModbusBuf.MODE_RTU, 3, 1), callback));
        waitUntil(() -> uart.getWritten().length == 4 * expected.length);
        // The sleep puts the fourth reply at least 1000 ms after the third went out, past the
        // third's 600 ms, so the callback that gets 42 can only be the fourth's.
        Thread.sleep(Math.max(0, sent + 1000 - System.currentTimeMillis()));
        uart.receive(frame(reply));
        assertEquals(42, results.poll(2, TimeUnit.SECONDS));
        device.close();
    }

    @Test
    public void spiReadGivesTheDevicesFrameAndNothingOnceClosed() throws Exception {
        EsySpiDevice spi = new EsySpiDevice(PeripheralManager.getInstance().openSpiDevice("SPI1.0"));
        spi.bufferPrepare(4);
        // The queued bytes are what the device returns for a 4-byte read; after close, read gives
        // null.
        spi.spiDevice.queue(new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[]{1, 2, 3, 4}, spi.read());
        spi.close();
        assertNull(spi.read());
    }

    @Test
    public void outputEventsRunInTimeOneAfterAnother() throws Exception {
        Gpio pin = PeripheralManager.getInstance().openGpio("BCM20");
        pin.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
        EsyGpioOut out = new EsyGpioOut(pin, true);
        // A 600 ms event holding the pin high for its first 300 ms, then an event setting the pin
        // high.
        EsyGpioOut.GpioOutEventPwm pulse = new EsyGpioOut.GpioOutEventPwm(300, 600, false);
        EsyGpioOut.GpioEventOutGpio on = new EsyGpioOut.GpioEventOutGpio(true);
        long start = System.currentTimeMillis();
        out.pushEvent(pulse, false);
        out.pushEvent(on, false);
        // A queued event is stamped to start when the one before it ends, 600 ms later.
        assertEquals(pulse.timeStamp + 600, on.timeStamp);
        // At 150 ms the pin is inside the high part of the pulse, and at 450 ms it is in the low
        // part.
        Thread.sleep(150);
        assertTrue(pin.getValue());
        Thread.sleep(300);
        assertFalse(pin.getValue());
        waitUntil(pin::getValue);
        assertTrue(System.currentTimeMillis() - start >= 590);

        // A persistent blink repeats until a push that clears the queue replaces it.
        out.pushEvent(new EsyGpioOut.GpioOutEventPwm(50, 100, true), true);
        waitUntil(() -> !pin.getValue());
        waitUntil(pin::getValue);
        out.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
        Thread.sleep(200);
        assertFalse(pin.getValue());
        Thread.sleep(200);
        assertFalse(pin.getValue());
        out.close();
    }

    @Test
    public void keyReportsAPressOnlyWhenItIsStillDownAfterTheDebounceDelay() throws Exception {
        SynoNixUtils.init();
        List<String> presses = new ArrayList<>();
        SynoNixListener listener = new SynoNixListener() {
            @Override
            public void onGpioEdgeCallback(Gpio gpio) {
            }

            @Override
            public void onGpioKeyCallback(String pin, boolean isPressed) {
                presses.add(pin + ":" + isPressed);
            }
        };
        SynoNixUtils.addListener(listener);
        // Debounce delay is 100 ms; the pin starts high, which is the released level for a key
        // pressed when low.
        EsyGpioKey key = SynoNixUtils.gpioKeyOpen("BCM5", EsyGpioKey.LogicState.PRESSED_WHEN_LOW, 100);
        Gpio pin = PeripheralManager.getInstance().openGpio("BCM5");
        pin.input(true);

        // A bounce: pressed, then released again before the delay ends.
        pin.input(false);
        Thread.sleep(100);
        pin.input(true);
        // Advancing the main looper lets the pending debounce check run; the pin is high again, so
        // nothing is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(presses.isEmpty());

        // Edges inside the delay restart it; one press is reported once it has held.
        pin.input(false);
        Thread.sleep(50);
        pin.input(true);
        pin.input(false);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Arrays.asList("BCM5:true"), presses);
        assertFalse(key.getValue());
        SynoNixUtils.removeListener(listener);
        SynoNixUtils.close("BCM5");
    }

    @Test
    public void localFileSavesInTheBackgroundAndLoadsBack() throws Exception {
        File file = new File(Files.createTempDirectory("esy").toFile(), "sub/store.json");
        EsyLocalFile store = new EsyLocalFile(file.getPath());
        store.init();
        BlockingQueue<String> saved = new LinkedBlockingQueue<>();
        // The item without a callback and the one with a callback are written together; the
        // callback reports once the save is done.
        store.setItem("a", "1");
        store.setItem("b", "2", new EsyLocalFile.OnSaveCallback() {
            @Override
            public void onSuccess() {
                saved.add("ok");
            }

            @Override
            public void onError() {
                saved.add("error");
            }
        });
        assertEquals("ok", saved.poll(5, TimeUnit.SECONDS));
        store.cleanup();

        // A new instance reading the same path gets both values back after load.
        EsyLocalFile reopened = new EsyLocalFile(file.getPath());
        reopened.load();
        assertEquals("1", reopened.getItem("a"));
        assertEquals("2", reopened.getItem("b"));

        // Loading text that is not JSON leaves no items, so a key that was there before reads
        // null.
        Files.write(file.toPath(), "not json".getBytes());
        reopened.load();
        assertNull(reopened.getItem("a"));
    }

    @Test
    public void textTurnsIntoBoardConstants() {
        // Only the exact lowercase word matches; any other text, such as "lo" or "High", gives the
        // other constant.
        assertEquals(Gpio.DIRECTION_OUT_INITIALLY_LOW, SynoNixUtils.toGpioDirectionOutInitial("low"));
        assertEquals(Gpio.DIRECTION_OUT_INITIALLY_HIGH, SynoNixUtils.toGpioDirectionOutInitial("lo"));
        assertEquals(Gpio.ACTIVE_HIGH, SynoNixUtils.toGpioActiveType("high"));
        assertEquals(Gpio.ACTIVE_LOW, SynoNixUtils.toGpioActiveType("High"));
        assertEquals(Gpio.EDGE_BOTH, SynoNixUtils.toGpioEdgeTriggerType("both"));
        assertEquals(Gpio.EDGE_RISING, SynoNixUtils.toGpioEdgeTriggerType("rising"));
        assertEquals(Gpio.EDGE_FALLING, SynoNixUtils.toGpioEdgeTriggerType("falling"));
        assertEquals(Gpio.EDGE_NONE, SynoNixUtils.toGpioEdgeTriggerType("none"));
        assertEquals(EsyGpioKey.LogicState.PRESSED_WHEN_HIGH, SynoNixUtils.toGpioButtonPressedState("high"));
        assertEquals(EsyGpioKey.LogicState.PRESSED_WHEN_LOW, SynoNixUtils.toGpioButtonPressedState("low"));
        // The four parity words map to their constants; any other text gives no parity.
        assertEquals(UartDevice.PARITY_EVEN, SynoNixUtils.toUartDeviceParity("even"));
        assertEquals(UartDevice.PARITY_ODD, SynoNixUtils.toUartDeviceParity("odd"));
        assertEquals(UartDevice.PARITY_MARK, SynoNixUtils.toUartDeviceParity("mark"));
        assertEquals(UartDevice.PARITY_SPACE, SynoNixUtils.toUartDeviceParity("space"));
        assertEquals(UartDevice.PARITY_NONE, SynoNixUtils.toUartDeviceParity("n"));
        // "mode0" to "mode2" map directly; other text falls to mode 3, as "mode9" shows, and only
        // "msb_first" gives MSB first.
        assertEquals(SpiDevice.MODE0, SynoNixUtils.toSpiDeviceMode("mode0"));
        assertEquals(SpiDevice.MODE2, SynoNixUtils.toSpiDeviceMode("mode2"));
        assertEquals(SpiDevice.MODE3, SynoNixUtils.toSpiDeviceMode("mode9"));
        assertEquals(SpiDevice.BIT_JUSTIFICATION_MSB_FIRST, SynoNixUtils.toSpiDeviceBitJustification("msb_first"));
        assertEquals(SpiDevice.BIT_JUSTIFICATION_LSB_FIRST, SynoNixUtils.toSpiDeviceBitJustification("lsb"));
    }
}
