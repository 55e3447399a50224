/*
 * Lets the user pick a sleep timer length in minutes with a seek bar or preset buttons, then
 * schedules or cancels the timer through AlarmReceiver. The seek bar position is minutes minus
 * one, so getTime adds one wherever the value is read, saved or shown. On open, the bar starts
 * from saved state if there is any. Otherwise it starts from the minutes left on a running timer
 * stored under turnoff_time, or failing that from the last chosen length. Setting a timer stores
 * the alarm time and the chosen length in preferences; cancelling resets turnoff_time to 0.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.alarm.AlarmReceiver;
import com.garrorel.animeradio.base.R;

public class SleepTimeDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = "SleepTimeDialog";

    private static final String STATE_TIME = "outstate:time";

    @BindView(R.id.sbTime)
    SeekBar sbTime;
    @BindView(R.id.tvTimeValue)
    TextView tvTimeValue;

    public static SleepTimeDialog newInstance() {
        SleepTimeDialog frag = new SleepTimeDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title so only the inflated layout shows; the feature has to be
        // requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_sleep_timer_dialog, container, false);

        ButterKnife.bind(this, view);

        sbTime.setOnSeekBarChangeListener(this);

        if (savedInstanceState != null) {
            // The saved value is in minutes, so subtracting one turns it back into a bar position;
            // 10 minutes is used when the key is missing.
            sbTime.setProgress(savedInstanceState.getInt(STATE_TIME, 10)-1);
        } else {

            long lastTime = Prefs.getPrefs(getContext()).getLong("turnoff_time", 0);
            // A stored alarm time later than now means a timer is running. For example, 1,530,000
            // ms left divides down to 25, which is used directly as the progress and then shown by
            // getTime as 26.
            if (lastTime > SystemClock.elapsedRealtime()) {
                sbTime.setProgress((int) ((lastTime - SystemClock.elapsedRealtime()) / 60L / 1000L));
            } else {
                // set last sleep timer value
                sbTime.setProgress(Prefs.getPrefs(getContext()).getInt("prefs_last_timer", 10)-1);
            }
        }

        // Called explicitly because setProgress only notifies onProgressChanged when the value
        // actually changes, so a start at progress 0 would leave the label unset.
        updateTimeValue();

        return view;
    }

    private void cancelTimer() {

        AlarmReceiver.cancelSleepTimer(getContext());
        Prefs.getPrefs(getContext()).edit().putLong("turnoff_time", 0).apply();

        Toast.makeText(getContext(), R.string.cancel_timer, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts the zero-based bar position into minutes; for example, progress 14 gives 15.
     */
    private int getTime() {
        return sbTime.getProgress() + 1;
    }

    private void setupOffAlarm(int millis) {

        AlarmReceiver.setSleepTimer(getContext(), millis);

        // onCreateView compares this stored value with SystemClock.elapsedRealtime to detect a
        // running timer and show its remaining minutes.
        Prefs.getPrefs(getContext()).edit().putLong("turnoff_time", AlarmReceiver.getAlarmTime(millis)).apply();

        Toast.makeText(getContext(),
                getString(R.string.turn_off_after) + " " + getTime() + " " + getString(R.string.minutes),
                Toast.LENGTH_SHORT).show();
    }

    @OnClick
    public void btnSetClick() {

        // For 15 minutes, 15 * 60 * 1000 gives 900,000 ms for the alarm, while the plain minute
        // count is kept as the next default.
        if (getTime() > 0) {
            setupOffAlarm(getTime() * 60 * 1000);
            Prefs.getPrefs(getContext()).edit().putInt("prefs_last_timer", getTime()).apply();
        }

        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    @OnClick
    public void btnCancelClick() {

        cancelTimer();

        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    @OnClick
    public void btnTimeClick(Button button) {
        // The button's tag is parsed as minutes, so a tag of "30" moves the bar to position 29;
        // onProgressChanged then refreshes the label.
        int time = Integer.valueOf((String) button.getTag());
        sbTime.setProgress(time-1);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateTimeValue() {
        tvTimeValue.setText(getTime() + " " + getString(R.string.minutes));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateTimeValue();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves minutes rather than the bar position, which is why restoring subtracts one.
        outState.putInt(STATE_TIME, getTime());
    }
}
