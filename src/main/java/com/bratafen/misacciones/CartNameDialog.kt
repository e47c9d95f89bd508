/*
 * Shows a dialog that creates a portfolio entry or renames an existing one, storing the uppercased
 * name as the entry's symbol. onCreateDialog reads the edited id and the list of existing entries
 * from the arguments and builds an AlertDialog. It wires the buttons only once the dialog is
 * shown. The confirm button runs saveCart, which validates the name against that list and then
 * writes through the DAO in a background coroutine.
 */
package com.bratafen.misacciones

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.coins.AppUtils
import app.coins.PortfolioEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Locale

class CartNameDialog: DialogFragment() {

    private val carts: ArrayList<PortfolioEntry> = ArrayList()
    /**
     * 0 means a new entry is being created; any other value is the id of the entry being renamed.
     */
    private var editedCartId: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.apply {
            editedCartId = getInt("argse")
        }
        arguments?.apply {
            @Suppress("UNCHECKED_CAST")
            (getSerializable("argsc") as MutableList<PortfolioEntry>?)?.apply {
                carts.addAll( this )
            }
        }

        return activity?.let {

            val dialogLayout = requireActivity().layoutInflater
                .inflate( R.layout.dialog_add_cartera, null)
            val edtNvo = dialogLayout.findViewById<EditText>(R.id.edt_add_cart)!!
            val context = requireContext()
            val builder = AlertDialog.Builder(it)
            var titId = R.string.add_cart_tit_crear

            if (editedCartId != 0) {
                titId = R.string.add_cart_tit_edit
                // Prefills the current name, or leaves the field empty if the id is not in the
                // passed list.
                edtNvo.setText( carts.firstOrNull { c -> c.id == editedCartId }?.symbol?:"" )
            }

            builder.setTitle( titId)
                .setPositiveButton( "si", null)
                .setNegativeButton( "no") {
                        d,i -> dismissDialog(d,i) }
                .setView( dialogLayout)

            val dialog = builder.create()

            // The buttons exist only after the dialog is shown, so getButton must be called from
            // this listener.
            dialog.setOnShowListener {
                setupButtons( dialog, context, this, edtNvo, it )
            }

            dialog
        }?: throw IllegalStateException("Activity cannot be null")
    }

    private fun setupButtons( dialog: AlertDialog, ctx: Context, c: CartNameDialog,
                              edtNvo: EditText, di: DialogInterface ) {
        val btnSi = dialog.getButton( DialogInterface.BUTTON_POSITIVE)
        btnSi.text = ""
        val icoSi = AppCompatResources.getDrawable( ctx, R.drawable.ic_action_check)
        AppUtils.setButtonIcon(btnSi, icoSi, true)
        btnSi.setOnClickListener {
            // The name is uppercased with a fixed locale before validation, so typed "ahorro" and
            // "AHORRO" are checked as the same name.
            c.saveCart( edtNvo.text.toString().uppercase(Locale.US) )
        }

        val btnNo = dialog.getButton( DialogInterface.BUTTON_NEGATIVE)
        btnNo.text = ""
        val icoNo = ContextCompat.getDrawable(ctx, R.drawable.ic_action_cancel)
        AppUtils.setButtonIcon(btnNo, icoNo, true)
    }

    private fun saveCart( g: String ) {
        // Checks run in order: blank after trimming, longer than 20 characters (untrimmed), taken
        // by another entry, then unchanged on the edited entry. For example, renaming entry 5 from
        // AHORRO to AHORRO hits the fourth case and dismisses without a database write.
        when {
            g.trim().toString().isEmpty() -> {
                Toast.makeText( activity, R.string.add_cart_err_vacio, Toast.LENGTH_LONG).show()
            }
            g.length > 20 -> {
                Toast.makeText( activity, R.string.add_cart_err_largo, Toast.LENGTH_LONG).show()
            }
            carts.any { it.symbol == g && it.id != editedCartId }  -> {
                Toast.makeText( activity, R.string.add_cart_err_existe, Toast.LENGTH_LONG).show()
            }
            carts.any { it.id == editedCartId && it.symbol == g } -> {
                Toast.makeText( activity, R.string.add_cart_guardada, Toast.LENGTH_LONG).show()
                dismiss()
            }
            else -> {
                // The activity is read before launching because dismiss() runs at once, and the
                // fragment may be detached when the coroutine resumes.
                val act = activity
                MyApp.appScope.launch(Dispatchers.IO) {
                    val openCart = PortfolioEntry(editedCartId, g)
                    val idCart = MyDataBase.getInstance().dao().insertGroup(openCart)
                    withContext( Dispatchers.Main) {
                        // Only a new entry selects itself in an EditInvestmentFragment, and only
                        // if that fragment's state is not saved; the id is the one returned by
                        // insertGroup.
                        if (editedCartId == 0) {
                            act?.supportFragmentManager?.findFragmentById(R.id.fragment_container)?.also { fr ->
                                if (fr is EditInvestmentFragment && !fr.isStateSaved) fr.selectPortfolio(idCart)
                            }
                            Toast.makeText( MyApp.context, R.string.add_cart_hecho, Toast.LENGTH_LONG).show()
                        }
                        else {
                            Toast.makeText( MyApp.context, R.string.add_cart_guardada, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Dismisses without waiting for the insert; the result is reported later by the
                // toast on the main thread.
                dismiss()
            }
        }
    }

    private fun dismissDialog( di: DialogInterface, which: Int) : Unit = di.dismiss()

    companion object
}
