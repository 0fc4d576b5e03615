/*
 * Shows the alarms stored in one database as a list, opens ManageAlarmActivity to add or edit an
 * alarm, switches alarms on or off, and lets the user long-select several alarms for batch
 * deletion. onCreate opens the AlarmDatabase named in the fragment arguments. onCreateView and
 * onResume build the adapter over the shared alarms list, which edit results, toggles and the
 * deletion flow all read or replace. Editor results return to onActivityResult under request code
 * 1 (add) or 2 (edit or delete). Selection state lives in selectableMode, selectedPositions and
 * selectedAlarms, is driven by the adapter listener and the action-mode callback, and survives
 * recreation through the saved instance state.
 */
package com.branelor.modules.scalarm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;

import com.branelor.BaseFragment;
import com.branelor.modules.scalarm.ScalarmResources;
import com.branelor.modules.scalarm.adapter.AlarmAdapter;
import com.branelor.modules.scalarm.listener.AlarmItemListener;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.utils.AlarmScheduler;
import com.branelor.modules.scalarm.utils.SharedPrefsList;
import com.branelor.modules.scalarm.utils.database.AlarmDatabase;
import com.branelor.modules.scalarm.utils.customfloatingactionsmenu.CustomFloatingActionsMenu;
import com.branelor.modules.scalarm.utils.customfloatingactionsmenu.SCAlarmFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class AlarmListFragment extends BaseFragment {
	private AlarmAdapter adapter;
	private RecyclerView alarmList;
	private ActionMode actionMode;
	private TextView emptyView;

	private Toast toast;
	public static final String TAG = AlarmListFragment.class.getSimpleName();
	private CustomFloatingActionsMenu actionsMenu;
	private AlarmDatabase alarmDatabase;
	private String dataBaseName;
	/**
	 * Stays null until createAdapter or onResume loads the database rows, and createAdapter reads
	 * the database only while it is null, so a list restored from saved state is reused as it is.
	 */
	private List<ManageAlarmData> alarms = null;
	private List<Integer> selectedPositions;
	private List<ManageAlarmData> selectedAlarms;
	/**
	 * True while the multi-delete action mode is open; item taps, toggles, and the database reload
	 * in onResume and onCreateView all check it.
	 */
	private Boolean selectableMode = false;

	/**
	 * onCreateActionMode stores the mode in actionMode, which the selection listener then uses to
	 * set the title.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			mode.getMenuInflater().inflate(ScalarmResources.Menu.scalarm_multi_deleting_menu, menu);
			selectableMode = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed after inflation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// The confirmation dialog is shown only while attached, but the click is reported as
			// handled either way.
			if (getActivity() != null) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getActivity().getResources()
								.getString(ScalarmResources.Strings.scalarm_deletion_alert_dialog_title))
						.setMessage(getActivity().getResources()
								.getString(ScalarmResources.Strings.scalarm_deletion_alert_dialog_message))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										// Selected positions are turned into alarm objects before
										// anything is removed, so removeAlarms receives objects
										// rather than indices that shift as rows go.
										for (int j = 0; j < selectedPositions
												.size(); j++) {
											selectedAlarms
													.add(adapter.getAlarm(selectedPositions
															.get(j)));
										}

										for (int i = 0; i < selectedAlarms.size(); i++) {
											// A database row is deleted only when the scheduler
											// reports its cancel succeeded; the long id is
											// narrowed to int for the scheduler.
											if (AlarmScheduler
													.cancelAlarm(
															getActivity(),
															(int) selectedAlarms
																	.get(i)
																	.getId())) {
												alarmDatabase.deleteAlarm(selectedAlarms
														.get(i).getId());
											}
										}
										adapter.removeAlarms(selectedAlarms);
										updateEmptyView();
										// Calling the callback directly clears selection flags,
										// lists and mode, and shows the floating menu again;
										// finish then closes the action bar.
										actionModeCallback.onDestroyActionMode(actionMode);
										actionMode.finish();
									}

								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										actionModeCallback.onDestroyActionMode(actionMode);
										actionMode.finish();
									}
								}).show();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the flag on every alarm in the shared list, then hands the list back so the
			// adapter redraws without checkmarks.
			for (int i = 0; i < alarms.size(); i++) {
				alarms.get(i).setSelected(false);
			}
			adapter.setAlarms(alarms);
			selectedAlarms.clear();
			selectedPositions.clear();
			selectableMode = false;
			adapter.refresh();
			// Brings back the floating menu that onAlarmSelectionChanged hid when selection began.
			if (actionsMenu.getVisibility() == View.GONE) {
				actionsMenu.setVisibility(View.VISIBLE);
			}
		}
	};

    private List<ManageAlarmData> cursorToAlarms(Cursor cursor){
        return AlarmScheduler.readAlarms(cursor);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {
		View view = inflater.inflate(ScalarmResources.Layout.scalarm_fragment_start_page, container, false);
		// Created here for each new view; onResume creates them only if they are still null.
		selectedPositions = new ArrayList<Integer>();
		selectedAlarms = new ArrayList<ManageAlarmData>();

		actionsMenu = (CustomFloatingActionsMenu) view.findViewById(ScalarmResources.Id.scalarm_multiple_actions);

		SCAlarmFloatingActionButton actionAddButton = (SCAlarmFloatingActionButton) view.findViewById(ScalarmResources.Id.scalarm_action_add);

		LinearLayout alarmClockLayout = (LinearLayout) view.findViewById(ScalarmResources.Id.scalarm_ll_start_page_logo);

		alarmList = (RecyclerView) view.findViewById(ScalarmResources.Id.scalarm_rv_alarm_list);
		ViewCompat.setNestedScrollingEnabled(alarmList, false);

		emptyView = (TextView) view.findViewById(ScalarmResources.Id.emptyView);

		alarmList.setHasFixedSize(true);
		alarmList.setLayoutManager(new LinearLayoutManager(getActivity()));

		// During selection the adapter is not built here; onResume builds one over the restored
		// list instead.
		if (!selectableMode) {
			setupAdapter();
		}

		actionAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (actionsMenu.isExpanded()) {
					actionsMenu.collapse();
				}

				Intent intent = new Intent(getActivity(),
						ManageAlarmActivity.class);
				// Code 1 is sent both as an extra and as the request code, matching the
				// requestCode == 1 branch of onActivityResult.
				intent.putExtra("DATA_BASE_NAME", dataBaseName);

				intent.putExtra("REQUEST_CODE",
						1);

				startActivityForResult(intent, 1);
			}
		});

		alarmClockLayout.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// Tapping the logo area only redraws the list, without reading the database.
				adapter.refresh();
			}
		});

		return view;
	}

	private void showToast(String toastText) {
		// Cancelling the previous toast stops quick successive toggles from stacking messages;
		// this relies on the toast made in onCreate.
		toast.cancel();
		toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 2 comes from tapping an item: RESULT_OK carries a delete request,
		// RESULT_FIRST_USER an edit.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {

				Boolean alarmDeleteStatus;

				if (data != null) {
					alarmDeleteStatus = data.getBooleanExtra(
							"DELETE_THIS_ALARM", false);
				} else {
					// Each early return skips updateEmptyView, so the empty view is refreshed only
					// after a successful deletion.
					return;
				}

				if (alarmDeleteStatus) {
					int deletePosition = data.getIntExtra(
							"DELETE_ITEM_POSITION", -1);
					long alarmDataBaseID = data.getLongExtra(
							"ALARM_DB_ID", -1);

					// If cancelling the scheduled alarm fails, neither the database nor the list
					// is touched.
					if (!AlarmScheduler.cancelAlarm(getActivity(), (int) alarmDataBaseID)) {
						return;
					}

					if (deletePosition > -1) {
						if (getActivity() != null) {
							// The row to delete is found by reading all rows and indexing them
							// with the adapter position, so database order must match list order;
							// for example, position 2 deletes the third row's id, not ALARM_DB_ID.
							Cursor alarmsCursor = alarmDatabase
									.getAllAlarms();
							List<ManageAlarmData> alarms = cursorToAlarms(alarmsCursor);
							alarmDatabase.deleteAlarm(alarms.get(
									deletePosition).getId());
							adapter.deleteAlarm(
									deletePosition);

							if (alarmsCursor != null
									&& !alarmsCursor.isClosed()) {
								alarmsCursor.close();
							}

						}

					} else {
						return;
					}

				} else {
					return;
				}

				updateEmptyView();

			} else {
				if (resultCode == Activity.RESULT_FIRST_USER) {
					if (data != null) {
						ManageAlarmData newAlarmData = data
								.getParcelableExtra("MANAGE_ALARM_DATA");

						Boolean modifyAlarm = data.getBooleanExtra(
								"MODIFY_THIS_ALARM", false);
						if (modifyAlarm) {
							int modifyPosition = data.getIntExtra(
									"MODIFY_ITEM_POSITION", -1);
							if (modifyPosition > -1) {

								// The edited alarm replaces the entry at its position in the
								// shared list; a missing position (-1) clears the adapter instead.
								alarms.set(modifyPosition, newAlarmData);
								adapter.setAlarms(alarms);

								if (getActivity() != null) {
									adapter.deselectAlarm(modifyPosition);
								}
							} else {
								adapter.clear();
							}
						}
					}

				}
			}
		} else if (requestCode == 1) {
			// Request 1 is an add: the returned alarm is appended to the shared list, and data is
			// read without a null check.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				ManageAlarmData newAlarmData = data
						.getParcelableExtra("MANAGE_ALARM_DATA");

				alarms.add(newAlarmData);
				adapter.setAlarms(alarms);

				Boolean modifyAlarm = data.getBooleanExtra(
						"MODIFY_THIS_ALARM", false);
				if (modifyAlarm) {
					int modifyPosition = data.getIntExtra(
							"MODIFY_ITEM_POSITION", -1);
					if (modifyPosition > -1) {
						if (getActivity() != null) {
							adapter.deselectAlarm(modifyPosition);
						}
					}

				}
			}
		}
	}

	/**
	 * Reads the database name, index and preference name from the arguments, records them in
	 * SharedPrefsList, and opens the database; selectableMode is restored here so onCreateView can
	 * skip building the adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle arguments = this.getArguments();
		String dataBaseIndex;
		String sharedPreferenceName;

		if (arguments != null) {
			dataBaseName = arguments.getString("DATA_BASE_NAME");
			dataBaseIndex = arguments.getString("DATA_BASE_INDEX");
			sharedPreferenceName = arguments
					.getString("PREFERENCE_DB_NAME");

			if (context != null) {
				SharedPrefsList.addToList(sharedPreferenceName, dataBaseName,
						dataBaseIndex, context);
			}
		}

		// Runs even without arguments, in which case dataBaseName is still null.
		alarmDatabase = new AlarmDatabase(context, dataBaseName);

		toast = new Toast(getActivity());

		if (savedInstanceState != null){
			selectableMode = savedInstanceState
					.getBoolean("SELECTABLE_MODE");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		Context context = getActivity();
		// onActivityCreated may replace selectedPositions with Bundle.getIntegerArrayList, which
		// returns null when the key is absent.
		if (selectedPositions == null){
			selectedPositions = new ArrayList<Integer>();
		}
		if (selectedAlarms == null){
			selectedAlarms = new ArrayList<ManageAlarmData>();
		}

		if (alarmDatabase == null){
			alarmDatabase = new AlarmDatabase(context, dataBaseName);
		}
		if (context != null) {
			// Outside selection the list is reloaded from the database so edits made elsewhere
			// appear; during selection the restored list, with its selected flags, is kept.
			if (!selectableMode){
				alarms = cursorToAlarms(alarmDatabase
						.getAllAlarms());
				adapter.setAlarms(alarms);
			}
		}

		// A fresh adapter is built on each resume over the current alarms list, replacing any
		// earlier one.
		setupAdapter();
		adapter.refresh();

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The database stays open for the fragment's whole life and is closed only here.
		alarmDatabase.close();
	}

	/**
	 * Installs a new adapter and then syncs the empty view with its item count.
	 */
	public void setupAdapter() {
		alarmList.setAdapter(createAdapter());
		updateEmptyView();
	}

	public AlarmAdapter createAdapter() {

		Cursor alarmsCursor;

		Context context = getActivity();

		alarmsCursor = alarmDatabase
				.getAllAlarms();
		List<ManageAlarmData> tempArr;
		AlarmAdapter retVal;

		if (alarmsCursor.getCount() == -1) {
			retVal = new AlarmAdapter();
		} else {
			// The cursor is read only when no list is held; otherwise it is closed unread and the
			// existing list is wrapped.
			if (alarms == null){
				tempArr = cursorToAlarms(alarmsCursor);
				if (!alarmsCursor.isClosed()){
					alarmsCursor.close();
				}
				alarms = tempArr;
				retVal = new AlarmAdapter(tempArr);
			}else{
				alarmsCursor.close();
				retVal = new AlarmAdapter(alarms);
			}

		}

		adapter = retVal;
		adapter.refresh();
		adapter.setListener(new AlarmItemListener() {

			@Override
			public void onAlarmClicked(ManageAlarmData alarmData, int position) {
				// A normal tap opens the editor with request code 2 and the item position; during
				// selection a tap is replayed as a long press on the row.
				if (!selectableMode) {
					if (actionsMenu.isExpanded()) {
						actionsMenu.collapse();
					}

					Intent intent = new Intent(context,
							ManageAlarmActivity.class);
					intent.putExtra("ITEM_POSITION", position);
					intent.putExtra("MANAGE_ALARM_DATA", alarmData);
					intent.putExtra("REQUEST_CODE",
							2);

					intent.putExtra("DATA_BASE_NAME", dataBaseName);

					startActivityForResult(intent, 2);
				} else {
					alarmList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
				}
			}

			@Override
			public void onAlarmToggled(ManageAlarmData alarmData,
					boolean checkedState, int position) {

				if (!selectableMode) {
					String toastText;

					// Enabling parses the repeat days, derives the repetition type, and schedules
					// from the first parsed day, so at least one day must parse; a -1 result
					// aborts without changing the alarm.
					if (checkedState) {
						List<Integer> selectedWeekDays = AlarmScheduler
								.parseRepeatDays(alarmData.getDays());
						int numberOfRepeatDays = selectedWeekDays.size();

						int repetitionType = AlarmScheduler.repeatLabelToType(
								alarmData.getRepeatMode(),
								numberOfRepeatDays,
								alarmData.getDeleteAfter());

						if (context == null){
							return;
						}
						// 2 schedules a repeating alarm, 1 a single one
						if (AlarmScheduler.scheduleAlarm(context, repetitionType,
								alarmData.getHour(),
								alarmData.getMinute(), alarmData.getId(),
								selectedWeekDays.get(0),
								-1, alarmData.getLabel(),
								alarmData.getVibrate() ? 2
										: 1,
								dataBaseName) == -1) {
							return;
						}
						// Only after scheduling succeeds is the alarm marked enabled, its snooze
						// count reset to -1, and the row saved.
						alarmData.setEnabled(true);
						alarmData.setSnoozeCount(-1);
						alarmDatabase.updateAlarm(alarmData);
						toastText = context.getResources().getString(
								ScalarmResources.Strings.scalarm_alarm_on);
					} else {

						// Disabling cancels first; if the cancel fails, the alarm stays enabled in
						// memory and in the database.
						if (!AlarmScheduler.cancelAlarm(context,
								(int) alarmData.getId())) {
							return;
						}

						alarmData.setEnabled(false);
						if (context == null){
							return;
						}
						alarmData.setSnoozeCount(-1);
						alarmDatabase.updateAlarm(alarmData);
						toastText = context.getResources().getString(
								ScalarmResources.Strings.scalarm_alarm_off);

					}
					showToast(toastText);
				}
			}

			@Override
			public void onAlarmSelectionChanged(int position, int actionId,
					int selectedCount, boolean selectionStatus, List<ManageAlarmData> alarmsList) {
				// The first selection starts the action mode, whose onCreateActionMode sets
				// actionMode and selectableMode before the title is set below.
				if (!selectableMode) {
					AppCompatActivity controllingActivity = (AppCompatActivity) getActivity();
					if (controllingActivity != null) {
						controllingActivity.startSupportActionMode(actionModeCallback);
					}
				}

				if (actionsMenu.getVisibility() == View.VISIBLE) {
					actionsMenu.setVisibility(View.GONE);
				}
				// The adapter's list, carrying the selected flags, becomes the shared list so the
				// flags can be cleared or saved later.
				alarms = alarmsList;
				if (selectionStatus) {
					selectedPositions.add(position);

					if (context != null) {
						actionMode.setTitle(selectedPositions.size()
								+ " "+ context.getResources().getString(ScalarmResources.Strings.scalarm_selected));
					}
				} else {
					if (selectedPositions.size() > 0) {
						// The cast makes remove match by value, so position 3 removes the entry
						// equal to 3 rather than the fourth entry.
						selectedPositions.remove((Integer) position);

						if (context != null){
							actionMode.setTitle(selectedPositions.size() + " "
									+ context.getResources().getString(ScalarmResources.Strings.scalarm_selected));
						}

						// Deselecting the last item finishes the mode, which runs
						// onDestroyActionMode.
						if (selectedPositions.size() == 0) {
							actionMode.finish();
						}
					}
				}
			}
		});
		return adapter;
	}

	public void updateEmptyView() {
		// Exactly one of the list and the empty text is visible at a time.
		if (adapter.getItemCount() == 0) {
			alarmList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			alarmList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Selected alarms are flagged in the shared list before saving; if none were collected
		// yet, they are first resolved from the positions, and lookup by indexOf relies on
		// ManageAlarmData equality.
		if (selectedAlarms != null){
			if (selectedAlarms.size() > 0){
				for (int j = 0; j < selectedAlarms.size(); j++){
					alarms.get(alarms.indexOf(selectedAlarms.get(j))).setSelected(true);
				}
			}else{
				if (selectedPositions != null){
					for (int j = 0; j < selectedPositions.size(); j++){
						selectedAlarms.add(adapter.getAlarm(
								selectedPositions.get(j)));
					}
				}

				for (int j = 0; j < selectedAlarms.size(); j++){
					alarms.get(alarms.indexOf(selectedAlarms.get(j))).setSelected(true);
				}
			}
		}
		outState.putBoolean("SELECTABLE_MODE", selectableMode);
		// The casts require both lists to be ArrayList instances.
		outState.putIntegerArrayList("DELETE_POSITION_LIST",
				(ArrayList<Integer>) selectedPositions);
		outState.putParcelableArrayList("ALARM_LIST", (ArrayList<ManageAlarmData>) alarms);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null){
			selectableMode = savedInstanceState
					.getBoolean("SELECTABLE_MODE");

			selectedPositions = savedInstanceState
					.getIntegerArrayList("DELETE_POSITION_LIST");

			alarms = savedInstanceState.getParcelableArrayList("ALARM_LIST");

			// Restarting the action mode restores the bar, and its title is rebuilt from the saved
			// position count.
			if (selectableMode) {
				AppCompatActivity controllingActivity = (AppCompatActivity) getActivity();
				if (controllingActivity != null) {
					controllingActivity.startSupportActionMode(actionModeCallback);
					actionMode.setTitle(selectedPositions.size() + " " + getActivity().getResources().getString(ScalarmResources.Strings.scalarm_selected));
				}
			}
		}
	}

}
