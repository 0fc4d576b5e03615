/*
 * Lets the user choose how an alarm repeats (daily, Monday to Friday, or a custom set of weekdays)
 * and reports the choice to the hosting activity through AlarmRepeatListener. onAttach keeps the
 * context and listener. onCreateView binds and tints the views, loads RepeatCustomData and a
 * default-mode flag from the arguments, and wires a radio-group listener that recolours the labels
 * and presets the day checkboxes; selectRepeatType then restores the saved mode. OK runs
 * saveSelection and passes repeatData with two flags; Cancel passes nulls. Both then go back. The
 * fields repeatData, noDaysSelected and defaultRepeatMode carry state between these steps.
 */
package com.branelor.modules.scalarm.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branelor.BaseFragment;
import com.branelor.modules.scalarm.R;
import com.branelor.modules.scalarm.listener.AlarmRepeatListener;
import com.branelor.modules.scalarm.model.RepeatCustomData;
import com.branelor.modules.scalarm.utils.TintHelper;

import java.util.Calendar;

public class RepeatSettingsFragment extends BaseFragment {

    /**
     * Set in onAttach and used only by the radio listener to resolve label colours, so that
     * listener depends on onAttach having run first.
     */
    private Context context;
    /**
     * Replaced in onCreateView by the arguments' parcelable when arguments exist, changed by
     * saveSelection and applyCurrentDay, and handed to the listener on OK.
     */
    private RepeatCustomData repeatData;

    /**
     * Assigned only when the activity implements AlarmRepeatListener; both button handlers call
     * it.
     */
    private AlarmRepeatListener listener;

    private RadioGroup repeatGroup;
    private AppCompatRadioButton dailyRadio;
    private AppCompatRadioButton mondayToFridayRadio;
    private AppCompatRadioButton customRadio;
    private AppCompatCheckBox mondayCheckBox;
    private AppCompatCheckBox tuesdayCheckBox;
    private AppCompatCheckBox wednesdayCheckBox;
    private AppCompatCheckBox thursdayCheckBox;
    private AppCompatCheckBox fridayCheckBox;
    private AppCompatCheckBox saturdayCheckBox;
    private AppCompatCheckBox sundayCheckBox;

    private TextView onceCustomLabel;
    private TextView dailyLabel;
    private TextView mondayToFridayLabel;

    /**
     * Starts false, and saveSelection only ever sets it to true, when no day box is checked. It
     * chooses Cancel's last callback argument and becomes defaultRepeatMode on OK.
     */
    private Boolean noDaysSelected = false;
    /**
     * While true, selectRepeatType does not restore the saved custom day checks. It is read from
     * the arguments in onCreateView and overwritten with noDaysSelected on OK.
     */
    private Boolean defaultRepeatMode = true;

    /**
     * Only checks boxes whose saved day is true and never unchecks any. It relies on the boxes
     * being cleared first, which happens when checking customRadio fires the radio listener's
     * applyRepeatMode(4).
     */
    private void restoreDayChecks() {

        if (repeatData.getMonday())
            mondayCheckBox.setChecked(true);
        if (repeatData.getTuesday())
            tuesdayCheckBox.setChecked(true);
        if (repeatData.getWednesday())
            wednesdayCheckBox.setChecked(true);
        if (repeatData.getThursday())
            thursdayCheckBox.setChecked(true);
        if (repeatData.getFriday())
            fridayCheckBox.setChecked(true);
        if (repeatData.getSaturday())
            saturdayCheckBox.setChecked(true);
        if (repeatData.getSunday())
            sundayCheckBox.setChecked(true);
    }

    /**
     * Sets exactly one day flag on repeatData, the day Calendar.getInstance reports in the default
     * time zone, and clears the other six. The checkboxes are untouched. Example: on a Friday only
     * setFriday(true) remains; Monday through Thursday, Saturday and Sunday become false. The
     * default branch leaves repeatData unchanged.
     */
    private void applyCurrentDay() {

        // the current day is selected
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                repeatData.setMonday(true);
                repeatData.setTuesday(false);
                repeatData.setWednesday(false);
                repeatData.setThursday(false);
                repeatData.setFriday(false);
                repeatData.setSaturday(false);
                repeatData.setSunday(false);
                break;

            case Calendar.TUESDAY:
                repeatData.setTuesday(true);
                repeatData.setMonday(false);
                repeatData.setWednesday(false);
                repeatData.setThursday(false);
                repeatData.setFriday(false);
                repeatData.setSaturday(false);
                repeatData.setSunday(false);
                break;

            case Calendar.WEDNESDAY:
                repeatData.setWednesday(true);
                repeatData.setMonday(false);
                repeatData.setTuesday(false);
                repeatData.setThursday(false);
                repeatData.setFriday(false);
                repeatData.setSaturday(false);
                repeatData.setSunday(false);
                break;

            case Calendar.THURSDAY:
                repeatData.setThursday(true);
                repeatData.setMonday(false);
                repeatData.setTuesday(false);
                repeatData.setWednesday(false);
                repeatData.setFriday(false);
                repeatData.setSaturday(false);
                repeatData.setSunday(false);
                break;

            case Calendar.FRIDAY:
                repeatData.setFriday(true);
                repeatData.setMonday(false);
                repeatData.setTuesday(false);
                repeatData.setWednesday(false);
                repeatData.setThursday(false);
                repeatData.setSaturday(false);
                repeatData.setSunday(false);
                break;

            case Calendar.SATURDAY:
                repeatData.setSaturday(true);
                repeatData.setMonday(false);
                repeatData.setTuesday(false);
                repeatData.setWednesday(false);
                repeatData.setThursday(false);
                repeatData.setFriday(false);
                repeatData.setSunday(false);
                break;

            case Calendar.SUNDAY:
                repeatData.setSunday(true);
                repeatData.setMonday(false);
                repeatData.setTuesday(false);
                repeatData.setWednesday(false);
                repeatData.setThursday(false);
                repeatData.setFriday(false);
                repeatData.setSaturday(false);
                break;

            default:
                break;
        }
    }

    /**
     * Order matters here: views are bound before tinting and listeners, arguments are read before
     * selectRepeatType uses repeatData and defaultRepeatMode, and the radio listener is attached
     * before selectRepeatType so its setChecked calls reach it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(
                R.layout.scalarm_fragment_repeat_settings,
                container,
                false);

        RelativeLayout defaultView = (RelativeLayout) view.findViewById(
                R.id.scalarm_rl_default_view);
        defaultView.requestLayout();
        defaultView.requestFocus();
        bindViews(view);

        TintHelper.tintRadioButton(customRadio);
        TintHelper.tintRadioButton(dailyRadio);
        TintHelper.tintRadioButton(mondayToFridayRadio);

        TintHelper.tintCheckBox(mondayCheckBox);
        TintHelper.tintCheckBox(tuesdayCheckBox);
        TintHelper.tintCheckBox(wednesdayCheckBox);
        TintHelper.tintCheckBox(thursdayCheckBox);
        TintHelper.tintCheckBox(fridayCheckBox);
        TintHelper.tintCheckBox(saturdayCheckBox);
        TintHelper.tintCheckBox(sundayCheckBox);

        repeatGroup.setFocusable(true);
        repeatGroup.setFocusableInTouchMode(true);
        // This empty instance is kept only when there are no arguments. With arguments, the
        // parcelable replaces it, and Bundle.getBoolean yields false if DEFAULT_REPEAT_MODE is
        // absent.
        repeatData = new RepeatCustomData();
        Bundle bundle = getArguments();
        if (bundle != null) {
            repeatData = bundle.getParcelable("REPEAT_CUSTOM_DATA");
            defaultRepeatMode = bundle.getBoolean("DEFAULT_REPEAT_MODE");
        }

        // Declared final so the anonymous radio listener below can capture it.
        final LinearLayout daysLayout = (LinearLayout) view.findViewById(
                R.id.scalarm_ll_mask);

        // For the checked option, its label turns white and the other two turn black. The listener
        // then shows or hides daysLayout and presets the checkboxes: daily maps to mode 2, Monday
        // to Friday to mode 3, custom to mode 4.
        repeatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.scalarm_rb_repeat_daily) {
                    onceCustomLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_black));
                    dailyLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_white));
                    mondayToFridayLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_black));

                    daysLayout.setVisibility(View.VISIBLE);

                    applyRepeatMode(2);
                } else if (checkedId == R.id.scalarm_rb_repeat_monday_to_friday) {
                    onceCustomLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_black));
                    dailyLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_black));
                    mondayToFridayLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_white));

                    daysLayout.setVisibility(View.VISIBLE);

                    applyRepeatMode(3);
                } else if (checkedId == R.id.scalarm_rb_repeat_once_custom) {
                    onceCustomLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_white));
                    dailyLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_black));
                    mondayToFridayLabel.setTextColor(
                            context.getResources().
                                    getColor(R.color.scalarm_black));

                    // Custom is the only option that hides the days layout, and mode 4 unchecks
                    // every day box.
                    daysLayout.setVisibility(View.GONE);

                    applyRepeatMode(4);
                }
            }
        });

        // Must follow the listener registration: a setChecked that changes the group's selection
        // fires onCheckedChanged, which brings the labels, daysLayout and checkboxes into line
        // with the restored mode.
        selectRepeatType();

        AppCompatButton okButton = (AppCompatButton) view.findViewById(R.id.scalarm_btn_dialog_ok);
        // MULTIPLY combines the button background with the colour, tinting it without replacing
        // the drawable.
        okButton.getBackground().setColorFilter(getResources().getColor(R.color.scalarm_blue), PorterDuff.Mode.MULTIPLY);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveSelection may set noDaysSelected. Example: custom chosen, no box ticked, on
                // a Wednesday, gives mode "Repeat Custom", only Wednesday true, and noDaysSelected
                // and defaultRepeatMode both true in the callback.
                saveSelection();
                defaultRepeatMode = noDaysSelected;
                listener.onRepeatCustomApplied(repeatData, noDaysSelected, defaultRepeatMode, true);
                if (getActivity() != null)
                    getActivity().onBackPressed();

            }
        });

        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.scalarm_btn_dialog_cancel);
        cancelButton.getBackground().setColorFilter(getResources().getColor(R.color.scalarm_fragment_repeat_color_1), PorterDuff.Mode.MULTIPLY);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved. The last argument is false only when an earlier saveSelection
                // found no day ticked; otherwise it is true.
                if (noDaysSelected) {
                    listener.onRepeatCustomApplied(null, null, null, false);
                } else {
                    listener.onRepeatCustomApplied(null, null, null, true);
                }
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        // The context is kept and the listener captured here, before onCreateView, so both exist
        // by the time the view's handlers run.
        super.onAttach(context);
        this.context = context;

        if (getActivity() instanceof AlarmRepeatListener) {
            listener = (AlarmRepeatListener) getActivity();
        }
    }

    /**
     * Saves user's selection into {@link RepeatCustomData} class' fields.
     */
    public void saveSelection() {

        // These strings must match the cases in selectRepeatType exactly. If no radio is checked,
        // repeatMode keeps its previous value.
        if (dailyRadio.isChecked()) {
            repeatData.setRepeatMode("Repeat Daily");
        }
        if (mondayToFridayRadio.isChecked()) {
            repeatData.setRepeatMode("Monday to Friday");
        }
        if (customRadio.isChecked()) {
            repeatData.setRepeatMode("Repeat Custom");
        }

        // Copies all seven checkbox states only when at least one is ticked. Example: Monday and
        // Friday ticked stores those two as true and the other five as false.
        if (mondayCheckBox.isChecked() ||
                tuesdayCheckBox.isChecked() ||
                wednesdayCheckBox.isChecked() ||
                thursdayCheckBox.isChecked() ||
                fridayCheckBox.isChecked() ||
                saturdayCheckBox.isChecked() ||
                sundayCheckBox.isChecked()) {

            if (mondayCheckBox.isChecked()) {
                repeatData.setMonday(true);
            } else {
                repeatData.setMonday(false);
            }
            if (tuesdayCheckBox.isChecked()) {
                repeatData.setTuesday(true);
            } else {
                repeatData.setTuesday(false);
            }
            if (wednesdayCheckBox.isChecked()) {
                repeatData.setWednesday(true);
            } else {
                repeatData.setWednesday(false);
            }
            if (thursdayCheckBox.isChecked()) {
                repeatData.setThursday(true);
            } else {
                repeatData.setThursday(false);
            }
            if (fridayCheckBox.isChecked()) {
                repeatData.setFriday(true);
            } else {
                repeatData.setFriday(false);
            }
            if (saturdayCheckBox.isChecked()) {
                repeatData.setSaturday(true);
            } else {
                repeatData.setSaturday(false);
            }
            if (sundayCheckBox.isChecked()) {
                repeatData.setSunday(true);
            } else {
                repeatData.setSunday(false);
            }
        } else {
            // With nothing ticked, only today's day is stored, and noDaysSelected records that the
            // days were filled in automatically.
            applyCurrentDay();
            noDaysSelected = true;
        }
    }

    /**
     * Restores selected repeat type from previously saved data.
     */
    void selectRepeatType() {
        // getRepeatMode must not return null here, because a switch on a null String throws
        // NullPointerException.
        switch (repeatData.getRepeatMode()) {
            case "Repeat Daily":
                dailyRadio.setChecked(true);
                break;

            case "Monday to Friday":
                mondayToFridayRadio.setChecked(true);
                break;

            case "Repeat Custom":
                customRadio.setChecked(true);
                // Checking customRadio first fires mode 4, clearing every box, and only then are
                // saved days re-ticked. When defaultRepeatMode is true, all boxes stay cleared.
                if (!defaultRepeatMode) {
                    restoreDayChecks();
                }
                break;

            // Any unrecognised mode string falls back to custom without restoring days.
            default:
                customRadio.setChecked(true);
        }
    }

    /**
     * Binds views to their instances.
     *
     * @param view Ultimate view used to cast and get access to its sub-views.
     */
    public void bindViews(View view) {
        // Must run before any method that touches these fields; onCreateView calls it right after
        // inflating.
        repeatGroup = (RadioGroup) view.findViewById(R.id.scalarm_fragment_repeat_settings_radio_group);
        dailyRadio = (AppCompatRadioButton) view.findViewById(R.id.scalarm_rb_repeat_daily);
        mondayToFridayRadio = (AppCompatRadioButton) view.findViewById(R.id.scalarm_rb_repeat_monday_to_friday);
        customRadio = (AppCompatRadioButton) view.findViewById(R.id.scalarm_rb_repeat_once_custom);

        mondayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_monday);
        tuesdayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_tuesday);
        wednesdayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_wednesday);
        thursdayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_thursday);
        fridayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_friday);
        saturdayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_saturday);
        sundayCheckBox = (AppCompatCheckBox) view.findViewById(R.id.scalarm_chb_sunday);

        onceCustomLabel = (TextView) view.findViewById(R.id.scalarm_tv_repeat_once_custom);
        dailyLabel = (TextView) view.findViewById(R.id.scalarm_tv_repeat_daily);
        mondayToFridayLabel = (TextView) view.findViewById(R.id.scalarm_tv_repeat_mon_to_fri);
    }

    /**
     * @param repeatMode Representation of custom repeat mode.
     *                   1 - Clears all checks.
     *                   2 - Checks all days from Mon to Sun.
     *                   3 - Checks all days from Mon to Fri.
     *                   4 - Clears all checks.
     */
    public void applyRepeatMode(int repeatMode) {
        // Modes 1 and 4 behave identically, and any value other than 1 to 4 changes nothing. The
        // radio listener uses only 2, 3 and 4.
        switch (repeatMode) {
            case 1:
                mondayCheckBox.setChecked(false);
                tuesdayCheckBox.setChecked(false);
                wednesdayCheckBox.setChecked(false);
                thursdayCheckBox.setChecked(false);
                fridayCheckBox.setChecked(false);
                saturdayCheckBox.setChecked(false);
                sundayCheckBox.setChecked(false);
                break;
            // Mode 2 ticks all seven days; mode 3 ticks Monday to Friday and explicitly unticks
            // Saturday and Sunday, so no earlier weekend ticks survive.
            case 2:
                mondayCheckBox.setChecked(true);
                tuesdayCheckBox.setChecked(true);
                wednesdayCheckBox.setChecked(true);
                thursdayCheckBox.setChecked(true);
                fridayCheckBox.setChecked(true);
                saturdayCheckBox.setChecked(true);
                sundayCheckBox.setChecked(true);
                break;
            case 3:
                mondayCheckBox.setChecked(true);
                tuesdayCheckBox.setChecked(true);
                wednesdayCheckBox.setChecked(true);
                thursdayCheckBox.setChecked(true);
                fridayCheckBox.setChecked(true);
                saturdayCheckBox.setChecked(false);
                sundayCheckBox.setChecked(false);
                break;
            case 4:
                mondayCheckBox.setChecked(false);
                tuesdayCheckBox.setChecked(false);
                wednesdayCheckBox.setChecked(false);
                thursdayCheckBox.setChecked(false);
                fridayCheckBox.setChecked(false);
                saturdayCheckBox.setChecked(false);
                sundayCheckBox.setChecked(false);
                break;
        }
    }
}
