package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appbrain.AppBrainBanner;
import com.garrorel.ads.AdsManager;
import com.garrorel.ads.AdsProvider;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.ui.fragments.HistoryFragment;
import com.google.android.gms.ads.AdView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsTest extends AppTestBase {

    @Test
    public void nonPayingStartShowsTheBannerTryingEachProviderInTurn() throws Exception {
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class).setup();
        AppHost.run(300);
        RadioActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.bannerContainer);

        assertFalse(activity.isPurchased("donate_ad"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // No provider fills: the last one's view stays
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AppBrainBanner);

        // Back in the app, the purchases are checked again and each failure hands the
        // container to the next provider; the chain ends with AppBrain
        List<Class<?>> added = new ArrayList<>();
        banner.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child.getClass());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        controller.pause().stop().restart().resume();
        AppHost.run(500);
        assertEquals(Arrays.asList(AdView.class, BannerAdView.class, AppBrainBanner.class), added);
        assertEquals(1, banner.getChildCount());

        // The remove-ads item asks the store, which has no product here: nothing launches
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(activity).getOptionsMenu().findItem(R.id.item_remove_ads)));
        AppHost.run(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isPurchased("donate_ad"));
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void paidUserSeesNoBannerAndTheCachedAnswerYieldsToTheStore() throws Exception {
        ActivityController<RadioActivity> controller;
        BillingClient.testPurchases.add(new Purchase(
                "{\"productId\":\"donate_ad\",\"purchaseToken\":\"token\",\"purchaseState\":0}", ""));
        try {
            controller = Robolectric.buildActivity(RadioActivity.class).setup();
            AppHost.run(300);
            assertTrue(controller.get().isPurchased("donate_ad"));
            assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.bannerContainer)).getChildCount());
        } finally {
            BillingClient.testPurchases.clear();
        }
        controller.pause().stop().destroy();

        // The purchase was refunded: the next start trusts the cached answer until the store
        // answers, then the banner comes back
        controller = Robolectric.buildActivity(RadioActivity.class).create();
        ViewGroup banner = controller.get().findViewById(R.id.bannerContainer);
        assertEquals(0, banner.getChildCount());
        controller.start().postCreate(null).resume().visible();
        AppHost.run(300);
        assertFalse(controller.get().isPurchased("donate_ad"));
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AppBrainBanner);
    }

    @Test
    public void interstitialOnOpeningHistoryAtMostOncePerMinute() throws Exception {
        RadioActivity activity = openApp();

        // Nothing fills here, so nothing shows, and the minute does not start
        openHistory(activity, -1);
        assertNotNull(activity.findFragmentByClass(HistoryFragment.class));
        // An ad ready in AppBrain's place: AdMob and Yandex still have none
        ReadyProvider ready = new ReadyProvider(activity);
        field("appBrain").set(MyApp.getContext().adsManager, ready);

        openHistory(activity, -1);
        assertEquals(1, ready.shown);
        openHistory(activity, -1);
        assertEquals(1, ready.shown);
        openHistory(activity, 59000);
        assertEquals(1, ready.shown);
        openHistory(activity, 60000);
        assertEquals(2, ready.shown);
    }

    /**
     * Back to the station list, then its menu's history item. With lastShownAgo from 0 on, the
     * last interstitial is taken as shown that long before the tap.
     */
    private static void openHistory(RadioActivity activity, long lastShownAgo) throws Exception {
        if (activity.findFragmentByClass(HistoryFragment.class) != null) {
            activity.onBackPressed();
            AppHost.run(300);
        }
        if (lastShownAgo >= 0)
            field("lastInterstitialTime").setLong(MyApp.getContext().adsManager, System.currentTimeMillis() - lastShownAgo);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(activity).getOptionsMenu().findItem(R.id.item_history));
        AppHost.run(300);
    }

    private static Field field(String name) throws Exception {
        Field field = AdsManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * An ad network whose interstitial is always ready, which no stand-in is.
     */
    private static class ReadyProvider extends AdsProvider {
        int shown;

        ReadyProvider(Context context) {
            super(context, null, null);
        }

        public String getName() {
            return "Ready";
        }

        public View getBannerView() {
            return new View(context);
        }

        public void init() {
        }

        public void showBanner(OnLoadListener loadListener) {
        }

        public void preLoadInterstitial(OnLoadListener loadListener) {
            loadListener.onLoaded();
        }

        public boolean showInterstitial(Activity activity, OnInterstitialListener interstitialListener) {
            shown++;
            return true;
        }
    }
}
