package app.coins

import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.R

class StopRatio(
    type: Int,
    posis: Int,
    cant: Double,
    price: Double,
    fee: Double,
    stopLoss: Double,
    stopGain: Double
) {
    var stopLossResult = 0.0
        private set

    var stopGainResult = 0.0
        private set

    var stopLossChange = 0.0
        private set

    var stopGainChange = 0.0
        private set

    var stopRatio = 0.0
        private set

    init {
        var cant = cant
        // Types 8 and 9, or a zero price, leave every result at zero.
        if (price != 0.0 && type != 9 && type != 8) {
            // A zero cant is treated as 1 so the fee division below never divides by zero.
            if (cant == 0.0) {
                cant = 1.0
            }

            // The fee is taken off per unit: posis 1, fee 5, cant 10, price 50 gives a size
            // of 0.99.
            val size = posis - (fee / (cant * price))
            val capitalInvertido = posis * price

            try {
                stopLossResult = stopLoss * size - capitalInvertido
                stopLossResult *= cant
                stopLossResult -= fee

                stopGainResult = stopGain * size - capitalInvertido
                stopGainResult *= cant
                stopGainResult -= fee

                stopLossChange = if (stopLoss == 0.0) 0.0 else stopLoss / price - 1
                stopGainChange = if (stopGain == 0.0) 0.0 else stopGain / price - 1

                if (stopLoss != 0.0 && stopGain != 0.0) {
                    // Both results already include the fee; the ratio is the stop-gain result over the
                    // stop-loss result, so a positive value means both have the same sign.
                    stopRatio = stopGainResult / stopLossResult
                }
            } catch (ex: Exception) {
                AppUtils.logError(ex)
            }
        }
    }

    fun formatStopRatio(): String {
        val app = MyApp.context

        var color: String? = AppUtils.colorToHex(app, R.color.secondaryColor)
        var extra = ""

        // A positive ratio uses a fixed message chosen by whether the stop result is a gain.
        if (stopRatio > 0) {
            val res = if (stopGainResult > 0) R.string.txt_stops_ratio_bien else R.string.txt_stops_ratio_mal
            return String.format(app.getString(res, color))
        }

        // Below 1 is drawn in red, 2 and above in the theme colour, and above 3 gets "!!" added.
        if (Math.abs(stopRatio) < 1) {
            color = AppUtils.colorToHex(app, R.color.rojo)
        } else if (Math.abs(stopRatio) >= 2) {
            color = AppUtils.colorToHex(app, AppUtils.themeColorRes(app))
            if (Math.abs(stopRatio) > 3) {
                extra = "!!"
            }
        }

        return String.format(
            app.getString(R.string.txt_stops_ratio),
            color,
            AppUtils.decimalFormat().format(Math.abs(stopRatio)),
            extra
        )
    }
}
