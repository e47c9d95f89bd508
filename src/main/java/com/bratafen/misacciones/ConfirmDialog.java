/*
 * Shows a yes/no confirmation dialog and reports the user's choice to a listener, tagged with a
 * caller-chosen request code and an optional Serializable payload. A factory method packs the
 * title, message, button labels, payload and icon into the fragment arguments. onCreateDialog
 * reads them back, builds an AlertDialog and restyles the buttons once the dialog is shown. The
 * listener is resolved in onAttach from the target fragment, or else from the host context, and is
 * cleared in onDetach. The positive button, the negative button and a cancel each end in one
 * onDialogResult call.
 */
package com.bratafen.misacciones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import app.coins.AppUtils;

public class ConfirmDialog extends DialogFragment {

	/**
	 * Implemented by the target fragment or host activity. result is true only for the positive
	 * button, and serial is the payload stored under "pru", which may be null.
	 */
	interface DialogResultListener {
		void onDialogResult(int requestCode, boolean result, Serializable serial);
	}

	// Use this instance of the interface to deliver action events
	private DialogResultListener mListener;

	private void onPositiveClicked(int requestCode, DialogInterface dialog, int which) {

		// Returns the request code captured in onCreateDialog along with the stored payload, so
		// one listener can tell several confirmation dialogs apart.
		mListener.onDialogResult(requestCode, true, getArguments().getSerializable("pru"));

	}

	private void onNegativeClicked(int requestCode, DialogInterface dialog, int which) {
		// Dismissing is not a cancel, so onCancel does not also fire and the listener hears false
		// only once, from here.
		dialog.dismiss();
		mListener.onDialogResult(requestCode, false, getArguments().getSerializable("pru"));
	}

	/**
	 * Read from the arguments in onCreateDialog and used later by styleButtons. A null label means
	 * show an icon, an empty string means hide the button, and any other text is shown as the
	 * label.
	 */
	private String positiveText;
	private String negativeText;

	/**
	 * Replaces the placeholder "si"/"no" labels set on the builder. Example: bpo null gives an
	 * icon-only check button, bpo "" removes the positive button, and bpo "OK" shows the text OK.
	 * The negative button follows the same rules with bne.
	 */
	private void styleButtons(AlertDialog dialog, DialogInterface dialogInterface) {

		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveText == null) {
			positiveButton.setText("");
			final Drawable icoChk = AppCompatResources.getDrawable(MyApp.context, R.drawable.ic_action_check);
			AppUtils.setButtonIcon(positiveButton, icoChk, true);
		} else {
			if (positiveText.equals("")) {
				positiveButton.setVisibility(View.GONE);
			} else {
				positiveButton.setText(positiveText);
			}
		}

		final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (negativeText == null) {
			negativeButton.setText("");
			final Drawable icoX = AppCompatResources.getDrawable(MyApp.context, R.drawable.ic_action_cancel);
			AppUtils.setButtonIcon(negativeButton, icoX, true);
		} else {
			if (negativeText.equals("")) {
				negativeButton.setVisibility(View.GONE);
			} else {
				negativeButton.setText(negativeText);
			}
		}
	}

	/**
	 * Convenience factories with no icon; img 0 is read in onCreateDialog as "no icon", and
	 * newInstance also passes a null payload.
	 */
	public static ConfirmDialog newInstance(int requestCode, String tit, String msj, String bpo, String bne) {
		return newInstanceWithIcon(requestCode, tit, msj, bpo, bne, null, 0);
	}

	public static ConfirmDialog newInstanceWithData(int requestCode, String tit, String msj, String bpo, String bne, Serializable serial) {
		return newInstanceWithIcon(requestCode, tit, msj, bpo, bne, serial, 0);
	}

	/**
	 * Keeps every input in the argument bundle rather than in fields, so the values survive the
	 * framework recreating the fragment.
	 */
	public static ConfirmDialog newInstanceWithIcon(int requestCode, String tit, String msj, String bpo, String bne, Serializable serial, int img) {
		ConfirmDialog f = new ConfirmDialog();

		Bundle args = new Bundle();
		args.putInt("rc", requestCode);
		args.putCharSequence("tit", tit);
		args.putCharSequence("msj", msj);
		args.putCharSequence("bpo", bpo);
		args.putCharSequence("bne", bne);
		args.putSerializable("pru", serial);
		args.putInt("img", img);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Get the interface of the "target" fragment
		mListener = (DialogResultListener) getTargetFragment();
		// With no target fragment set, the host activity must implement the listener; otherwise
		// the cast throws ClassCastException.
		if (mListener == null) {
			mListener = (DialogResultListener) context;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		// A cancel, such as a back press, reports false with the same request code and payload as
		// the negative button.
		int requestCode = getArguments().getInt("rc");
		mListener.onDialogResult(requestCode, false, getArguments().getSerializable("pru"));
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String msj = (String) getArguments().getCharSequence("msj");
		String tit = (String) getArguments().getCharSequence("tit");
		int img = getArguments().getInt("img");
		// Stored in fields because styleButtons runs later, from the show listener.
		positiveText = (String) getArguments().getCharSequence("bpo");
		negativeText = (String) getArguments().getCharSequence("bne");
		// final so the click lambdas below can capture it.
		final int requestCode = getArguments().getInt("rc");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(msj)
				.setPositiveButton("si", (dialog, which) -> ConfirmDialog.this.onPositiveClicked(requestCode, dialog, which))
				.setNegativeButton("no", (dialog, which) -> ConfirmDialog.this.onNegativeClicked(requestCode, dialog, which));
		// Title and icon are optional: a null title or an img of 0 leaves them unset.
		if (tit != null) {
			builder.setTitle(tit);
		}
		if (img != 0) {
			builder.setIcon(img);
		}
		// Create the AlertDialog object and return it
		final AlertDialog dialog = builder.create();
		// The buttons are styled from the show listener, after the dialog is shown and its buttons
		// exist.
		dialog.setOnShowListener(dialogInterface -> ConfirmDialog.this.styleButtons(dialog, dialogInterface));
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference so the detached host is no longer held.
		mListener = null;
	}

}
