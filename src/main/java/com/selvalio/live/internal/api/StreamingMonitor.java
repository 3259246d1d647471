/*
 * Starts the watch, starts and stops the speed and duration reports, and releases them.
 */
package com.selvalio.live.internal.api;

/**
 * What EasyStreamingImpl drives beside the session: the network watch and the speed and
 * publish-duration reports (NetworkSpeedWatchDog).
 */
public interface StreamingMonitor {
    void startWatch();

    void startSpeedMonitor();

    void stopSpeedMonitor();

    void startDurationMonitor();

    void stopDurationMonitor();

    void release();
}
