package com.branelor.modules.scalarm.listener;

import com.branelor.modules.scalarm.model.RepeatCustomData;

public interface AlarmRepeatListener {
    void onRepeatCustomApplied(RepeatCustomData customData, Boolean hasSelected, Boolean isRepeat, Boolean isRepeatWeekdays);
}
