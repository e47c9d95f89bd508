/*
 * Asks the user to confirm an action described by two amounts and, only on the positive button,
 * passes two caller-supplied Serializable payloads back to a listener. newInstance stores the
 * amounts and payloads in the arguments. onCreateDialog formats the message from the amounts and
 * their difference, and both buttons are turned into check and cancel icons once the dialog is
 * shown. The listener comes from the target fragment or the host context and is cleared on detach.
 */
package com.bratafen.misacciones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import app.coins.AppUtils;

public class PartialCloseDialog extends DialogFragment {


	/**
	 * Only a confirmation is reported; the negative button and a cancel send nothing back.
	 */
	interface PartialCloseListener {
		void onPartialCloseConfirmed(Serializable serial1, Serializable serial2);
	}

	// Use this instance of the interface to deliver action events
	private PartialCloseListener mListener;

	private void onPositiveClicked(Serializable serial1, Serializable serial2, DialogInterface dialog, int which) {

		// Passes back the payloads captured in onCreateDialog, unchanged and in the order given to
		// newInstance.
		mListener.onPartialCloseConfirmed(serial1, serial2);
	}

	/**
	 * Static because it uses no fragment state; it only closes the dialog.
	 */
	private static void onNegativeClicked(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Swaps the placeholder "si"/"no" labels for check and cancel icons. It runs from the show
	 * listener, once the buttons exist.
	 */
	private void styleButtons(AlertDialog dialog, DialogInterface dialogInterface) {

		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setText("");
		final Drawable icoChk = AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_check);
		AppUtils.setButtonIcon(positiveButton, icoChk, true);

		final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		negativeButton.setText("");
		final Drawable icoX = AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_cancel);
		AppUtils.setButtonIcon(negativeButton, icoX, true);
	}


	/**
	 * Keeps every input in the argument bundle, so the values survive the framework recreating the
	 * fragment.
	 */
	public static PartialCloseDialog newInstance(double ini, double fin, Serializable serial1, Serializable serial2) {
		PartialCloseDialog f = new PartialCloseDialog();

		Bundle args = new Bundle();
		args.putDouble("ini", ini);
		args.putDouble("fin", fin);
		args.putSerializable("ser1", serial1);
		args.putSerializable("ser2", serial2);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Get the interface of the "target" fragment
		mListener = (PartialCloseListener) getTargetFragment();
		// With no target fragment set, the host activity must implement the listener; otherwise
		// the cast throws ClassCastException.
		if (mListener == null) {
			mListener = (PartialCloseListener) context;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		double cant1 = getArguments().getDouble("ini");
		double cant2 = getArguments().getDouble("fin");
		// The format resource receives both amounts and their difference. For ini 10 and fin 4,
		// the third argument is 6.
		String msj = getString(R.string.DialogFrag_cierr_parc_message, cant1, cant2, cant1 - cant2);
		String tit = getString(R.string.DialogFrag_cierr_parc_title);

		// Use the Builder class for convenient dialog construction
		Serializable serial1 = getArguments().getSerializable("ser1");
		// Both payloads are read once here and captured by the positive-click lambda.
		Serializable serial2 = getArguments().getSerializable("ser2");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(msj)
				.setPositiveButton("si", (dialog, which) -> PartialCloseDialog.this.onPositiveClicked(serial1, serial2, dialog, which))
				.setNegativeButton("no", (dialog, which) -> PartialCloseDialog.onNegativeClicked(dialog, which));
		if (tit != null) {
			builder.setTitle(tit);
		}
		// Create the AlertDialog object and return it
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(dialogInterface -> PartialCloseDialog.this.styleButtons(dialog, dialogInterface));
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference so the detached host is no longer held.
		mListener = null;
	}

}
