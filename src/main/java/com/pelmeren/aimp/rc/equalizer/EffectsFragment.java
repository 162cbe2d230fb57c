/*
 * Drives a column of EffectItemView rows. When the user moves a slider, the row's status id and
 * its 0–100 progress are sent through client.getStatusAsync. Every progress change, from the user
 * or from code, rewrites the row's value label. Rows are taken from effects_content in child
 * order, skipping its first child. LoadValuesTask and ResetValuesTask fetch and apply values in
 * that same order, from the refresh and reset menu items. Long-pressing a row's title resets only
 * that row, except for rows with status id 1. onToggle swaps the content for a progress bar and
 * disables both menu items while enabled is true.
 */
package com.pelmeren.aimp.rc.equalizer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EffectsFragment extends BaseFragment implements Toggleable {
    private ViewGroup contentGroup;
    private ProgressBar progressBar;
    private List<EffectItemView> effectItems;
    private MenuItem resetItem;
    private MenuItem refreshItem;
    /**
     * All seek bars share this one listener. It finds the row from the seek bar's parent.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateValueText(seekBar, progress);
            // Tasks and long-press resets call setProgress in code, which reaches this listener
            // with fromUser false. That updates the label without sending the value back out.
            if (fromUser) {
                final EffectItemView item = findItemView(seekBar);
                final int statusId = item.getStatusId();
                // The returned value is not used here.
                client.getStatusAsync(statusId, progress, new LifecycleTask<Integer>(getActivity(), null));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        trackScreen("Activity_Effects");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_effects, container, false);
        // bindListeners looks up effects_content on its own. This means it can run before
        // effectItems is built.
        bindListeners(v);

        ViewGroup effectsContent = (ViewGroup) Utils.findViewById(v, R.id.effects_content);
        contentGroup = (ViewGroup) Utils.findViewById(v, R.id.content);
        progressBar = (ProgressBar) Utils.findViewById(v, R.id.content_progressBar);

        effectItems = new ArrayList<>();
        // The loop starts at 1, so child 0 is not a row. Every later child must be an
        // EffectItemView, or the cast throws.
        for (int i = 1; i < effectsContent.getChildCount(); i++) {
            EffectItemView child = (EffectItemView) effectsContent.getChildAt(i);
            effectItems.add(child);

            SeekBar seekBar = child.getSeekBar();
            // Fills the label from the default progress before any value is fetched.
            updateValueText(seekBar, seekBar.getProgress());
        }

        // Fetches only on first creation. When the fragment is recreated, each row restores its
        // progress from its own saved state.
        if (savedInstanceState == null) {
            refreshValues();
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items stay null until the menu is created, which is why onToggle checks for null.
        refreshItem = menu.findItem(R.id.eq_refresh);
        resetItem = menu.findItem(R.id.eq_reset);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.eq_refresh:
                refreshValues();
                return true;
            case R.id.eq_reset:
                resetValues();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onToggle(boolean enabled) {
        // When enabled is true, a task is running: the content is hidden, the spinner is shown,
        // and refresh and reset are disabled until enabled is false.
        if (enabled) {
            contentGroup.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            contentGroup.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        if (refreshItem != null && resetItem != null) {
            refreshItem.setEnabled(!enabled);
            resetItem.setEnabled(!enabled);
        }
    }

    private void refreshValues() {
        new LoadValuesTask().execute();
    }

    private void resetValues() {
        new ResetValuesTask().execute();
    }

    private void bindListeners(View v) {
        ViewGroup effectsContent = (ViewGroup) Utils.findViewById(v, R.id.effects_content);
        for (int i = 1; i < effectsContent.getChildCount(); i++) {
            final EffectItemView item = (EffectItemView) effectsContent.getChildAt(i);
            final SeekBar seekBar = item.getSeekBar();
            seekBar.setOnSeekBarChangeListener(seekBarListener);

            final int statusId = item.getStatusId();
            // Rows with status id 1 get no long-press reset. ResetValuesTask skips them in the
            // same way.
            if (statusId != 1) {
                item.getTitleGroup().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Sends the row's default percent. onSuccess moves the bar to the returned
                        // progress, and the shared listener then rewrites the label without
                        // sending again.
                        client.getStatusAsync(
                                item.getStatusId(),
                                item.getDefaultPercentsValue(),
                                new LifecycleTask<Integer>(getActivity(), null) {
                                    @Override
                                    public void onSuccess(Integer progress) {
                                        super.onSuccess(progress);
                                        seekBar.setProgress(progress);
                                    }
                                }
                        );
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Depends on the seek bar's direct parent being the row. Otherwise the cast throws.
     */
    private EffectItemView findItemView(SeekBar seekBar) {
        return (EffectItemView) seekBar.getParent();
    }

    private void updateValueText(SeekBar seekBar, int progress) {
        EffectItemView item = findItemView(seekBar);
        final int statusId = item.getStatusId();
        TextView textView = item.getTitleValueView();
        String centerText = item.getCenterText();
        // Progress 0 and 100 show the limit texts. Progress 50 shows the center text unless it is
        // empty. Any other progress, or 50 with an empty center text, builds a number label.
        if (progress == 0) {
            centerText = item.getLeftLimitText();
        } else if (progress == 100) {
            centerText = item.getRightLimitText();
        } else if (progress != 50 || TextUtils.isEmpty(centerText)) {
            String suffix = "";
            if (statusId == 52) {
                suffix = " " + getString(R.string.decibel);
            }
            // Status id 2 shows a left/right percentage instead of a number. For example, progress
            // 30 gives |30 * 2 - 100| = 40, which is "L +40%". Progress 75 gives 25 * 2 = 50,
            // which is "R +50%".
            if (statusId == 2) {
                if (progress < 50) {
                    centerText = "L +" + Math.abs((progress % 50) * 2 - 100) + "%";
                } else {
                    centerText = "R +" + (progress % 50) * 2 + "%";
                }
            } else {
                // For example, range -12..12 at progress 75 gives "6.00". Status id 52 also adds
                // the decibel suffix.
                centerText = String.format(EffectItemView.LOCALE_US, "%.2f" + suffix,
                        EffectItemView.percentToValue(item.getLeftVal(), item.getRightVal(), progress));
            }
        }

        textView.setText(centerText);
    }

    private class LoadValuesTask extends ErrorReportingTask<Integer, Void, List<Integer>> {

        private LoadValuesTask() {
            super(EffectsFragment.this, getActivity());
        }

        @Override
        protected List<Integer> collectValues(Integer... params) {
            List<Integer> values = new ArrayList<>();
            for (EffectItemView item : effectItems) {
                // Makes one client.getStatus call per row, in list order, so the result list lines
                // up with effectItems by position.
                values.add(client.getStatus(item.getStatusId(), null));
            }
            return values;
        }

        @Override
        protected void onPostExecute(List<Integer> values) {
            int index = 0;
            // values is null when the player did not answer; the rows then keep what they show.
            for (EffectItemView item : effectItems) {
                // The index advances once per row, so each value goes to the row at the same
                // position.
                if (values != null) item.getSeekBar().setProgress(values.get(index++));
            }
            super.onPostExecute(values);
        }
    }

    private class ResetValuesTask extends ErrorReportingTask<Integer, Void, List<Integer>> {

        private ResetValuesTask() {
            super(EffectsFragment.this, getActivity());
        }

        @Override
        protected List<Integer> collectValues(Integer... params) {
            List<Integer> values = new ArrayList<>();
            for (EffectItemView item : effectItems) {
                // Only rows with a status id other than 1 are reset and add a value, so the list
                // is shorter than effectItems when such rows exist.
                if (item.getStatusId() != 1) {
                    values.add(client.getStatusAsync(
                            item.getStatusId(),
                            item.getDefaultPercentsValue(),
                            null));
                }
            }
            return values;
        }

        @Override
        protected void onPostExecute(List<Integer> values) {
            int index = 0;
            for (EffectItemView item : effectItems) {
                // Uses the same filter as collectValues, so the index advances only on rows that
                // produced a value and stays aligned.
                if (item.getStatusId() != 1 && values != null) {
                    item.getSeekBar().setProgress(values.get(index++));
                }
            }
            super.onPostExecute(values);
        }
    }
}
