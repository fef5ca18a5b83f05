/*
 * Keeps one Values object and one LayoutSettings object for its whole life and hands them out by
 * reference, so callers change fields in place. Listeners are held in a ListenerList, and each
 * gets the full Values when told of a change.
 */
package com.galnemex.tcgbase;

/**
 * App settings: availability and ad values, layout values, and the listeners told about changes.
 */
public class Settings {
    public interface Listener {
        void onSettingsChanged(Values newValues);
    }

    public static class Values {
        public boolean availabilityGlobal = true, availabilityCards = true, availabilityOwned = true, adsEnabled = true;
        public int adIntervalBase = 10, adIntervalStep = 5, adIntervalMax = 20;
    }

    public static class LayoutSettings {
        public float itemRatio = 0.25f;
    }

    /**
     * Returned by reference, so a field changed through getValues() is seen by every holder at
     * once, without any copy or listener call.
     */
    private final Values values = new Values();
    private final LayoutSettings layoutSettings = new LayoutSettings();
    private final ListenerList<Listener> listeners = new ListenerList<>();

    public Values getValues() {
        return values;
    }

    public LayoutSettings getLayoutSettings() {
        return layoutSettings;
    }

    public void addListener(Listener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        listeners.removeListener(listener);
    }
}
