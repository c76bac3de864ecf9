/*
 * Shows one sensor's details from the server, lets the user edit a daily start/end time window and
 * a public-permission switch, and sends changes back. onCreateView reads the stored credentials
 * and the SENSOR_ID argument, builds the two "HH:mm" formatters and requests the sensor.
 * onGetSensorResult fills the views, converts the server's UTC times to local time, records the
 * shown times and only then attaches the switch listener. A switch toggle, or leaving the view
 * with edited times, calls updateSensorDetails, which converts the times back to UTC and sends
 * them with the location fields kept from the load; onUpdateSensorResults reports the result code
 * and reloads after a failure.
 */
package com.solnono.everypost.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetSensorResult;
import com.solnono.everypost.interfaces.OnUpdateSensorResults;
import com.solnono.everypost.utils.OrderDetails;
import com.solnono.everypost.utils.SensorData;
import com.solnono.everypost.utils.SensorDetails;
import com.solnono.everypost.utils.SensorParser;
import com.solnono.everypost.volleyrequester.GetSensorListRequester;
import com.solnono.everypost.volleyrequester.UpdateSensorRequester;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressWarnings("all")
public class SensorDetailsFragment extends Fragment implements OnGetSensorResult, OnUpdateSensorResults, CompoundButton.OnCheckedChangeListener {

	private Activity context;
	private TextView  tv_movable, tv_display_name, tv_description, tv_accuracy_value, tv_min_scale_value, tv_range_value;
	private Button tv_end_stop_value, tv_start_stop_value;
	private ProgressDialog pDialog;
	private String sensor_id = "", session_uuid = "", session_pswd = "";
	/**
	 * sensor_status is the permission value sent with every update; wasRejected marks the next
	 * onCheckedChanged call as the code's own re-check after the user declined, so that call is
	 * skipped.
	 */
	private boolean sensor_status = false, wasRejected = false;
	/**
	 * Both use "HH:mm"; sdf_utc reads and writes the server's times, sdf_local the times shown on
	 * the buttons.
	 */
	private SimpleDateFormat sdf_utc, sdf_local;
	/**
	 * Also the tag given to the sensor load, so cancelPendingRequests(TAG) drops a pending load.
	 */
	private String TAG = getClass().getSimpleName();
	SessionManagement session;
	SensorDetails sensorDetails;
	private SwitchCompat sw_public_permission;
	/**
	 * The location fields are copied from the loaded sensor and sent back unchanged with each
	 * update; updateSensorDetails takes the times from the button text, not from the
	 * receive_window fields.
	 */
	private String location_type = "", location_point_prefectures = "", location_point_city = "", location_point_address = "",
					location_in_out = "", location_detail = "", receive_window_time_close_time = "", receive_window_time_open_time = "";
	/**
	 * The times shown right after a load; onDestroyView compares the buttons against them to
	 * decide whether to save.
	 */
	private String saved_openTime = "", saved_closeTime = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sensor_item_details, container, false);
		context = getActivity();
		pDialog = AppData.getPDialog(context);

		tv_end_stop_value = (Button) view.findViewById(R.id.tv_end_value);
		tv_start_stop_value = (Button) view.findViewById(R.id.tv_start_value);
		tv_display_name = (TextView) view.findViewById(R.id.tv_display_name);
		tv_description = (TextView) view.findViewById(R.id.tv_description);
		tv_accuracy_value = (TextView) view.findViewById(R.id.tv_accuracy_value);
		tv_min_scale_value = (TextView) view.findViewById(R.id.tv_min_scale_value);
		tv_range_value =(TextView) view.findViewById(R.id.tv_range_value);
		tv_movable = (TextView) view.findViewById(R.id.tv_move);
		sw_public_permission = (SwitchCompat) view.findViewById(R.id.sw_public_permission);
		// The switch stays off and disabled until onGetSensorResult sets the sensor's real state.
		sw_public_permission.setChecked(false);
		sw_public_permission.setEnabled(false);

		session = new SessionManagement(context);
		getSessionData();

		// The fragment must be created with arguments holding SENSOR_ID; it is the only sensor
		// this screen loads and updates.
		sensor_id = getArguments().getString("SENSOR_ID");

		sdf_utc = new SimpleDateFormat("HH:mm");
		sdf_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf_local = new SimpleDateFormat("HH:mm");
		sdf_local.setTimeZone(TimeZone.getDefault());

		loadSensorData();
		clickEvents();

		return view;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending requests are cancelled before the save below is started, so the cancel happens
		// ahead of that new request.
		AppController.getInstance().cancelPendingRequests(TAG);
		if(pDialog != null)
			pDialog.dismiss();
		// pDialog is null from here on, so a save made on leaving runs without a progress dialog.
		pDialog = null;

		// Either button differing from its loaded text triggers one update carrying both times and
		// the current switch state.
		if(!saved_closeTime.equals(tv_end_stop_value.getText().toString()) || !saved_openTime.equals(tv_start_stop_value.getText().toString()))
			updateSensorDetails();
	}

	/**
	 * Wires the end and start buttons with the same dialog flow: a 24-hour picker preset to the
	 * shown time; OK writes a zero-padded "HH:mm", Reset writes the not-set string, Cancel leaves
	 * the text alone. Nothing is sent here; the times are saved on the next switch toggle or when
	 * the view is destroyed.
	 */
	private void clickEvents(){
		tv_end_stop_value.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.time_picker);

				final TimePicker timeP=(TimePicker)dialog.findViewById(R.id.timePicker);
				timeP.setIs24HourView(true);

				Button ok = (Button) dialog.findViewById(R.id.timePicker_ok);
				Button cancel = (Button) dialog.findViewById(R.id.timePicker_cancel);
				Button reset = (Button) dialog.findViewById(R.id.timePicker_reset);

				// The picker is preset only when a time is shown; if parsing fails the calendar
				// keeps the current time, so the picker shows now.
				if(!tv_end_stop_value.getText().toString().equals(getString(R.string.value_not_set))) {
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					try {
						calendar.setTime(sdf_local.parse(tv_end_stop_value.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// setHour and setMinute exist only from API 23; older devices use the
					// deprecated setCurrentHour and setCurrentMinute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						timeP.setHour(calendar.get(Calendar.HOUR_OF_DAY));
						timeP.setMinute(calendar.get(Calendar.MINUTE));
					} else
						{
						timeP.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
						timeP.setCurrentMinute(calendar.get(Calendar.MINUTE));
					}
				}

				dialog.show();

				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int hour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timeP.getHour() : timeP.getCurrentHour();
						int minute = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timeP.getMinute() : timeP.getCurrentMinute();
						// Example: hour 7, minute 5 gives "07:05", the same "HH:mm" form sdf_local
						// parses again later.
						receive_window_time_close_time = String.valueOf(new StringBuilder().append(hour<10 ? ("0"+hour) : hour)
							.append(":").append(minute < 10 ? ("0" + minute) : minute));
						tv_end_stop_value.setText(receive_window_time_close_time);
						dialog.dismiss();
					}
				});

				reset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						receive_window_time_close_time = getString(R.string.value_not_set);
						tv_end_stop_value.setText(receive_window_time_close_time);
						dialog.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
		});

		tv_start_stop_value.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.time_picker);

				final TimePicker timeP=(TimePicker)dialog.findViewById(R.id.timePicker);
				timeP.setIs24HourView(true);

				Button ok = (Button) dialog.findViewById(R.id.timePicker_ok);
				Button cancel = (Button) dialog.findViewById(R.id.timePicker_cancel);
				Button reset = (Button) dialog.findViewById(R.id.timePicker_reset);

				if(!tv_start_stop_value.getText().toString().equals(getString(R.string.value_not_set))) {
					Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
					try {
						calendar.setTime(sdf_local.parse(tv_start_stop_value.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						timeP.setHour(calendar.get(Calendar.HOUR_OF_DAY));
						timeP.setMinute(calendar.get(Calendar.MINUTE));
					} else {
						timeP.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
						timeP.setCurrentMinute(calendar.get(Calendar.MINUTE));
					}
				}

				dialog.show();

				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int hour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timeP.getHour() : timeP.getCurrentHour();
						int minute = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timeP.getMinute() : timeP.getCurrentMinute();
						// Same padding as the end time, so 23:09 is written as "23:09".
						receive_window_time_open_time = String.valueOf(new StringBuilder().append(hour<10 ? ("0"+hour) : hour)
								.append(":").append(minute < 10 ? ("0" + minute) : minute));
						tv_start_stop_value.setText(receive_window_time_open_time);
						dialog.dismiss();
					}
				});

				reset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						receive_window_time_open_time = getString(R.string.value_not_set);
						tv_start_stop_value.setText(receive_window_time_open_time);
						dialog.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
		});
	}

	/**
	 * Runs only while the fragment is attached and online; an earlier load still pending is
	 * cancelled first. The request holds a one-element list with this sensor's id, and the reply
	 * arrives in onGetSensorResult or onGetSensorResultError.
	 */
	private void loadSensorData(){
			if(getContext()!=null) {
				if (AppData.internetOnline(context)) {
					AppController.getInstance().cancelPendingRequests(TAG);
					pDialog.show();
					GetSensorListRequester getSensorListRequester = new GetSensorListRequester(TAG);
					getSensorListRequester.setDelegate(this);
					ArrayList<String> sensor = new ArrayList<>();
					sensor.add(sensor_id);
					getSensorListRequester.response_getSensor(sensor);
				} else
					Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGetSensorResult(ArrayList<SensorDetails> sd) {
		// Only the first returned sensor is used; an empty list would throw here.
		sensorDetails = sd.get(0);

		tv_display_name.setText(SensorParser.getTranslatedName(context, sensorDetails.getDisplay_name()));
		tv_description.setText(SensorParser.getTranslatedDescription(context, sensorDetails.getDescription()));

		// The server stores times as "HH:mm" in UTC and they are shown in the device zone, with
		// the offset in force today. Example: "09:30" from the server displays as "18:30" on a
		// UTC+9 device.
		if(!sensorDetails.getStart_stopTime().equals("")) {
			Calendar openCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			try {
				// If parsing fails the calendar keeps the current time, and that is what gets
				// displayed.
				openCal.setTime(onToday(sdf_utc, sensorDetails.getStart_stopTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			tv_start_stop_value.setText(sdf_local.format(openCal.getTime()));
			// Recording the displayed text means an unedited screen matches on destroy and sends
			// no update.
			saved_openTime = tv_start_stop_value.getText().toString();
		}
		else {
			tv_start_stop_value.setText(getString(R.string.value_not_set));
			saved_openTime = getString(R.string.value_not_set);
		}

		if(!sensorDetails.getStop_stopTime().equals("") && !sensorDetails.getStop_stopTime().equals("null")) {
			Calendar closeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			try {
				closeCal.setTime(onToday(sdf_utc, sensorDetails.getStop_stopTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			tv_end_stop_value.setText(sdf_local.format(closeCal.getTime()));
			saved_closeTime = tv_end_stop_value.getText().toString();
		}
		else {
			tv_end_stop_value.setText(getString(R.string.value_not_set));
			saved_closeTime = getString(R.string.value_not_set);
		}

		// -1 stands for no value and shows as an empty field.
		tv_accuracy_value.setText(sensorDetails.getAccuracy_value()==-1 ? "":String.valueOf(sensorDetails.getAccuracy_value()));
		tv_min_scale_value.setText(sensorDetails.getMinimum_scale()==-1 ? "" : String.valueOf(sensorDetails.getMinimum_scale()));
		tv_movable.setText(sensorDetails.getLocation_type().equals("movable") ? getString(R.string.move) : getString(R.string.undefined));

		// Builds two lines, "Max:" and "Min:", with a tab before each value; a bound of -1 leaves
		// its line blank.
		String rangeVal="Max:\t";
		rangeVal+=sensorDetails.getRange_max() == -1 ? "":sensorDetails.getRange_max();
		rangeVal+='\n';
		rangeVal+="Min:\t";
		rangeVal+=sensorDetails.getRange_min() == -1 ? "" : sensorDetails.getRange_min();

		// When both bounds are -1 the range view keeps its layout text.
		if(!(sensorDetails.getRange_max() == -1 && sensorDetails.getRange_min() == -1))
			tv_range_value.setText(rangeVal);

		// A reload after a failed update must not send the switch's reset as a user toggle.
		sw_public_permission.setOnCheckedChangeListener(null);
		// Checked only when AppData.sensors reports the sensor as available and the server has it
		// enabled.
		sw_public_permission.setChecked((AppData.sensors.getAvailabilityOfSensor(sensorDetails.getName()) && sensorDetails.isEnabled()) ?  true : false);
		location_type = sensorDetails.getLocation_type();
		// replace removes the literal text "null" wherever it occurs, so a value that was null on
		// the server is sent back as an empty string.
		location_point_prefectures = sensorDetails.getLocation_point_prefectures().replace("null", "");
		location_point_city = sensorDetails.getLocation_point_city().replace("null", "");
		location_point_address = sensorDetails.getLocation_point_address().replace("null", "");
		location_in_out = sensorDetails.getLocation_in_out().replace("null", "");
		location_detail = sensorDetails.getLocation_detail().replace("null", "");

		// An unavailable sensor's switch stays disabled, so the user cannot toggle it.
		sw_public_permission.setEnabled(AppData.sensors.getAvailabilityOfSensor(sensorDetails.getName()) ? true : false);
		// Attached after the checked state is set, so filling the view never counts as a user
		// toggle; sensor_status then matches the switch.
		sw_public_permission.setOnCheckedChangeListener(this);
		sensor_status = sw_public_permission.isChecked();

		// hide rather than dismiss, so the same dialog can be shown again by a later reload or
		// update.
		if (pDialog != null)
			pDialog.hide();

	}

	@Override
	public void onGetSensorResultError() {
		if(pDialog != null)
			pDialog.hide();
		Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUpdateSensorResults(JSONObject obj) {
		if(pDialog != null)
			pDialog.dismiss();
		// A reply without "code" defaults to 1 and shows the unknown-error message; 0 is success,
		// -1 an update failure, -2 an authentication failure.
		int code = obj.optInt("code", 1);
		if (code == 0)
			Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
		else if (code == -1)
			Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
		else if (code == -2)
			Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();

		// On any failure the sensor is reloaded, so the switch and times return to the server's
		// state; after a save on leaving there is no view left to reload.
		if (code != 0 && getView() != null)
			loadSensorData();
	}

	@Override
	public void onUpdateSensorResultsError() {
		if(pDialog != null)
			pDialog.dismiss();
		// The error can arrive after the view is gone, such as for a save made on leaving, so the
		// toast needs an attached fragment.
		if(context!=null && isAdded())
			Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
	}

	/** The "HH:mm" time on today's date in the format's zone, so that today's offset applies. */
	private static Date onToday(SimpleDateFormat sdf, String time) throws ParseException {
		// Parsing "HH:mm" alone gives a time on 1 January 1970; copying only hour and minute onto
		// today's date makes the offset in force today apply. Today's seconds and milliseconds
		// remain, but "HH:mm" drops them when formatting.
		Calendar parsed = Calendar.getInstance(sdf.getTimeZone());
		parsed.setTime(sdf.parse(time));
		Calendar today = Calendar.getInstance(sdf.getTimeZone());
		today.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		return today.getTime();
	}

	/**
	 * Reads the stored credentials under "pswd" and "user_id"; a missing key leaves the field
	 * null, and the value is passed as is to every update.
	 */
	private void getSessionData(){
		HashMap<String, String> user = session.getUserDetails();
		session_pswd = user.get("pswd");
		session_uuid = user.get("user_id");
	}

	/**
	 * Turning the switch on sends an update at once. Turning it off first looks through
	 * AppData.orderDataMap for orders that list this sensor and are in one of four states; if any
	 * exist the user must confirm, and declining puts the switch back on.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!wasRejected) {
			if(isChecked==false){
				boolean hasAffectedOrders=false;
				for(SensorData i:AppData.orderDataMap.values()){
					OrderDetails.OrderState state= i.orderD.getSetState();
					// An order counts only when its sensor map holds this sensor's id and its
					// state is one of the four checked here; orders in any other state never
					// trigger the warning.
					if(i.orderD.getSensorIdList().keySet().contains(sensor_id) && (state==OrderDetails.OrderState.ApplicationStateAllow
								|| state==OrderDetails.OrderState.ApplicationStateNotAllow
								|| state==OrderDetails.OrderState.WaitingState
								|| state==OrderDetails.OrderState.CollectingStateAllow))
						hasAffectedOrders=true;
				}
				if(hasAffectedOrders){
					new AlertDialog.Builder(context).setMessage(R.string.affected_orders).setCancelable(false).setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sensor_status = false;
							wasRejected = false;
							updateSensorDetails();
						}
					}).setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							wasRejected=true;
							// This setChecked re-enters onCheckedChanged with wasRejected set, and
							// that call only clears the flag, so nothing is sent.
							sw_public_permission.setChecked(true);
						}
					}).show();
				}else {
					sensor_status = false;
					updateSensorDetails();
				}
			}else{
				// Turning the switch on also saves the current times, since the update carries
				// both of them.
				sensor_status = true;
				updateSensorDetails();
			}
		}else{
			wasRejected=false;
		}
	}

	/**
	 * Sends the full sensor state: credentials, sensor_status, the stored location fields and both
	 * times converted to UTC. The result arrives in onUpdateSensorResults or
	 * onUpdateSensorResultsError.
	 */
	private void updateSensorDetails(){
		if(AppData.internetOnline(context)) {

		String open_stop, close_stop;

		// This reverses the load conversion: the local "HH:mm" is taken as today's time in the
		// device zone and formatted through sdf_utc. Example: "18:30" on a UTC+9 device is sent as
		// "09:30". The zone set on the Calendar does not affect the output; sdf_utc's zone does.
		if(!tv_start_stop_value.getText().toString().equals(getString(R.string.value_not_set))) {
			Calendar open_stopCal = Calendar.getInstance(TimeZone.getDefault());
			try {
				open_stopCal.setTime(onToday(sdf_local, tv_start_stop_value.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			open_stopCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			open_stop = sdf_utc.format(open_stopCal.getTime());
		}
		else open_stop = "";

		if(!tv_end_stop_value.getText().toString().equals(getString(R.string.value_not_set))) {
			Calendar close_stopCal = Calendar.getInstance(TimeZone.getDefault());
			try {
				close_stopCal.setTime(onToday(sdf_local, tv_end_stop_value.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			close_stopCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			close_stop = sdf_utc.format(close_stopCal.getTime());
		}
		else close_stop = "";

		// A window needs both ends: with a start of "08:00" and no end time set, both are sent as
		// empty.
		if(open_stop.equals("") && !close_stop.equals("") || !open_stop.equals("") && close_stop.equals(""))
		{
			open_stop="";
			close_stop="";
		}

		// Equal ends are cleared too; "10:00" and "10:00" are both sent as empty, and two empty
		// values stay empty.
		if(open_stop.equals(close_stop))
		{
			open_stop="";
			close_stop="";
		}

		if (pDialog != null)
			pDialog.show();
			// The times sent are the ones shown on the buttons now, whether or not the user
			// changed them.
			UpdateSensorRequester updateSensorRequester = new UpdateSensorRequester(context, session_uuid, session_pswd, sensor_id,
					sensor_status, location_type, location_point_prefectures, location_point_city, location_point_address, location_in_out, location_detail, open_stop, close_stop);
			updateSensorRequester.setDelegate(this);
			updateSensorRequester.response_getUpdateSensor();
		}else
			Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
	}

}
