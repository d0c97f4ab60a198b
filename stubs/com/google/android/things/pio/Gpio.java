/*
 * Stand-in for an Android Things GPIO pin: it keeps direction, active type, edge type and level.
 * input(level) is how whoever drives the board changes an input pin; registered callbacks then
 * get onGpioEdge on their handler for the edges the pin was set to.
 */
package com.google.android.things.pio;

import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

public class Gpio implements AutoCloseable {
    public static final int DIRECTION_IN = 0;
    public static final int DIRECTION_OUT_INITIALLY_HIGH = 1;
    public static final int DIRECTION_OUT_INITIALLY_LOW = 2;
    public static final int ACTIVE_LOW = 0;
    public static final int ACTIVE_HIGH = 1;
    public static final int EDGE_NONE = 0;
    public static final int EDGE_RISING = 1;
    public static final int EDGE_FALLING = 2;
    public static final int EDGE_BOTH = 3;

    private final String name;
    private int direction = DIRECTION_IN;
    private int activeType = ACTIVE_HIGH;
    private int edgeTriggerType = EDGE_NONE;
    private volatile boolean value;
    private volatile boolean closed;
    private final Map<GpioCallback, Handler> callbacks = new LinkedHashMap<>();

    Gpio(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        if (direction != DIRECTION_IN) {
            value = direction == DIRECTION_OUT_INITIALLY_HIGH;
        }
    }

    public void setActiveType(int activeType) {
        // The active type is kept but never read here, so values are the same for ACTIVE_HIGH and
        // ACTIVE_LOW; the real Gpio applies it, so an ACTIVE_LOW pin reads false when its line is
        // high.
        this.activeType = activeType;
    }

    public void setEdgeTriggerType(int edgeTriggerType) {
        this.edgeTriggerType = edgeTriggerType;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        if (direction == DIRECTION_IN) {
            throw new IllegalStateException(name + " is an input");
        }
        this.value = value;
    }

    /** The level that whoever drives the board puts on this input pin. */
    public void input(boolean level) {
        boolean old = value;
        value = level;
        boolean edge = old != level && (edgeTriggerType == EDGE_BOTH
                || (edgeTriggerType == EDGE_RISING && level)
                || (edgeTriggerType == EDGE_FALLING && !level));
        if (!edge) {
            return;
        }
        synchronized (callbacks) {
            for (final Map.Entry<GpioCallback, Handler> entry : callbacks.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!entry.getKey().onGpioEdge(Gpio.this)) {
                            unregisterGpioCallback(entry.getKey());
                        }
                    }
                });
            }
        }
    }

    public void registerGpioCallback(Handler handler, GpioCallback callback) {
        synchronized (callbacks) {
            callbacks.put(callback, handler != null ? handler : new Handler());
        }
    }

    public void unregisterGpioCallback(GpioCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        synchronized (callbacks) {
            callbacks.clear();
        }
    }
}
