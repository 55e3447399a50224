package com.garrorel.utils;

import android.content.res.Resources;

/**
 * The resources BaseActivity hands out. Built on the original's assets, display metrics and
 * configuration, so every lookup answers as the original would.
 */
public class CustomRecources extends Resources {

    public CustomRecources(Resources original) {
        super(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration());
    }

}
