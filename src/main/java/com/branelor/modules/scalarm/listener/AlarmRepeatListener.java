/*
 * Single callback delivering a RepeatCustomData weekday choice together with three repeat-button
 * flags.
 */
package com.branelor.modules.scalarm.listener;

import com.branelor.modules.scalarm.model.RepeatCustomData;

public interface AlarmRepeatListener {
    void onRepeatCustomApplied(RepeatCustomData repeatData, Boolean repeatButtonCanceled, Boolean defaultRepeatMode, Boolean repeatButtonHasBeenSet);
}
