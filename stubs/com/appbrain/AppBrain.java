// Stand-in for com.appbrain.AppBrain (AppBrain SDK), which is not served here. Initialization
// reaches no server.
package com.appbrain;

import android.content.Context;

public final class AppBrain {

    private AppBrain() {
    }

    public static void init(Context context) {
    }
}
