package com.bratafen.misacciones;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import app.coins.AppUtils;

/**
 * Date picker starting on today's date; the target fragment must be the date-set listener.
 */
public class DatePickerFragment extends DialogFragment {

	private void  onCancelClicked(DialogInterface dialog, int which) {
		try {
			((DatePickerCancelListener) getTargetFragment()).onDatePickerCancel();
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, which is what DatePickerDialog expects.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		//noinspection ConstantConditions
		DatePickerDialog.OnDateSetListener listener =
				(DatePickerDialog.OnDateSetListener) getTargetFragment();
		DatePickerDialog dp = new DatePickerDialog(getActivity(), listener, year, month, day);
		dp.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.DialogFrag_date_picker_negative_button),
				(dialog, which) -> DatePickerFragment.this.onCancelClicked(dialog, which));
		return dp;
	}

	// Implemented by the target fragment to be told when the picker is cancelled
	interface DatePickerCancelListener {
		void onDatePickerCancel();
	}

}
