// Stand-in for Capacitor, which can't be built here: a native plugin, loaded into the bridge's
// activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private Activity activity;

    void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
