package coins;

import app.coins.DeleteDialog;
import app.coins.PortfolioOperation;

/**
 * DeleteDialog under the name ActivityMain uses: with a null operation it deletes every operation.
 */
public class DeleteAllDialog extends DeleteDialog {

	public static DeleteAllDialog newInstance(PortfolioOperation op) {
		DeleteAllDialog f = new DeleteAllDialog();
		// Reuses DeleteDialog's arguments, so the operation sits under the same "op" key and null
		// still means delete all.
		f.setArguments(DeleteDialog.newInstance(op).getArguments());
		return f;
	}
}
