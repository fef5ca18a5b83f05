/*
 * Holds at most one overlay. setOverlay registers it, and dismissOverlay calls its update once and
 * clears it.
 */
package com.galnemex.tcgbase;

public class OverlayManager
{
    //----------------------------------------------------------------------------------------------

    OverlayManager() {}

    //----------------------------------------------------------------------------------------------

    public void setOverlay(Updatable overlay)
    {
        // Setting the same overlay again passes the check; a different one while one is held fails
        // it.
        Debug.check(this.overlay == null || this.overlay == overlay, "Overlay already available");

        this.overlay = overlay;
    }

    //----------------------------------------------------------------------------------------------

    public void dismissOverlay()
    {
        Debug.check(overlay != null, "Overlay not available");

        // With no overlay set, nothing is updated.
        if(overlay != null) {
            overlay.update();
            overlay = null;
        }
    }

    //----------------------------------------------------------------------------------------------

    private Updatable overlay = null;
}
