/*
 * Callbacks the alarm adapter invokes for row clicks, switch toggles and long-press selection
 * changes, with row position and, for selection, the count and whole list.
 */
package com.branelor.modules.scalarm.listener;

import com.branelor.modules.scalarm.model.ManageAlarmData;

import java.util.List;

public interface AlarmItemListener {

    void onAlarmClicked(ManageAlarmData alarm, int position);

    void onAlarmToggled(ManageAlarmData alarm, boolean isChecked, int position);

    void onAlarmSelectionChanged(int position, int actionId, int selectedCount, boolean selected, List<ManageAlarmData> alarms);
}
