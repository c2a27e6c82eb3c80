package com.lee.analytics.events;

/**
 * A page view: the screen class shown and the path viewed on it.
 */
public class UIViewEvent {

    /**
     * Only the simple name of this class is recorded by AggregateTracker.
     */
    private final Class<?> screen;
    private final String path;

    /**
     * Both values are kept as given; null is not checked here.
     */
    public UIViewEvent(Class<?> screen, String path) {
        this.screen = screen;
        this.path = path;
    }

    public Class<?> getScreen() {
        return screen;
    }

    public String getPath() {
        return path;
    }
}
