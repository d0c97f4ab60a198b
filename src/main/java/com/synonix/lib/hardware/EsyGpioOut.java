/*
 * Drives an output pin in two ways: directly through setValue, or through a timed queue of events
 * played by a worker thread. The worker is started at construction only when events are enabled
 * and the device is not a phone. pushEvent stamps each event with a planned start time chained
 * from the previous event and wakes the worker. The worker takes the head of the queue, runs
 * process outside the lock, and on an event that returns false leaves its loop and closes the pin.
 * Registered listeners are told about levels written by events and about the end of queued output.
 */
package com.synonix.lib.hardware;

import android.os.Process;
import android.util.Log;

import com.google.android.things.pio.Gpio;

import java.util.ArrayList;
import java.util.Iterator;

public class EsyGpioOut implements AutoCloseable {

    public static String TAG = "EsyGpioOut";

    /**
     * Every access in this class is synchronized on the list itself; pushEvent's notify wakes the
     * worker waiting on the same monitor.
     */
    public ArrayList<GpioOutEvent> eventQueue = new ArrayList<>();
    public Thread thread = null;
    public Gpio gpio = null;
    /**
     * Planned end time, in milliseconds, of the event the worker last took, written under the
     * queue lock; an event pushed into an empty queue starts no earlier than this.
     */
    public long lastEventEnd = 0;

    public ArrayList<OnGpioOutPwmEndListener> onGpioOutPwmEndListenerList = new ArrayList<>();
    public ArrayList<OnGpioDoubleCheckListener> onGpioDoubleCheckListenerList = new ArrayList<>();

    public EsyGpioOut(Gpio gpio , boolean eventEnable) {
        this.gpio = gpio;
        if(!SynoNixUtils.isPhone) {
            if(eventEnable) {
                thread = new Thread(new EsyGpioOutTask(gpio));
                thread.start();
            }
        }
    }

    public void addPwmEndListener( OnGpioOutPwmEndListener listener ) {
        synchronized (onGpioOutPwmEndListenerList) {
            // indexOf compares with equals, so adding the same listener twice keeps a single
            // entry.
            if ( onGpioOutPwmEndListenerList.indexOf(listener) == -1 ) {
                onGpioOutPwmEndListenerList.add(listener);
            }
        }
    }

    public void removePwmEndListener( OnGpioOutPwmEndListener listener ) {
        synchronized (onGpioOutPwmEndListenerList) {
            onGpioOutPwmEndListenerList.remove( listener );
        }
    }

    public void addDoubleCheckListener( OnGpioDoubleCheckListener listener ) {
        synchronized (onGpioDoubleCheckListenerList) {
            if ( onGpioDoubleCheckListenerList.indexOf(listener) == -1 ) {
                onGpioDoubleCheckListenerList.add(listener);
            }
        }
    }

    public void removeDoubleCheckListener( OnGpioDoubleCheckListener listener ) {
        synchronized (onGpioDoubleCheckListenerList) {
            onGpioDoubleCheckListenerList.remove( listener );
        }
    }

    public void pushEvent( GpioOutEvent event , boolean clearQueue ) {
        synchronized (eventQueue) {

            // Clearing first drops every pending event, including a looping persistent PWM, so the
            // new event is stamped from the current time or lastEventEnd.
            if(clearQueue) {
                eventQueue.clear();
            }

            if( eventQueue.isEmpty() ) {
                // Example: the worker took an event stamped 1000 with duration 500, so
                // lastEventEnd is 1500; a push at 1200 is stamped 1500, and a push at 1700 is
                // stamped 1700.
                event.timeStamp = Math.max(System.currentTimeMillis() , lastEventEnd );
            } else {
                // Otherwise the event starts when the last queued one is planned to end; a PWM
                // stamped 2000 with period 100 and repeat 3 makes the next stamp 2300.
                event.timeStamp = eventQueue.get(eventQueue.size()-1).timeStamp + eventQueue.get(eventQueue.size()-1).getProcessDuration();
            }

            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    /*
     * 设置引脚值
     */
    public void setValue(boolean val) {
        try {
            gpio.setValue(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 获取引脚值 , true高电平 , false低电平 .
     */
    public boolean getValue() {

        try {
            return gpio.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void close() throws Exception {
        // The worker closes the pin when it reaches this end event; clearing the queue makes it
        // the next event taken.
        if( thread != null ) {
            pushEvent( new GpioOutEventEnd() , true );
        }
    }

    public class EsyGpioOutTask implements Runnable {

        public Gpio gpio = null;
        public String name = null;

        public EsyGpioOutTask(Gpio gpio) {
            this.gpio = gpio;
            this.name = gpio.getName();
        }

        public void run() {
            // Runs the worker at audio priority, which the Android scheduler favors over
            // default-priority threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            while (true) {

                GpioOutEvent event = null;
                boolean empty = false;

                synchronized (eventQueue) {
                    // The loop re-checks after each wake, so a spurious wake or an interrupt goes
                    // back to waiting.
                    while (eventQueue.isEmpty()) {
                        try {
                            eventQueue.wait();
                        } catch (InterruptedException e) {}
                    }

                    if (!eventQueue.isEmpty()) {
                        event = eventQueue.remove(0);
                        // A persistent event is put back at the head, so it runs again on every
                        // pass until a pushEvent with clearQueue removes it; empty then stays
                        // false.
                        if (event.isPersistant()) {
                            eventQueue.add(0, event);
                        }
                        empty = eventQueue.isEmpty();
                    }

                    // This is computed from the stamp before processing, so it is the planned end,
                    // not the time the event actually finishes.
                    lastEventEnd = event.timeStamp + event.getProcessDuration();

                }

                try {
                    // process runs outside the lock so pushEvent is not blocked while an event
                    // sleeps; false ends the loop, and exceptions from process are dropped so the
                    // worker keeps going.
                    if (event.process(EsyGpioOut.this, empty)) {
                        if (event.isPersistant()) {
                            // Restamping makes the next pass of a persistent event time its cycles
                            // from now rather than from its first start.
                            event.timeStamp = System.currentTimeMillis();
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                }
            }

            // Once the loop ends, the worker closes the pin it was given and clears its own
            // reference.
            try {
                if(this.gpio != null) {
                    this.gpio.close();
                    this.gpio = null;
                }
            } catch (Exception e) {
                Log.e(TAG , "Unable to close " + name , e );
            }
        }

    }


    public static abstract class GpioOutEvent {

        /**
         * Planned start in System.currentTimeMillis units, set by pushEvent; subclasses measure
         * their remaining wait from it.
         */
        public long timeStamp = 0;
        abstract public boolean process(EsyGpioOut self , boolean queueEmpty) throws Exception;
        /**
         * pushEvent and the worker use this to chain start times; zero means the next event is
         * planned to start at the same moment.
         */
        public long getProcessDuration() {
            return 0;
        }
        public boolean isPersistant() {
            return false;
        }

    }

    public static class GpioOutEventEnd extends GpioOutEvent {

        public boolean process(EsyGpioOut esyGpioOut, boolean queueEmpty) throws Exception {

            // Returning false makes the worker leave its loop and close the pin.
            return false;
        }
    }

    public static class GpioEventOutDelay extends GpioOutEvent {

        public long delay = 0;

        public GpioEventOutDelay( long delay ) {

            super();
            this.delay = delay;
        }

        public boolean process(EsyGpioOut esyGpioOut, boolean queueEmpty) throws Exception {

            // Waits only for what is left since the planned start: stamp 1000, delay 500, now 1200
            // gives done 200 and left 300; if the event started late by more than the delay, it
            // does not sleep.
            long done = System.currentTimeMillis() - this.timeStamp;
            long left = this.delay - done;

            if(left > 0) {
                Thread.sleep(left);
            }

            return true;
        }

        @Override
        public long getProcessDuration() {
            return this.delay;
        }
    }

    public static class GpioEventOutFlip extends GpioOutEvent {

        public boolean process(EsyGpioOut esyGpioOut, boolean queueEmpty) throws Exception {

            // Toggles from the read-back level; a failed read counts as low, so the pin is then
            // set high.
            esyGpioOut.setValue( !esyGpioOut.getValue());
            return true;
        }
    }

    public static class GpioEventOutGpio extends GpioOutEvent {

        public boolean checked = false;

        public GpioEventOutGpio( boolean checked ) {
            this.checked = checked;
        }

        public boolean process(EsyGpioOut esyGpioOut, boolean queueEmpty) throws Exception {

            esyGpioOut.setValue(checked);

            synchronized (esyGpioOut.onGpioDoubleCheckListenerList) {
                if (!esyGpioOut.onGpioDoubleCheckListenerList.isEmpty()) {
                    Iterator iterator = esyGpioOut.onGpioDoubleCheckListenerList.iterator();
                    while (iterator.hasNext()) {
                        OnGpioDoubleCheckListener listener = (OnGpioDoubleCheckListener) iterator.next();
                        listener.onGpioDoubleCheck( esyGpioOut , this.checked);
                    }
                }
            }

            // queueEmpty is true only when nothing was left queued after this event was taken, so
            // PWM-end listeners hear only about the last event of a sequence.
            if(queueEmpty) {
                synchronized (esyGpioOut.onGpioOutPwmEndListenerList) {
                    Iterator iterator = esyGpioOut.onGpioOutPwmEndListenerList.iterator();
                    while (iterator.hasNext()) {
                        OnGpioOutPwmEndListener listener = (OnGpioOutPwmEndListener) iterator.next();
                        listener.onGpioOutPwmEnd(esyGpioOut.gpio.getName());
                    }
                }
            }

            return true;
        }
    }

    public static class GpioOutEventPwm extends GpioOutEvent {

        public long dutyMillis = 0;
        public long periodMillis = 0;
        public boolean persistant = false;
        public boolean dutyFirst = true;
        public int repeat = 0;

        public GpioOutEventPwm( long dutyMillis , long periodMillis , boolean persistant , boolean dutyFirst , int repeat ) {

            super();

            this.dutyMillis = dutyMillis;
            this.periodMillis = periodMillis;
            this.persistant = persistant;
            this.dutyFirst = dutyFirst;
            this.repeat = repeat;
        }

        public GpioOutEventPwm( long dutyMillis , long periodMillis , boolean persistant , boolean dutyFirst ) {

            this( dutyMillis , periodMillis , persistant , dutyFirst , 1 );
        }

        public GpioOutEventPwm( long dutyMillis , long periodMillis , boolean persistant ) {

            this( dutyMillis , periodMillis , persistant , true );
        }

        @Override
        public boolean process(EsyGpioOut esyGpioOut, boolean queueEmpty) throws Exception {

            // Each cycle is timed from timeStamp plus i periods, so lateness in one cycle is
            // absorbed by the next wait.
            for(int i=0; i<repeat; i++) {

                if (dutyFirst) {

                    esyGpioOut.setValue(true);
                    Thread.sleep(dutyMillis);
                    esyGpioOut.setValue(false);

                    // Example: period 100, duty 30, stamp 0, i=1, now 160: done is 160-0-100-30=30
                    // and left is 100-30-30=40, so the cycle ends at 200.
                    long done = System.currentTimeMillis() - this.timeStamp - i * this.periodMillis - this.dutyMillis;
                    long left = this.periodMillis - this.dutyMillis - done;

                    if (left > 0) {
                        Thread.sleep(left);
                    }

                } else {

                    long done = System.currentTimeMillis() - this.timeStamp - i * this.periodMillis;
                    // The high pulse is placed at the end of the period, one millisecond early:
                    // period 100, duty 30, i=0, now 10 gives left 59, so the pin goes high near 69
                    // and low near 99.
                    long left = this.periodMillis - this.dutyMillis - done - 1;

                    if (left > 0) {
                        Thread.sleep(left);
                    }

                    esyGpioOut.setValue(true);
                    Thread.sleep(dutyMillis);
                    esyGpioOut.setValue(false);
                }
            }

            if(queueEmpty) {
                synchronized (esyGpioOut.onGpioOutPwmEndListenerList) {
                    Iterator iterator = esyGpioOut.onGpioOutPwmEndListenerList.iterator();
                    while (iterator.hasNext()) {
                        OnGpioOutPwmEndListener listener = (OnGpioOutPwmEndListener) iterator.next();
                        listener.onGpioOutPwmEnd(esyGpioOut.gpio.getName());
                    }
                }
            }

            return true;
        }

        @Override
        public long getProcessDuration() {
            // repeat full periods, which pushEvent uses to stamp the event that follows.
            return periodMillis * repeat;
        }

        /**
         * Set from the constructor; the three-argument constructor keeps dutyFirst true, and the
         * shorter constructors set repeat to 1.
         */
        public boolean isPersistant() {
            return this.persistant;
        }
    }

    /**
     * Called from process with the list locked, after each level written by a GpioEventOutGpio.
     */
    static public interface OnGpioDoubleCheckListener {
        void onGpioDoubleCheck(EsyGpioOut self , boolean checked);
    }

    /**
     * Receives the pin's name when the last queued level or PWM event has finished.
     */
    static public interface OnGpioOutPwmEndListener {
        void onGpioOutPwmEnd(String gpioOutName);
    }

}
