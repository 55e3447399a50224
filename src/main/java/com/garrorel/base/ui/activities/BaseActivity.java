/*
 * Base activity giving subclasses fragment navigation, runtime-permission helpers and EventBus
 * registration. showFragment swaps fragments into a container and tags them by class name, which
 * findFragmentByClass relies on. Back-stack changes drive the Up arrow, and both the back key and
 * Up pop the stack before leaving. Permission results are reposted as EventFilesPermissionGranted
 * events, which subscribers get while the activity is registered between onStart and onStop.
 */
package com.garrorel.base.ui.activities;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.garrorel.animeradio.base.R;
import com.garrorel.base.events.EventFilesPermissionGranted;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.CustomRecources;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    static String TAG = "BaseActivity";

    protected void bindBaseUI() {
        ButterKnife.bind(this);
    }

    protected boolean haveBackStep() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }


    /**
     * Below Android M permissions are granted at install, so this returns true; otherwise every
     * listed permission must be granted, and an empty list yields true.
     */
    public boolean isHasPermission(String... perms) {
        boolean hasRuntimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (!hasRuntimePermissions) {
            return true;
        }

        for (String per : perms) {
            if (!(getApplicationContext().checkSelfPermission(per) ==
                    PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }

        return true;
    }

    public void askPermission(int askCode, String... perms) {
        ActivityCompat.requestPermissions(this, perms, askCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, so a multi-permission request reports just the first
        // permission; an empty result, as from a cancelled request, reports false.
        EventBus.getDefault().post(new EventFilesPermissionGranted(
                requestCode,
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));

    }

    /**
     * Sets the private static sHasPermanentMenuKey through reflection so the action bar shows its
     * overflow button on devices with a menu key; any failure is swallowed so the activity still
     * starts.
     */
    private void menuButtonHack() {
        // Force "more button" on phones with hardware button

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuButtonHack();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onStart() {
        
        LogHelper.d(TAG,"onStart");

        super.onStart();
        // EventBus throws when a registered class has no @Subscribe method, so each subclass needs
        // at least one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        LogHelper.d(TAG,"onStop");


        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackStackChanged() {
        // Keeps the Up arrow in step with the back stack after every push or pop.
        shouldDisplayHomeUp();
    }


    public void shouldDisplayHomeUp() {
        //Enable Up button only  if there are entries in the back stack
        boolean canBack = haveBackStep();
        getSupportActionBar().setDisplayHomeAsUpEnabled(canBack);
    }


    public void navigateUp() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        if (haveBackStep())
            navigateUp();
        else
            super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is consumed even with an empty back stack, so it never finishes the activity.
            case android.R.id.home:
                if (haveBackStep()) {
                    navigateUp();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack, R.id.container);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack, int fragmentContainerId) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // fragment open transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Tagging by class name is what findFragmentByClass looks up; two instances of one class
        // share a tag.
        ft.replace(fragmentContainerId, fragment, fragment.getClass().getName());

        if (addToBackStack)
            ft.addToBackStack(fragment.getClass().getName());


        ft.commit();
    }

    public Fragment findFragmentByClass(Class classType) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(classType.getName());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    private CustomRecources res;

    /**
     * Wraps the platform Resources in CustomRecources once, on first use, and returns that same
     * wrapper afterwards.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new CustomRecources(super.getResources());
        }
        return res;
    }
}
