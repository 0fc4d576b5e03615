/*
 * Drives a RecyclerView list of ManageAlarmData rows, each showing time, AM/PM marker, label,
 * countdown or off text, and an enable switch. onCreateViewHolder inflates a row and caches its
 * context, which bindAlarm then reads. bindAlarm wires click, long-click and switch listeners that
 * report to the AlarmItemListener from setListener, so one must be set before the user touches a
 * row. Long-clicks toggle an alarm's selected flag and keep a static count that setAlarms resets.
 * Turning a "Repeat Today" or "Repeat Tomorrow" alarm back on recomputes its day and fire time
 * from the current clock before the listener hears of it.
 */
package com.branelor.modules.scalarm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.branelor.modules.scalarm.ScalarmResources;
import com.branelor.modules.scalarm.listener.AlarmItemListener;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.utils.AlarmScheduler;
import com.branelor.modules.scalarm.utils.TintHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * AlarmAdapter
 * Implementation of RecyclerView adapter for Alarm list.
 */
public class AlarmAdapter extends RecyclerView.Adapter {

    private static final String TAG = AlarmAdapter.class.getSimpleName();

    /**
     * Held by reference with no copy, so removals and clear() here also change the caller's list.
     */
    private List<ManageAlarmData> alarms;
    private AlarmItemListener listener;
    /**
     * Set in createItemHolder and read in bindAlarm, so binding depends on a holder having been
     * created first.
     */
    private Context context;
    /**
     * Static, so it is shared by every adapter instance; long-clicks raise and lower it, and only
     * setAlarms resets it to zero.
     */
    private static int selectedCount;

    public AlarmAdapter() {
        alarms = new ArrayList<>();
    }

    public AlarmAdapter(List<ManageAlarmData> alarms) {
        this.alarms = alarms;
    }

    /**
     * Special row background handling ensures that row colors remain even after view recycling.
     */
    private static void applyRowBackground(View view, boolean selected, int itemNumber) {
        // Every branch sets a color, so a recycled view never keeps an earlier row's background.
        // Position 2 unselected gets the default item color, position 3 unselected is transparent,
        // and a selected row gets the highlight whatever its parity.
        int selectedBackgroundColor = view.getContext().getResources().getColor(ScalarmResources.Colors.scalarm_long_press_item_color);
        int evenColor = view.getContext().getResources().getColor(ScalarmResources.Colors.scalarm_default_items_color);
        if (itemNumber % 2 == 0 && !selected) {
            view.setBackgroundColor(evenColor);
        } else if (selected) {
            view.setBackgroundColor(selectedBackgroundColor);
            view.setDrawingCacheBackgroundColor(selectedBackgroundColor);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    /**
     * Create object that holds Alarm data bindings.
     */
    public AlarmViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Cached for bindAlarm's 24-hour check and string lookups.
        context = parent.getContext();
        View itemView = LayoutInflater
                .from(context)
                .inflate(ScalarmResources.Layout.scalarm_alarm_list_item, parent, false);
        return new AlarmViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        this.bindAlarm((AlarmViewHolder) holder, position);
    }

    /**
     * Commit alarm elements to associated view rows of list.
     *
     * @param holder  Current list view row references.
     * @param itemNumber  List index.
     */
    public void bindAlarm(final AlarmViewHolder holder, int itemNumber) {
        final ManageAlarmData alarm = alarms.get(itemNumber);

        // Parity comes from the holder's adapter position rather than itemNumber.
        applyRowBackground(holder.itemView, alarm.getSelected(), holder.getAdapterPosition());

        Boolean is24Hour = DateFormat.is24HourFormat(context);
        String formattedTime = AlarmScheduler.formatTime(is24Hour, alarm.getHour(), alarm.getMinute(), false);
        // "24" acts as a marker for 24-hour mode and is tested below.
        String amPm = is24Hour ? "24" : AlarmScheduler.amPmMarker(alarm);

        //  Set alarm switch toggle
        holder.switchView.setOnCheckedChangeListener(null);
        // The previous line removes the old listener, so restoring the bound state here does not
        // fire the prior row's toggle logic.
        holder.switchView.setChecked(alarm.getEnabled());

        //  Display the off text for disabled alarms; otherwise, the AlarmScheduler is providing the countdown.
        holder.remainView.setText(holder.switchView.isChecked() ? AlarmScheduler.nextAlarmText(alarm, context) :
                context.getResources().getString(ScalarmResources.Strings.scalarm_off));

        if(amPm.equals("24")) {
            holder.amPmView.setVisibility(View.GONE);
        } else {
            holder.amPmView.setText(amPm);
        }
        holder.timeView.setText(formattedTime);
        holder.labelView.setText(alarm.getLabel());

        // Returning true consumes the long press, so the click listener does not also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                alarm.setSelected(!alarm.getSelected());
                if (alarm.getSelected())
                    selectedCount++;
                else
                    selectedCount--;
                applyRowBackground(v, alarm.getSelected(), holder.getAdapterPosition());
                // Reports action id 2 with the updated running count and the whole list.
                listener.onAlarmSelectionChanged
                        (holder.getAdapterPosition(), 2, selectedCount, alarm.getSelected(), alarms);
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlarmClicked(alarm, holder.getAdapterPosition());
            }
        });
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //  When a "today" or "tomorrow" alarm is re-enabled,
                //  reset the day/repeat values based off of the current date and time.
                if (isChecked) {
                    final Calendar now = Calendar.getInstance();
                    // Only these two modes are recomputed; other modes keep their stored days and
                    // fire time.
                    if (alarm.getRepeatMode().equals("Repeat Today") ||
                            alarm.getRepeatMode().equals("Repeat Tomorrow")) {
                    /* Has the alarm time already passed today?
                    * If so, the alarm should fire tomorrow.
                    */
                        int alarmHour = alarm.getHour();
                        // An equal minute counts as already passed: at 14:30 an alarm for 14:30
                        // moves to tomorrow, while one for 14:31 stays today.
                        if (alarmHour < now.get(Calendar.HOUR_OF_DAY) ||
                                (alarmHour == now.get(Calendar.HOUR_OF_DAY) &&
                                        alarm.getMinute() <= (now.get(Calendar.MINUTE)))) {

                            alarm.setRepeatMode("Repeat Tomorrow");

                            // increment today by 1 so the calls down stream will be correct.
                            now.add(Calendar.DAY_OF_WEEK, 1);
                        } else {

                            alarm.setRepeatMode("Repeat Today");
                        }

                        // Set string representation for repeat days.
                        String day = AlarmScheduler.dayAbbreviation(now.get(Calendar.DAY_OF_WEEK));
                        // Days becomes the single abbreviation of the target weekday, already
                        // advanced by one when the alarm moved to tomorrow.
                        alarm.setDays(day);

                        // Set the new repeat days
                        int daysFromToday = now.get(Calendar.DAY_OF_WEEK);
                        // First day stores the Calendar weekday number of the target day, from 1
                        // for Sunday to 7 for Saturday.
                        alarm.setFirstDay(daysFromToday);

                        // Work out the day of month of the next occurrence.
                        Calendar todayPlus = Calendar.getInstance();
                        // A fresh Calendar at the current time is used. addDayOffset gets today's
                        // day of month, today's weekday and the target weekday, and returns the
                        // day of month to set.
                        daysFromToday = AlarmScheduler.addDayOffset(todayPlus.get(Calendar.DAY_OF_MONTH), (todayPlus.get(Calendar.DAY_OF_WEEK)),
                                alarm.getFirstDay());
                        // Seconds are zeroed and the alarm's hour and minute applied. A day past
                        // the month's end rolls into the next month under Calendar's default
                        // lenient mode.
                        todayPlus.set(todayPlus.get(Calendar.YEAR), todayPlus.get(Calendar.MONTH), daysFromToday, alarm.getHour(), alarm.getMinute(), 0);
                        alarm.setAlarmTimeMillis(todayPlus.getTimeInMillis());
                    }
                    // Recomputed only after the day and time fields are updated, so the countdown
                    // uses the new values.
                    holder.remainView.setText(AlarmScheduler.nextAlarmText(alarm, context));
                } else {
                    holder.remainView.setText(context.getResources().getString(ScalarmResources.Strings.scalarm_off));
                }
                // Called for both on and off, after the row text is updated and with the possibly
                // changed alarm.
                listener.onAlarmToggled(alarm, isChecked, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Provide AlarmAdapter with a method of interactivity.
     *
     * @param listener  Interfaces for alarms interactivity.
     */
    public void setListener(AlarmItemListener listener) {
        this.listener = listener;
    }

    /**
     * A single item is removed with remove(Object), which drops only its first equal entry;
     * removeAll drops every equal entry. Neither notifies the view, so callers must call refresh
     * afterwards.
     */
    public void removeAlarms(List<ManageAlarmData> alarms) {
        if (alarms.size() == 1) {
            this.alarms.remove(alarms.get(0));
        } else {
            this.alarms.removeAll(alarms);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Commit dataset.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setAlarms(List<ManageAlarmData> alarms) {
        // Starts a new data set with no rows counted as selected.
        selectedCount = 0;
        this.alarms = alarms;
    }

    /**
     * Empty the list.
     */
    public void clear() {
        alarms.clear();
        notifyDataSetChanged();
    }


    /* AlarmViewHolder
       * Bundles a view for recycling.
       */
    final static class AlarmViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView;
        private TextView amPmView;
        private TextView labelView;
        private TextView remainView;
        private SwitchCompat switchView;

        /**
         * View lookups run once per inflated row and are reused when the row is recycled.
         */
        AlarmViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(ScalarmResources.Id.scalarm_start_page_tv_time);
            amPmView = (TextView) itemView.findViewById(ScalarmResources.Id.scalarm_start_page_tv_am_pm);
            labelView= (TextView) itemView.findViewById(ScalarmResources.Id.scalarm_start_page_tv_label);
            remainView = (TextView) itemView.findViewById(ScalarmResources.Id.scalarm_start_page_tv_remain_time);
            switchView = (SwitchCompat) itemView.findViewById(ScalarmResources.Id.scalarm_start_page_switch);
            TintHelper.tintSwitch(switchView, false, TAG);
        }
    }
    public ManageAlarmData getAlarm(int position) {
        return alarms.get(position);
    }

    /**
     * Delete an alarm specified by list row.
     *
     * @param position  List row.
     */
    public Boolean deleteAlarm(int position) {
        // After the removal, the following rows are rebound so their alternating backgrounds match
        // their new positions. It always returns true.
        alarms.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, alarms.size());
        return true;
    }

    /**
     * Clear the selection of an alarm specified by list row.
     *
     * @param position  List row.
     */
    public Boolean deselectAlarm(int position) {
        // Only the flag is cleared; selectedCount is left unchanged. Later rows are rebound as in
        // deleteAlarm.
        alarms.get(position).setSelected(false);
        notifyItemChanged(position);
        notifyItemRangeChanged(position, alarms.size());
        return true;
    }
}
