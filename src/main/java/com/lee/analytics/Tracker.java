/*
 * Contract for recording a custom event by category, action and label.
 */
package com.lee.analytics;

/**
 * Records analytics events.
 */
public interface Tracker {

    void trackCustomEvent(String category, String action, String label);
}
