package coins;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bratafen.misacciones.R;

import app.coins.PortfolioOperation;
import app.coins.TaskInverDelete;

/**
 * Asks before deleting; on yes, TaskInverDelete runs with the given operation, where null
 * deletes every operation.
 */
public class DeleteAllDialog extends DialogFragment {

	public static DeleteAllDialog newInstance(PortfolioOperation op) {
		DeleteAllDialog f = new DeleteAllDialog();
		Bundle args = new Bundle();
		args.putSerializable("op", op);
		f.setArguments(args);
		return f;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final PortfolioOperation op = (PortfolioOperation) getArguments().getSerializable("op");
		return new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.menu_delete_all)
				.setMessage(R.string.elim_todo_descr)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> new TaskInverDelete().doInBackground(op))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
