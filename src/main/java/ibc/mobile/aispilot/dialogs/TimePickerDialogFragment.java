/*
 * Shows a 24-hour time picker preset to the device's current hour and minute, and passes the
 * picked time to the host activity. onAttach requires the host to implement the listener.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker that opens on the current time and reports the chosen time to the hosting activity.
 */
public class TimePickerDialogFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	private OnAisExportTimePickerListener mCallback;

	public interface OnAisExportTimePickerListener {
		public void onAisExportTimeSet(int hour, int minute);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnAisExportTimePickerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAisExportTimePickerListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar calendar = Calendar.getInstance();
		// The last argument selects 24-hour mode, so onTimeSet receives an hour from 0 to 23.
		return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
	}

	public void onTimeSet(TimePicker view, int hour, int minute) {
		// A time set after onDetach has cleared the host is dropped.
		if (mCallback != null)
			mCallback.onAisExportTimeSet(hour, minute);
	}
}
