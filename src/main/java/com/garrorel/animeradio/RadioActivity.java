package com.garrorel.animeradio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.ui.dialogs.ImportStationsDialog;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.ui.fragments.ControlsFragment;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;
import com.garrorel.base.ui.activities.BillingActivity;
import com.garrorel.base.utils.LogHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's screen: toolbar, the fragment container, the player controls below it and the ad
 * banner at the bottom. Starts with the station list; a playlist file opened with the app goes to
 * the import dialog.
 */
public class RadioActivity extends BillingActivity {

    private static final String TAG = "RadioActivity";
    private static final String PRODUCT_DONATE_AD = "donate_ad";

    private FrameLayout controls;
    private FrameLayout bannerContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);

        Toolbar toolbar = findViewById(R.id.toolbar);
        controls = findViewById(R.id.controls);
        bannerContainer = findViewById(R.id.bannerContainer);
        setSupportActionBar(toolbar);
        // A recreated activity keeps its back stack, so the Up button follows it from the start
        shouldDisplayHomeUp();

        // Recreated fragments come back by themselves
        if (savedInstanceState == null) {
            showFragment(new ControlsFragment(), false, R.id.controls);
            showFragment(StationsListFragment.getInstance(), false);
            openPlaylist(getIntent());
        }

        // Needs bannerContainer: it ends in checkPurchases
        billingSetup();
    }

    /**
     * The activity is singleTask: a playlist opened while it runs arrives here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPlaylist(intent);
    }

    // A playlist file opened with the app: its stations are offered for import
    private void openPlaylist(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            ImportStationsDialog.newInstance(intent.getData()).show(getSupportFragmentManager(), "ImportStationsDialog");
        }
    }

    /**
     * Without the ad-removal purchase the banner shows; with it, the banner goes.
     */
    @Override
    public boolean checkPurchases() {
        boolean purchased = isPurchased(PRODUCT_DONATE_AD);
        LogHelper.d(TAG, "checkPurchases", purchased);
        if (purchased)
            MyApp.getContext().adsManager.hideBanner(bannerContainer);
        else
            MyApp.getContext().adsManager.showBanner(bannerContainer);
        return purchased;
    }

    public void hideToolbar() {
        getSupportActionBar().hide();
    }

    public void showToolbar() {
        getSupportActionBar().show();
    }

    public void hideControls() {
        controls.setVisibility(View.GONE);
    }

    public void showControls() {
        controls.setVisibility(View.VISIBLE);
    }

    /**
     * The activity's own items (help, remove ads) follow the items of the shown fragment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_help) {
            // Every visible screen shows its tooltips again
            EventBus.getDefault().post(new EventShowHelp());
            return true;
        }
        if (itemId == R.id.item_remove_ads) {
            purchase(PRODUCT_DONATE_AD);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * BaseActivity registers the activity on the event bus, which takes only classes with a
     * subscriber. The help that this activity's menu posts is shown by the visible fragments, so
     * there is nothing left to do here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowHelp event) {
    }

}
