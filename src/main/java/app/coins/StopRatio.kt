package app.coins

import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.R

class StopRatio(
    type: Int,
    periods: Int,
    leverage: Double,
    price: Double,
    fee: Double,
    target: Double,
    stop: Double
) {
    var netValue = 0.0
        private set

    var altNetValue = 0.0
        private set

    var ratioOne = 0.0
        private set

    var ratioTwo = 0.0
        private set

    var stopRatio = 0.0
        private set

    init {
        var leverage = leverage
        // Types 8 and 9, or a zero price, leave every result at zero.
        if (price != 0.0 && type != 9 && type != 8) {
            // A zero leverage is treated as 1 so the fee division below never divides by zero.
            if (leverage == 0.0) {
                leverage = 1.0
            }

            // The fee is taken off as units: periods 10, fee 5, leverage 1, price 50 gives a size
            // of 9.9.
            val size = (periods - (fee / (leverage * price))).toDouble()
            val capitalInvertido = periods * price

            try {
                netValue = target * size - capitalInvertido
                netValue *= leverage
                netValue -= fee

                altNetValue = stop * size - capitalInvertido
                altNetValue *= leverage
                altNetValue -= fee

                ratioOne = if (target == 0.0) 0.0 else target / price - 1
                ratioTwo = if (stop == 0.0) 0.0 else stop / price - 1

                if (target != 0.0 && stop != 0.0) {
                    // Both results already include the fee; the ratio is the stop result over the
                    // target result, so a positive value means both have the same sign.
                    stopRatio = altNetValue / netValue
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
            val res = if (altNetValue > 0) R.string.txt_stops_ratio_bien else R.string.txt_stops_ratio_mal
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
