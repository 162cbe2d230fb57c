/*
 * Timer screen where the user picks a delay on a TimePickerView and taps one of four action
 * toggles to schedule that action on the remote player through `client`. Each schedule, query or
 * cancel request goes through TimerCallback, which blocks input until the reply arrives and copies
 * the reply into playerState. A successful start also launches TimerService for the local
 * countdown notification, and a cancel stops it. The display is kept in step by the TIMER_CHANGED
 * broadcast, by picker edits and ticks, and by request results, all of which go through
 * showActiveTimer, resetTimer and showTimeFields. currentAction and activeButton hold the selected
 * action and its checked toggle, and setCurrentAction is the one place that changes them.
 */
package com.pelmeren.aimp.rc.scheduler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TimerFragment extends BaseFragment implements Toggleable, TimePickerView.TimeChangeListener {

    private Button stopButton;
    private TextView secsText;
    private TextView secsHintText;
    private TextView minsText;
    private TextView minsHintText;
    private TextView hoursHintText;
    private TextView hoursText;
    private TimePickerView timePicker;
    private ProgressBar refreshProgress;
    private CheckBox debugCheckBox;

    /**
     * The toggle checked for currentAction. It is null when no action is selected or when the
     * action is PLAYER_SHUTDOWN. onActionClick compares against it to tell a stop tap from a start
     * tap.
     */
    private Button activeButton;
    /**
     * Package-private so that NowConfirmDialog and request callbacks can see it. startTimer reads
     * it when building the request and again on success.
     */
    TimerAction currentAction;
    /**
     * True while a TimerCallback request is in flight. onActionClick ignores taps until onResult
     * clears it.
     */
    private boolean locked;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives with the fragment rather
     * than with its view.
     */
    private LocalReceiver timerChangedReceiver = new LocalReceiver("com.pelmeren.aimp.rc.events.TIMER_CHANGED") {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTimerChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A timer that ended or was cancelled while the screen was in the background must not stay
        // displayed as running.
        if (!playerState.hasTimer() || !playerState.getTimer().isEnabled()) {
            resetTimer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerChangedReceiver.unregister(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        android.support.v7.app.ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        timerChangedReceiver.register(getContext());

        // Only a fresh screen checks capabilities. After recreation the FragmentManager restores
        // any dialog that was already showing.
        if (savedInstanceState == null) {
            client.getPluginCapabilities(new LifecycleTask<AimpRemoteController.PluginCapabilities>(this, getActivity(), this) {
                @Override
                public void showError(Exception e) {}

                @Override
                public void onSuccess(AimpRemoteController.PluginCapabilities result) {
                    super.onSuccess(result);

                    // schedulerAllowed is tested first, so a disabled scheduler shows only
                    // DisabledDialog. Both dialogs finish the activity when dismissed.
                    if (!result.schedulerAllowed) {
                        new DisabledDialog().show(getFragmentManager(), null);
                    } else if (!result.schedulerSupported) {
                        new NotSupportedDialog().show(getFragmentManager(), null);
                    }
                }
            });
        }

        trackScreen("Activity_Timer");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onViewCreated: "time" restores the picker and a running
        // countdown, and "debug" restores the checkbox.
        outState.putInt("time", timePicker.getSeconds());
        outState.putBoolean("debug", debugCheckBox.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_timer, container, false);
        minsText = (TextView) findViewById(view, R.id.timerTimeMins);
        minsHintText = (TextView) findViewById(view, R.id.timerTimeMinsHint);
        hoursText = (TextView) findViewById(view, R.id.timerTimeHours);
        hoursHintText = (TextView) findViewById(view, R.id.timerTimeHoursHint);
        secsText = (TextView) findViewById(view, R.id.timerTimeSecs);
        secsHintText = (TextView) findViewById(view, R.id.timerTimeSecsHint);
        timePicker = (TimePickerView) findViewById(view, R.id.timePicker);
        stopButton = (Button) findViewById(view, R.id.timer_stop_playback);
        refreshProgress = (ProgressBar) findViewById(view, R.id.timer_refreshing);
        debugCheckBox = (CheckBox) findViewById(view, R.id.debug_timer_checkbox);
        return view;
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionClick((Button) v);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        timePicker.setOnTimeChangedListener(this);

        // The checkbox is always hidden, yet its checked state is still saved and restored.
        debugCheckBox.setVisibility(Utils.toVisibility(false));
        debugCheckBox.setChecked(savedInstanceState != null && savedInstanceState.getBoolean("debug"));

        // initializing buttons
        for (ActionButton a : ActionButton.values()) {
            a.findButton(view).setOnClickListener(buttonClickListener);
        }

        // A fresh screen uses the minutes stored by the last successful start, or -1 when none
        // were stored. A recreated one converts its saved seconds, so 150 s becomes 2 minutes.
        int minutes = savedInstanceState == null
                ? getLastTimerMinutes()
                : (int) TimeUnit.SECONDS.toMinutes(savedInstanceState.getInt("time"));
        // With -1 the picker keeps its own value and is not forced. Otherwise it is set to the
        // chosen minutes and the time fields follow it.
        if (minutes >= 0) {
            showTime(TimeUnit.MINUTES.toSeconds(minutes), true);
        } else {
            showTime(timePicker.getSeconds(), false);
        }

        // A fresh screen asks the server; a recreated one reads playerState instead of sending a
        // second request.
        if (savedInstanceState == null) {
            client.getTimer(new TimerCallback() {
                @Override
                public void showError(Exception e) {}

                @Override
                public void onSuccess(ScheduleState result) {
                    super.onSuccess(result);
                    // The buttons are refreshed from the reply. When the server has no active
                    // timer, only the local service is stopped, and the picker keeps the value
                    // chosen above.
                    updateActionButtons(result.getPendingActions());

                    if (result.isEnabled()) {
                        showActiveTimer(result.getDelay(), result.getPreferredAction(), true);
                    } else {
                        // no active timer on the server, stop the local countdown
                        TimerService.stopTimer(getActivity());
                    }
                }
            });
        } else {
            // The countdown resumes from the saved picker seconds rather than from the server
            // delay, because no request is made here.
            if (playerState.hasTimer() && playerState.getTimer().isEnabled()) {
                showActiveTimer(savedInstanceState.getInt("time"), playerState.getTimer().getPreferredAction(), true);
            }
        }

        // On a fresh screen this runs before the getTimer reply, using whatever playerState
        // already holds; the reply re-applies the buttons. With no timer at all every action
        // button is disabled.
        if (playerState.hasTimer()) {
            updateActionButtons(playerState.getTimer().getPendingActions());
        } else {
            updateActionButtons(new HashSet<TimerAction>());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTimeChanged(int seconds) {
        // Moving the picker during a countdown cancels the server timer. Its ResetTimerCallback
        // then resets the screen and stops the service.
        if (isCountdownRunning()) {
            requestStop(null);
        }

        // forceShowSeconds is false, so the picker is not set back to its own value; only the
        // labels are rewritten.
        showTime(timePicker.getSeconds(), false);
    }

    @Override
    public void onToggle(boolean visible) {
        // May be called before onCreateView has assigned the progress bar, hence the null check.
        if (refreshProgress != null) {
            refreshProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onTick(int seconds) {
        // Reaching zero clears the selection and the countdown. Any other value just redraws the
        // labels with the remaining seconds.
        if (seconds == 0) {
            resetTimer();
        } else {
            showTime(seconds, false);
        }
    }

    /**
     * Expects playerState to hold a schedule. A disabled one resets the screen.
     */
    private void onTimerChanged() {
        ScheduleState schedule = playerState.getTimer();
        if (schedule.isEnabled()) {
            // With animate false, showActiveTimer does not rewrite the text fields. Only the
            // picker, the countdown flag and the checked toggle change.
            showActiveTimer(schedule.getDelay(), schedule.getPreferredAction(), false);
        } else {
            resetTimer();
        }
    }

    private void onActionClick(Button btn) {
        // blocked, waiting for a server
        if (locked) {
            return;
        }

        // Tapping the toggle that is already checked cancels the timer. Tapping any other toggle
        // selects its action and goes through confirmation.
        if (activeButton == btn) {
            // stop
            requestStop(null);
        } else {
            // start
            setCurrentAction(ActionButton.fromActionOrId(null, btn.getId()).getAction());
            confirmAndStart();
        }
    }

    private void setCurrentAction(TimerAction action) {
        currentAction = action;
        // Looked up by action; PLAYER_SHUTDOWN has no button, so none is checked for it.
        activeButton = action != null && action != TimerAction.PLAYER_SHUTDOWN ? ActionButton.fromActionOrId(action, 0).findButton(getView()) : null;
        // Leaves only activeButton checked, so the previous toggle is unchecked. With a null
        // action every toggle is unchecked.
        refreshButtonStates();
    }

    private boolean isCountdownRunning() {
        return timePicker.isCountdownEnabled();
    }

    private void showActiveTimer(int delayInSeconds, TimerAction action, boolean animate) {
        timePicker.setSeconds(delayInSeconds, false);
        // The countdown is enabled before showTimeFields runs, so it sees a running countdown and
        // shows the seconds field.
        timePicker.setCountdownEnabled(true);

        if (animate) {
            // showTimeFields sets the picker again, this time with animation, and then updates the
            // labels.
            showTimeFields(delayInSeconds, true, true);
        }

        setCurrentAction(action);
    }

    private void resetTimer() {
        setCurrentAction(null);
        timePicker.setCountdownEnabled(false);
        // The picker is given its own value again. With the countdown now off, seconds are hidden,
        // and anything under a minute shows the "right now" label.
        showTime(timePicker.getSeconds(), true);
    }

    private void updateActionButtons(Set<TimerAction> actions) {
        for (ActionButton a : ActionButton.values()) {
            // A button is enabled only if the server lists its action as pending. An empty set
            // disables all four buttons.
            boolean enabled = actions.contains(a.getAction());
            a.findButton(getView()).setEnabled(enabled);
        }
    }

    private void refreshButtonStates() {
        for (ActionButton a : ActionButton.values()) {
            ToggleButton b = a.findButton(getView());
            b.setChecked(b == activeButton);
        }

        // A zero-minute pick disables the stop toggle. Any other value leaves its enabled state
        // unchanged.
        if (timePicker.getMinutes() == 0) {
            setStopEnabled(false);
        }
    }

    private void showTime(long seconds, boolean forceShowSeconds) {
        showTimeFields(seconds, forceShowSeconds, false);
    }

    private void showTimeFields(long seconds, boolean forceShowSeconds, boolean animate) {
        long minutes = seconds / 60;
        if (forceShowSeconds) {
            // Only when forceShowSeconds is set does the picker follow `seconds`. Otherwise the
            // picker is the source and only the labels change.
            timePicker.setSeconds((int) seconds, animate);
        }

        boolean secondsVisible = isCountdownRunning();
        int hours = (int) (minutes / 60);
        int hoursInMinutes = (int) (minutes % 60);
        int secs = (int) (seconds % 60);
        // For example, 3725 s gives minutes 62, hours 1, hoursInMinutes 2 and secs 5. A value of
        // 45 s without a countdown has hours and minutes both 0, so it counts as "just set" and
        // shows "right now". A value of 0 always does, even during a countdown.
        boolean justSet = seconds == 0 || (!secondsVisible && hours == 0 && hoursInMinutes == 0);

        if (justSet) {
            showNowLabel();
        } else {
            // The stop toggle is still enabled only if pause is pending on the server (see
            // setStopEnabled).
            setStopEnabled(true);

            minsText.setText(String.valueOf(hoursInMinutes));
            hoursText.setText(String.valueOf(hours));

            minsHintText.setVisibility(View.VISIBLE);
            secsHintText.setVisibility(secondsVisible ? View.VISIBLE : View.GONE);
            secsText.setVisibility(secondsVisible ? View.VISIBLE : View.GONE);
            if (secondsVisible) {
                secsText.setText(String.valueOf(secs));
            }

            boolean hoursVisible = hours != 0;
            hoursText.setVisibility(Utils.toVisibility(hoursVisible));
            hoursHintText.setVisibility(Utils.toVisibility(hoursVisible));
            if (hoursVisible) {
                hoursText.setText(String.valueOf(hours));
            }
        }
    }

    private void showNowLabel() {
        // The minutes field is left visible because it carries the "right now" text.
        View[] hiddenViews = {hoursHintText, hoursText, minsHintText, secsText, secsHintText};
        for (View v : hiddenViews) {
            v.setVisibility(View.GONE);
        }

        setStopEnabled(false);
        minsText.setText(context.getString(R.string.timer_right_now));
        minsText.setVisibility(View.VISIBLE);

        // refresh "currentAction" for the case if there was a selected action and then "right now" was requested
        if (activeButton == stopButton) {
            for (ActionButton a : ActionButton.values()) {
                boolean isPause = a != ActionButton.BUTTON_PAUSE;
                boolean isActive = a.isActiveIn(playerState.getTimer());
                if (isPause && isActive) {
                    setCurrentAction(a.getAction());
                    break;
                }
            }
        }
    }

    private void setStopEnabled(boolean enabled) {
        // A true argument is not enough: the toggle stays disabled unless PAUSE_PLAYBACK is
        // pending. A null timer counts as not pending.
        stopButton.setEnabled(enabled && ActionButton.BUTTON_PAUSE.isActiveIn(playerState.getTimer()));
    }

    /**
     * Links each toggle's view id to the action it schedules. Enum order sets the lookup order in
     * fromActionOrId and in the showNowLabel loop.
     */
    private enum ActionButton {
        BUTTON_SLEEP(TimerAction.MACHINE_SLEEP, R.id.timer_sleep),
        BUTTON_HIBERNATE(TimerAction.MACHINE_HIBERNATE, R.id.timer_hibernate),
        BUTTON_PAUSE(TimerAction.PAUSE_PLAYBACK, R.id.timer_stop_playback),
        BUTTON_SHUTDOWN(TimerAction.MACHINE_SHUTDOWN, R.id.timer_shutdown);

        private TimerAction action;
        private int buttonId;

        ActionButton(TimerAction action, int buttonId) {
            this.action = action;
            this.buttonId = buttonId;
        }

        public ToggleButton findButton(View rootView) {
            return (ToggleButton) rootView.findViewById(getButtonId());
        }

        public int getButtonId() {
            return buttonId;
        }

        public TimerAction getAction() {
            return action;
        }

        public boolean isActiveIn(ScheduleState schedule) {
            // A null schedule counts as inactive, so callers may pass playerState.getTimer()
            // before any timer is known.
            return schedule != null && schedule.getPendingActions().contains(getAction());
        }

        /**
         * Returns the first constant matching either argument. Android resource ids are nonzero,
         * so passing id 0 looks up by action alone. No match, for example PLAYER_SHUTDOWN with id
         * 0, throws IllegalArgumentException.
         */
        public static ActionButton fromActionOrId(TimerAction action, int id) {
            for (ActionButton a: values()) {
                if (a.getAction() == action || a.getButtonId() == id) {
                    return a;
                }
            }

            throw new IllegalArgumentException("Wrong arguments: " + action + ", " + id);
        }
    }

    private int getLastTimerMinutes() {
        // Returns -1 when no start has been saved yet. onViewCreated uses -1 to mean "keep the
        // picker's value".
        return Utils.getPreferences(getActivity()).getInt("last_timer_time", -1);
    }

    private void saveLastTimerMinutes(int seconds) {
        // startTimer passes whole minutes here, which getLastTimerMinutes reads back as minutes.
        Utils.getPreferencesEditor(getActivity()).putInt("last_timer_time", seconds).apply();
    }

    private void confirmAndStart() {
        // A nonzero delay starts at once. A zero delay means the action runs immediately, so it
        // asks first unless the user ticked "don't ask again" in NowConfirmDialog.
        if (timePicker.getMinutes() != 0) {
            startTimer();
        } else {
            boolean hideConfirmation = Utils.getPreferences(getActivity()).getBoolean("timer_hide_now_confirmation", false);

            if (!hideConfirmation) {
                new NowConfirmDialog().show(getFragmentManager(), null);
            } else {
                startTimer();
            }
        }
    }

    private void startTimer() {
        final int minutes = timePicker.getMinutes();
        // Only whole minutes are sent, so a picker at 5:30 schedules 300 seconds.
        final int seconds = minutes * 60;

        if (minutes == 0) {
            AnalyticsHelper.logEvent("Func_Timer_Immediate");
        }

        // shouldPausePlayback always returns false, so the action sent is currentAction.
        TimerAction action = shouldPausePlayback()
                ? TimerAction.PAUSE_PLAYBACK
                : currentAction;

        client.scheduleAction(seconds, action, new TimerCallback() {
            @Override
            public void showError(Exception e) {
                super.showError(e);
                // The view may be gone by the time the request fails, and setCurrentAction needs
                // it to find the toggles.
                if (getView() != null) {
                    setCurrentAction(null);
                }
            }

            @Override
            public void onSuccess(ScheduleState result) {
                super.onSuccess(result);

                // A disabled reply, or a delay of 0 when the action ran at once, leaves nothing to
                // count down, so the selection is cleared.
                if (!result.isEnabled() || result.getDelay() == 0) {
                    setCurrentAction(null);
                } else {
                    // The screen uses the locally computed seconds, while the service gets the
                    // server's reply with its own delay.
                    showActiveTimer(seconds, currentAction, false);
                    saveLastTimerMinutes(minutes);

                    TimerService.startTimer(getActivity(), result);
                }
            }
        });
    }

    // playback pausing is never forced, the selected action is used
    private boolean shouldPausePlayback() {
        return false;
    }

    private void requestStop(ResetTimerCallback callback) {
        // A null callback gets a ResetTimerCallback, which resets the screen and stops the service
        // after a successful cancel.
        client.cancelTimer(callback == null ? new ResetTimerCallback() : callback);
    }

    /**
     * Locks input from start to result: onStart disables the picker and sets `locked`, and
     * onResult reverses both. Subclasses call super.onSuccess first so playerState holds the
     * reply before they read it.
     */
    class TimerCallback extends LifecycleTask<ScheduleState> {
        public TimerCallback() {
            super(TimerFragment.this, getActivity(), TimerFragment.this);
        }

        @Override
        public void onStart() {
            super.onStart();
            // notifyLoadingState(false) disables the picker and sets `locked`.
            notifyLoadingState(false);
        }

        @Override
        public void onSuccess(ScheduleState result) {
            super.onSuccess(result);
            playerState.setTimer(result);
        }

        @Override
        public void onResult(ScheduleState result) {
            super.onResult(result);
            notifyLoadingState(true);
        }

        private void notifyLoadingState(boolean value) {
            timePicker.setEnabled(value);
            // `locked` is always the opposite of the picker's enabled state.
            locked = !value;
        }
    }

    private class ResetTimerCallback extends TimerCallback {
        @Override
        public void onSuccess(ScheduleState result) {
            super.onSuccess(result);
            // Runs after super.onSuccess has stored the cancelled schedule, so resetTimer and
            // setStopEnabled read the new state.
            resetTimer();
            TimerService.stopTimer(getActivity());
        }
    }

    public abstract static class MessageDialog extends BaseDialogFragment2 {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setMessage(getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Touching outside does not dismiss it; only OK or back closes it.
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Dismissing the message closes the timer screen. A configuration change is excluded
            // because the dialog is recreated afterwards.
            if (!getActivity().isChangingConfigurations()) {
                getActivity().finish();
            }
        }

        protected abstract String getMessage();
    }

    public static class DisabledDialog extends MessageDialog {
        @Override
        protected String getMessage() {
            return getString(R.string.timer_disabled_msg);
        }
    }

    public static class NotSupportedDialog extends MessageDialog {
        @Override
        protected String getMessage() {
            return getString(R.string.timer_not_supported_msg);
        }
    }

    public static class NowConfirmDialog extends BaseDialogFragment2 {
        private TimerFragment fragment;
        private String selectedAction;
        /**
         * Set by either button. onDestroy uses it to tell a button press from a back or outside
         * dismissal.
         */
        private boolean confirmed;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Relies on TimerFragment being added under this tag. Its activeButton,
            // setCurrentAction and startTimer are used directly.
            fragment = (TimerFragment) getFragmentManager().findFragmentByTag(getString(R.string.fragment_tag_timer));
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("selected_action", selectedAction);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The first show titles the dialog with the checked toggle's label. After recreation
            // the saved string is used instead of reading the fragment.
            selectedAction = savedInstanceState == null
                    ? fragment.activeButton.getText().toString()
                    : savedInstanceState.getString("selected_action");

            final View dialogLayout = Utils.inflateView(NowConfirmDialog.this.getActivity(), R.layout.dialog_timer_action_now);
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(selectedAction)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel drops the selection and marks the dialog handled, so
                            // onDestroy does not clear it again.
                            fragment.setCurrentAction(null);
                            confirmed = true;
                        }
                    })
                    .setView(dialogLayout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CheckBox hideConfirmation = (CheckBox) findViewById(dialogLayout, R.id.checkbox);
                            // Once ticked, the preference makes confirmAndStart skip this dialog
                            // for every later zero-minute start.
                            if (hideConfirmation.isChecked()) {
                                Utils.getPreferencesEditor(NowConfirmDialog.this.getActivity()).putBoolean("timer_hide_now_confirmation", true).apply();
                            }
                            fragment.startTimer();
                            confirmed = true;
                        }
                    }).create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closing without a button, for example with back, also drops the selection, except
            // during a configuration change when the dialog comes back.
            if (!confirmed && !getActivity().isChangingConfigurations()) {
                fragment.setCurrentAction(null);
            }
        }
    }
}
