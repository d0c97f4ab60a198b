/*
 * Drives a microwave unit over UART0 at 9600 baud, 8 data bits, no parity and one stop bit. It
 * sends a Modbus ASCII register write holding the current analysis setting's microwaveParam. open
 * starts a worker thread that takes an event from a shared queue, runs it, sleeps
 * GlobalData.refreshInterval, then queues the next write. Writes therefore repeat until
 * GlobalData.isRunning is false or the end event from close is taken. Received UART data only
 * pushes the response deadline alertTriggerTime further ahead.
 */
package com.synonix.glueanalyzercc.device;

import com.synonix.glueanalyzercc.data.GlobalConst;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsyUartDevice;
import com.google.android.things.pio.UartDevice;

import java.util.ArrayList;

public class EsyMicrowaveController
{

    /**
     * A queued step for the worker thread; when process returns false, the loop stops.
     */
    public static abstract class MCEvent
    {
        public static final int TYPE_NONE = -1;
        public static final int TYPE_READ = 0;
        public static final int TYPE_WRITE = 1;
        public static final int TYPE_END = 2;

        public int type = TYPE_NONE;

        public MCEvent(int type) {
            this.type = type;
        }

        public abstract boolean process();
    }

    public static class MCEventWrite extends MCEvent
    {
        public MCEventWrite() {
            super(TYPE_WRITE);
        }

        /**
         * Acts on the instance held in GlobalData.microwaveController, which need not be the one
         * whose queue held this event.
         */
        @Override
        public boolean process() {
            GlobalData.microwaveController.setFrequency();
            return true;
        }
    }

    public static class MCEventEnd extends MCEvent
    {
        public MCEventEnd() {
            super(TYPE_END);
        }

        /**
         * Returning false is what makes the worker loop exit.
         */
        @Override
        public boolean process() {
            return false;
        }
    }

    public static final String TAG = "esymicrowavecontroller";
    public static final String MC_UART_NAME = "UART0";
    public static final int MC_BAUDRATE = 9600;
    public static final int MC_DATA_SIZE = 8;
    public static final int MC_PARITY = UartDevice.PARITY_NONE;
    public static final int MC_STOP_BIT = 1;
    public static final int MC_BUFFER_SIZE = 256;

    // EsyModbus
    public static final byte STX = 0x3A;
    public static final byte ADDRESS = 0x01;

    // ModBus Command Register Address
    public static final short REG_ADDR_FREQUENCY = 0x0001;

    // Device
    public EsyUartDevice esyUartDevice = null;

    public long alertTriggerTime = 0L;

    // Event Queue
    public ArrayList<MCEvent> eventQueue = new ArrayList<>();

    public void open() {
        // Open UART Device
        esyUartDevice = SynoNixUtils.uartDeviceOpen(MC_UART_NAME,
                MC_BAUDRATE,
                MC_DATA_SIZE,
                MC_PARITY,
                MC_STOP_BIT,
                MC_BUFFER_SIZE
        );

        // Deadline for a response; each received UART byte pushes it MICROWAVE_COM_TIMEOUT ahead.
        alertTriggerTime = System.currentTimeMillis() + GlobalConst.MICROWAVE_COM_TIMEOUT;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 0. Init Event Queue
                addEvent(new MCEventWrite());

                MCEvent event;
                while(true) {
                    // The running flag is checked only at the top of each pass, so a worker
                    // blocked on the empty queue sees it only after another event arrives.
                    if (!GlobalData.isRunning) {
                        break;
                    }

                    // alert deadline passed, reset it
                    if (System.currentTimeMillis() >= alertTriggerTime) {
                        // A passed deadline is moved forward and nothing else is done about it.
                        alertTriggerTime = System.currentTimeMillis() + GlobalConst.MICROWAVE_COM_TIMEOUT;
                    }

                    event = null;
                    synchronized (eventQueue) {
                        // The loop guards against waking while the queue is still empty.
                        while(eventQueue.isEmpty()) {
                            try { eventQueue.wait(); } catch (InterruptedException e) {};
                        }

                        if (!eventQueue.isEmpty())
                            event = eventQueue.remove(0);
                    }

                    if (event != null) {
                        if (!event.process())
                            break;
                    }

                    try {
                        Thread.sleep(GlobalData.refreshInterval);
                    } catch (InterruptedException e) {
                    }

                    // Each pass queues its own successor, so one write goes out about every
                    // refreshInterval plus send time. An end event from close runs after the
                    // events queued before it.
                    addEvent(new MCEventWrite());
                }
            }
        }).start();
    }

    /**
     * notify wakes the worker if it is waiting on the empty queue; the list's lock guards every
     * access to the queue.
     */
    public void addEvent(MCEvent event) {
        synchronized (eventQueue) {
            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    /**
     * Does nothing before open has created the device; exceptions while building or writing the
     * frame are printed and swallowed.
     */
    public void setFrequency() {
        if (esyUartDevice == null)
            return;

        try {
            // In ASCII mode each byte goes out as two hex characters framed by ':' and an LRC.
            EsyModbusBuf cmdBuffer = EsyModbusBuf.create(MC_BUFFER_SIZE, EsyModbusBuf.MODE_ASCII);
            // The frame is ':', address 01, function 0x10, start register 0x0001, register count
            // 1, byte count 2, then the value. With microwaveParam 100 the text is
            // ":01100001000102006487" followed by CR LF.
            cmdBuffer.prepareHeader(STX, ADDRESS, EsyModbusBuf.FUN_PRESET_MULTIPLE_REGISTER);
            cmdBuffer.putShort(REG_ADDR_FREQUENCY);
            // One register is written, holding microwaveParam; its byte count is 2.
            cmdBuffer.putShort(0x0001);
            cmdBuffer.putByte(2);
            cmdBuffer.putShort(GlobalData.currentAnalysisSettings.microwaveParam);
            cmdBuffer.prepareTail();

            // Write into UART
            esyUartDevice.uartDevice.write(cmdBuffer.buffer, cmdBuffer.byteBuffer.position());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onUartDeviceDataReceived(UartDevice device, byte[] buffer) {
        try {
            // response received, postpone the alert
            alertTriggerTime = System.currentTimeMillis() + GlobalConst.MICROWAVE_COM_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the UART was never opened.
     */
    public void close() {
        if (esyUartDevice == null)
            return;

        // stop the event loop
        addEvent(new MCEventEnd());
    }
}
