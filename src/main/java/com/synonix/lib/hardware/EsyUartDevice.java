/*
 * Sends request frames over a UART one at a time and matches each reply to the request that is
 * waiting for it. sendEvent appends to eventQueue. A worker thread waits on that list, takes the
 * head only when no request is pending, waits out eventHandleInterval, starts the request's
 * timeout thread and writes the frame. Read callbacks on the handler thread assemble the reply,
 * cancel the timeout, pass a verified response to onSuccess and wake the worker. If the timeout
 * fires first, it clears pendingEvent and calls onFailed. The monitor of eventQueue guards both
 * the queue and pendingEvent, and close queues an end event that stops the worker.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.EsyPlcManager;
import com.google.android.things.pio.UartDevice;
import com.google.android.things.pio.UartDeviceCallback;

import java.util.ArrayList;

public class EsyUartDevice implements AutoCloseable {
    public static String TAG = EsyUartDevice.class.getSimpleName();
    public UartDevice uartDevice;

    public String name;
    public int bufferReadLength;
    public byte[] bufferReadTemp;
    public byte[] bufferReadAssembly;

    /**
     * Shared by sendEvent, the worker, the read callback, timeout threads and close, each of which
     * touches it only inside synchronized (eventQueue).
     */
    public ArrayList<EsyUartEvent> eventQueue = new ArrayList<>();
    /**
     * The request that has been written and is awaiting a reply. While it is set the worker takes
     * nothing from the queue. It stays null when timeout is 0 or less.
     */
    public EsyUartEvent pendingEvent = null;
    /**
     * Milliseconds a request waits for a reply before onFailed. At 0 or less no request is
     * tracked, so frames go out every eventHandleInterval without waiting for replies.
     */
    public long timeout = 400;
    /**
     * Minimum gap in milliseconds between the end of one exchange and the next write. The end is
     * the reply, or the start of the write when timeouts are off.
     */
    public long eventHandleInterval = 200;
    public long readTimeout = 100;
    public long lastEventEndTime = 0;

    public long readSleep = 0;   // 同一读取线程读取下一段之间的间隔, 及数据照不能大于此间隔, 否则会被截成两段

    public int mode = 1;

    public HandlerThread handlerThread = null;
    public Handler handler = null;

    public EsyUartDevice(UartDevice uartDevice, int readBufferSize) {
        this.uartDevice = uartDevice;
        this.bufferReadAssembly = new byte[readBufferSize];
        this.bufferReadTemp = new byte[readBufferSize];

        name = this.uartDevice.getName();

        // Read callbacks are delivered on this dedicated thread, so assembling a reply does not
        // block the worker or the caller.
        handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        try {
            this.uartDevice.registerUartDeviceCallback(handler, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The worker has no stop flag. Only an event whose process returns false ends it, such as
        // the end event queued by close.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //noinspection InfiniteLoopStatement
                while (true) {
                    EsyUartEvent event = null;
                    synchronized (eventQueue) {
                        // Waiting in a loop guards against spurious wakeups. Interrupts are
                        // swallowed, so the thread keeps waiting.
                        while (eventQueue.isEmpty()) {
                            try {
                                eventQueue.wait();
                            } catch (InterruptedException ignore) {
                            }
                        }
                        // While a request is pending nothing is taken, and the outer loop checks
                        // again until the reply or the timeout clears pendingEvent.
                        if (!eventQueue.isEmpty() && pendingEvent == null) {
                            event = eventQueue.remove(0);
                            if (timeout > 0) {
                                pendingEvent = event;
                            }
                        }
                    }

                    if (event != null) {
                        // Example: with an interval of 200 and the last exchange ending 50 ms ago,
                        // the worker sleeps 150 ms. With lastEventEndTime still 0 the elapsed time
                        // is huge and there is no sleep.
                        long timeElapsed = System.currentTimeMillis() - lastEventEndTime;
                        if (timeElapsed < eventHandleInterval) {
                            try {
                                Thread.sleep(eventHandleInterval - timeElapsed);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (timeout > 0) {
                            // The timeout thread starts before the write, so the timeout span
                            // includes the write itself.
                            event.pending(timeout);
                        } else {
                            lastEventEndTime = System.currentTimeMillis();
                        }

                        // Ordinary events always write and return true. The end event returns
                        // false here.
                        if (!event.process()) {
                            break;
                        }
                    }
                }
            }
        }).start();
    }

    private UartDeviceCallback callback = new UartDeviceCallback() {
        @Override
        public boolean onUartDeviceDataAvailable(UartDevice uart) {
            try {
                // Each callback starts a new frame. Reads repeat, sleeping readSleep before each
                // one, until a read returns 0 bytes, and the chunks are appended to
                // bufferReadAssembly.
                bufferReadLength = 0;
                int size;
                do {
                    Thread.sleep(readSleep);
                    size = uartDevice.read(bufferReadTemp, bufferReadTemp.length);

                    // 如果超长, 重新读取一次
                    if (bufferReadLength + size > bufferReadAssembly.length) {
                        // Example: with a 64-byte buffer, 40 bytes held and a 30-byte chunk
                        // arriving, the held bytes are dropped and the frame restarts with that
                        // chunk.
                        bufferReadLength = 0;
                    }

                    for (int i = 0; i < size; ++i) {
                        bufferReadAssembly[bufferReadLength + i] = bufferReadTemp[i];
                    }
                    bufferReadLength += size;

                } while (size != 0);

                // The exact-length copy hands verification and the callback an array apart from
                // the reused assembly buffer.
                byte[] bufferRead = new byte[bufferReadLength];
                for (int i = 0; i < bufferReadLength; ++i) {
                    bufferRead[i] = bufferReadAssembly[i];
                }


                synchronized (eventQueue) {
                    // 返回了数据, 取消超时
                    if (pendingEvent != null) {
                        // Interrupting the timeout thread stops onFailed from being called for
                        // this request, with or without a callback.
                        pendingEvent.finish();

                        // If verifyResponseBuf returns null, onSuccess is skipped, and since the
                        // timeout is already interrupted neither callback runs for this request.
                        // onSuccess runs with the queue lock held.
                        EsyModbusBuf response = EsyPlcManager.verifyResponseBuf(pendingEvent.buffer, bufferRead);
                        if (response != null && pendingEvent.callback != null) {
                            pendingEvent.callback.onSuccess(response);
                        }
                    }

                    // 处理下一个请求
                    pendingEvent = null;
                    // This wakes a worker left waiting from when the queue was empty, because
                    // sendEvent does not notify while a request is pending.
                    if (!eventQueue.isEmpty()) {
                        eventQueue.notify();
                    }
                }

                // The eventHandleInterval gap is counted from when the reply was fully read.
                lastEventEndTime = System.currentTimeMillis();
            } catch (Exception e) {
                Log.e(TAG, "Unable to read " + name, e);
            }
            // Returning true keeps the callback registered for later data.
            return true;
        }

        @Override
        public void onUartDeviceError(UartDevice uart, int error) {
            Log.w(TAG, uart + ": Error event " + error);
        }
    };


    public void sendEvent(EsyUartEvent event) {
        // Binding the event to this device makes process write here and makes the timeout thread
        // lock this queue.
        event.esyUartDevice = this;
        synchronized (eventQueue) {
            eventQueue.add(event);
            // While a request is pending, the reply callback or the next sendEvent wakes the
            // worker instead.
            if (pendingEvent == null) {
                eventQueue.notify();
            }
        }
    }

    /**
     * A failed write is only printed. The request still ends by a reply or its timeout.
     */
    private void write(byte[] buffer, int size) {
        try {
            uartDevice.write(buffer, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws Exception {
        if (handlerThread != null) {
            handlerThread.quit();
        }

        if (uartDevice != null) {
            try {
                uartDevice.unregisterUartDeviceCallback(callback);
                uartDevice.close();
                // The reference is cleared only when unregistering and closing succeed, and only
                // then is the end event queued.
                uartDevice = null;

                synchronized (eventQueue) {
                    eventQueue.clear();
                    // The end event is queued after clearing so the worker exits instead of
                    // sending dropped requests to a closed device. Like every queued event it
                    // belongs to this device, which its timeout releases.
                    EsyUartEvent end = new EsyUartEventEnd();
                    end.esyUartDevice = this;
                    eventQueue.add(end);
                    eventQueue.notify();
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + name, e);
            }
        }
    }

    /**
     * onSuccess runs on the handler thread and onFailed on the timeout thread, both while holding
     * the monitor of eventQueue, so sendEvent blocks until they return.
     */
    public interface EsyUartEventCallback {
        void onSuccess(@SuppressWarnings("unused") EsyModbusBuf responseBuf);

        void onFailed();
    }

    /**
     * One request, made of the frame to write, the callback for its outcome and the timeout thread
     * started by pending.
     */
    public static class EsyUartEvent {
        public EsyUartDevice esyUartDevice;
        public EsyModbusBuf buffer;
        public EsyUartEventCallback callback;
        public Thread threadTimeout;

        public EsyUartEvent() {
        }

        public EsyUartEvent(EsyModbusBuf buffer, EsyUartEventCallback callback) {
            this.buffer = buffer;
            this.callback = callback;
        }

        public boolean process() {
            // The length written is the ByteBuffer's current position, taken from its backing
            // array.
            esyUartDevice.write(buffer.buffer, buffer.byteBuffer.position());
            return true;
        }

        /**
         * The thread sleeps for the timeout, then fails the request under the queue lock only if
         * it is still the pending one.
         */
        public void pending(final long timeout) {
            threadTimeout = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout);
                        synchronized (esyUartDevice.eventQueue) {
                            // A reply that came first has already ended this request.
                            if (esyUartDevice.pendingEvent != EsyUartEvent.this) {
                                return;
                            }
                            // Clearing pendingEvent lets the worker take the next request on its
                            // next check.
                            esyUartDevice.pendingEvent = null;
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    } catch (InterruptedException ignore) {
                    }
                }
            });
            threadTimeout.start();
        }

        /**
         * This does nothing for an event that was never made pending, as when timeout is 0.
         */
        public void finish() {
            if (threadTimeout != null) {
                threadTimeout.interrupt();
            }
        }
    }

    /**
     * A marker that stops the worker loop and is never written to the device.
     */
    public static class EsyUartEventEnd extends EsyUartEvent {
        @Override
        public boolean process() {
            return false;
        }
    }

}
