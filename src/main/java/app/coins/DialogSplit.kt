/*
 * A confirmation dialog reads a new-for-old share ratio, rescales a passed Investment by it and
 * saves it. newInstance stores the Investment in the arguments under "ser1", and onCreateDialog
 * reads it back and builds the form. The positive button parses the two fields into a ratio,
 * applySplit changes the Investment in place, and guardarIver saves it on MyApp.appScope and
 * reports the outcome by toast.
 */
package app.coins

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment

import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.R
import com.bratafen.misacciones.Investment

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogSplit : DialogFragment() {

    /**
     * Multiplies cant by the ratio and divides precioIni, precioFin, sl and sg by it, so cant
     * times precioIni stays the same: with split 2.0, cant 10 and precioIni 100 become 20 and 50.
     */
    private fun applySplit(investment: Investment, split: Double) {
        investment.cant = investment.cant * split
        investment.precioIni = investment.precioIni / split
        investment.precioFin = investment.precioFin / split
        investment.sl = investment.sl / split
        investment.sg = investment.sg / split
        // The save is launched and not awaited, so this returns before the outcome toast appears.
        guardarIver(listOf(investment))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Stays null when activity is null, so the return at the end throws IllegalStateException.
        var dialog: AlertDialog? = null

        activity?.let {
            // requireArguments throws if the fragment was not built through newInstance, and the
            // cast throws unless the stored Serializable is an Investment.
            val pojo = requireArguments().getSerializable("ser1") as Investment
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.dialog_split, null)
            val edtNvo = view.findViewById<EditText>(R.id.edt_split_nvo)!!
            val edtVjo = view.findViewById<EditText>(R.id.edt_split_vjo)!!
            val builder = AlertDialog.Builder(it)
            builder.setTitle(R.string.DialogFrag_split_title)
                    .setPositiveButton("si") { _, _ ->
                        try {
                            // The ratio is new over old: 2 new for 1 old gives 2.0. Blank or
                            // non-numeric input, or a zero on either side, throws and shows the
                            // toast.
                            val split = edtNvo.text.toString().toDouble() / edtVjo.text.toString().toDouble()
                            // 0/0 gives NaN and x/0 gives infinity, and both fail isFinite, while
                            // 0/x gives zero; require then throws IllegalArgumentException, which
                            // the catch below handles.
                            require(split.isFinite() && split != 0.0)
                            applySplit(pojo, split)
                        } catch (ex: Exception) {
                            val toast = Toast.makeText(MyApp.context, "Formato Incorrecto, no se acentó el split", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                    }
                    .setNegativeButton("no") { dialog, _ -> dialog.dismiss() }
                    .setView(view)

            dialog = builder.create()

            dialog?.apply {
                // getButton returns the buttons only once the dialog is showing, so the icon swap
                // waits for the show event.
                setOnShowListener { di ->
                    val mContext = requireContext()

                    // Replace the button texts with icons
                    var button = getButton(DialogInterface.BUTTON_POSITIVE)

                    button.text = ""
                    var icon: Drawable? = AppCompatResources.getDrawable(mContext, R.drawable.ic_action_check)

                    AppUtils.setButtonIcon(button, icon, true)
                    button = getButton(DialogInterface.BUTTON_NEGATIVE)

                    button.text = ""
                    icon = AppCompatResources.getDrawable(mContext, R.drawable.ic_action_cancel)

                    AppUtils.setButtonIcon(button, icon, true)
                }
            }
        }

        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }

    companion object {
        @JvmStatic
        fun newInstance(inver: Serializable): DialogSplit {
            val frag = DialogSplit()
            val bundle = Bundle()
            bundle.putSerializable("ser1", inver)
            frag.arguments = bundle
            return frag
        }

        @JvmStatic
        fun guardarIver(inver: List<Investment>) {
            val task = InverSaveTask()
            MyApp.appScope.launch(Dispatchers.Main) {
                val success = task.saveInvers(inver)
                val toast = if (success) Toast.makeText(MyApp.context, R.string.inver_saved, Toast.LENGTH_SHORT)
                else Toast.makeText(MyApp.context, R.string.inver_save_error, Toast.LENGTH_SHORT)

                toast.show()
            }
        }
    }
}
