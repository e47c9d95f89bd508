/*
 * The position arrives in the "op" argument. The view shows its name and prefills the price with
 * its current price. The button reads price and commission, then moves to the IO dispatcher, where
 * matching operations are loaded, stamped and saved through InverSaveTask. Finally a toast is
 * shown and the back stack is popped on the main thread.
 */
package com.bratafen.misacciones

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.coins.AppUtils
import app.coins.InverSaveTask
import app.coins.PortfolioOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Closes a summarized position: every open operation of its portfolio, type, symbol and side gets
 * today's closing date, the closing price and its share of the commission.
 */
class OperationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val position = requireArguments().getSerializable("op") as PortfolioOperation
        val root = inflater.inflate(R.layout.frgm_operacion, container, false)
        root.findViewById<TextView>(R.id.txt_simbolo)!!.text = position.getDisplayName()
        val price = root.findViewById<EditText>(R.id.edit_precio)!!
        price.setText(AppUtils.numberFormat().format(position.currentPrice))
        val commission = root.findViewById<EditText>(R.id.edit_comision)!!
        root.findViewById<Button>(R.id.btn_cerrar)!!.setOnClickListener {
            // Both inputs are parsed here on the main thread, before launching, so the background
            // work never reads views.
            val closePrice = AppUtils.parseNumber(price.text.toString())
            val closeCommission = AppUtils.parseNumber(commission.text.toString())
            // Runs in MyApp.appScope rather than in a scope tied to this fragment, so the fragment
            // may be gone by the time the work ends; isAdded guards the pop.
            MyApp.appScope.launch(Dispatchers.IO) {
                val open = MyDataBase.getInstance().dao().getAllItems().filter {
                    it.isOpen && it.cartera == position.cartera && it.type == position.type &&
                        it.simbolo == position.simbolo && it.posis == position.posis
                }
                // The total quantity across every matched operation is the denominator used for
                // the commission split below.
                val quantity = open.sumOf { it.cant }
                val now = System.currentTimeMillis()
                open.forEach {
                    it.setCloseDate(now)
                    it.setClosePrice(closePrice)
                    // The commission is split by quantity: closing with 6 over operations of 10
                    // and 20 gives 2 and 4. A zero total quantity gives 0 instead of dividing by
                    // zero.
                    it.setCloseCommission(if (quantity == 0.0) 0.0 else closeCommission * it.cant / quantity)
                }
                val saved = InverSaveTask().saveInvers(open)
                withContext(Dispatchers.Main) {
                    Toast.makeText(MyApp.context, if (saved) R.string.listo else R.string.error_ini, Toast.LENGTH_SHORT).show()
                    if (isAdded) parentFragmentManager.popBackStack()
                }
            }
        }
        return root
    }

    companion object {
        @JvmStatic
        fun newInstance(operation: PortfolioOperation) = OperationFragment().apply {
            arguments = Bundle().apply { putSerializable("op", operation) }
        }
    }
}
