/*
 * Lifecycle contract for components tied to an Android Context: attach, release, refresh, reload,
 * readiness.
 */
package com.galnemex.tcgbase;

import android.content.Context;

public interface ManagedComponent {

    interface Callback {

        void onComplete();
    }

    void attach(Context context);

    void release(Context context);

    void refresh(Context context);

    void reload(Context context);

    boolean isReady();
}
