/*
 * Measures one event in whole milliseconds from System.nanoTime. It logs once at creation and
 * again at each checkpoint, with the time since the previous checkpoint and since the start, and
 * once more at stop. Instances come only from startEvent. stop changes no state, so it can be
 * called more than once.
 */
package com.lee.util;

import static com.lee.util.LogUtils.LOGD;

/**
 * Times an event and logs the elapsed milliseconds of each step.
 */
public class StopWatch {

    private final String tag;
    private final String event;
    private final long start;
    private long last;

    private StopWatch(String tag, String event) {
        this.tag = tag;
        this.event = event;
        this.start = now();
        this.last = start;
        LOGD(tag, event + " - start");
    }

    private static long now() {
        // Integer division cuts off the sub-millisecond part, so a step shorter than 1 ms logs as
        // 0ms.
        return System.nanoTime() / 1000000L;
    }

    public static StopWatch startEvent(String tag, String event) {
        return new StopWatch(tag, event);
    }

    public void checkPoint(String step) {
        long now = now();
        LOGD(tag, event + " - " + step + ": " + (now - last) + "ms (total " + (now - start) + "ms)");
        // The next checkpoint is measured from this point.
        last = now;
    }

    public void finishLine(String step) {
        // Logs the last step and then the total; the elapsed value stop returns is discarded here.
        checkPoint(step);
        stop();
    }

    public long stop() {
        long elapsed = now() - start;
        LOGD(tag, event + " - done: " + elapsed + "ms");
        return elapsed;
    }
}
