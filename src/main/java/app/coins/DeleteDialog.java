/*
 * Confirmation dialog for deletion, kept as a DialogFragment so the framework can rebuild it from
 * its arguments. newInstance stores the operation under "op". onCreateDialog reads it back, uses
 * it to choose the texts, and passes it to TaskInverDelete when OK is pressed.
 */
package app.coins;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bratafen.misacciones.R;

/**
 * Asks before deleting one operation, or every operation when it is null; on yes, TaskInverDelete
 * removes them.
 */
public class DeleteDialog extends DialogFragment {

	public static DeleteDialog newInstance(PortfolioOperation op) {
		DeleteDialog f = new DeleteDialog();
		Bundle args = new Bundle();
		args.putSerializable("op", op);
		f.setArguments(args);
		return f;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both the title and the message switch on null, and that same null is what
		// TaskInverDelete receives for the delete-all case.
		final PortfolioOperation op = (PortfolioOperation) getArguments().getSerializable("op");
		return new AlertDialog.Builder(requireActivity())
				.setTitle(op == null ? R.string.menu_delete_all : R.string.menu_eliminar)
				.setMessage(op == null ? R.string.elim_todo_descr : R.string.elim_oper_descr)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> new TaskInverDelete().doInBackground(op))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
