package app.coins

import android.text.format.DateFormat
import com.bratafen.misacciones.Investment
import java.util.Calendar
import java.util.GregorianCalendar

class PortfolioOperation : Investment() {

    /* ––– PROPIEDADES ADICIONALES ––– */

    var currentPrice = 0.0

    var description: String? = null

    var variation: Double = 0.0

    var imageUrl: String? = null

    /** Fecha/hora de la operación expresada como **segundos** epoch */
    var timestamp: Long = 0L

    /** Summary rows only: invested and current value, IRR and stop state text of the position. */
    var invested = 0.0

    var currentValue = 0.0

    var irr = 0.0

    var stopState: String? = null

    /** Descripción que debe mostrarse por UI.
     *  — Tipo 4 ➜ el nombre si hay descripción, si no nada
     *  — Tipo 5 ➜ nada
     *  — Resto  ➜ la descripción                          */
    fun getDisplayDescription(): String? {
        return when (type) {
            // For type 4 a non-empty description swaps places with the name, matching
            // getDisplayName.
            4 -> if (!description.isNullOrEmpty())
                simbolo else null
            5 -> null
            else -> description
        }
    }

    /** Tipo 4 con descripción ➜ la descripción; en otro caso el nombre */
    fun getDisplayName(): String? {
        if (type == 4 && !description.isNullOrEmpty()) {
            return description
        }
        return simbolo
    }

    val formattedDate: String
        get() {
            // A zero timestamp means no date, so an empty string is shown rather than the epoch
            // start.
            if (timestamp == 0L) return ""

            val today = GregorianCalendar.getInstance()
            val opDate = GregorianCalendar.getInstance().apply {
                // The timestamp holds seconds; it is multiplied by 1000 because Calendar takes
                // milliseconds.
                timeInMillis = timestamp * 1000
            }

            // Only an operation of today, same day and year, shows just the time.
            val format = if (opDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                opDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                "HH:mm"
            } else {
                "dd/MM/yyyy"
            }

            return DateFormat.format(format, opDate.time).toString()
        }
}
