/*
 * Computes the money figures of a portfolio operation: outlay, net result, fees, return, and start
 * and end values. These can be converted between currencies with per-operation rate factors.
 * computeReturns picks the factors and works out opening and closing amounts and fees for a long
 * or inverted operation, open or closed. It returns them in a six-element array.
 * computeRateFactors reads stored factors from the operation and falls back to AppUtils.usdRates
 * for any that are zero.
 */
package app.coins

import java.util.Locale
import java.util.concurrent.TimeUnit

object ReturnCalculator {

    @JvmStatic
    fun computeReturns(p: PortfolioOperation, appCurrency: Byte): DoubleArray {
        // Sin moneda la operación se trata como ARS
        val isArsOp = p.readCurrency(null)?.uppercase(Locale.ROOT)?.let { it == "ARS" } ?: true

        val rate1: Double
        val rate2: Double
        // appCurrency 1 with a non-ARS operation multiplies by the factors, and appCurrency 2 with
        // an ARS operation divides by them. Any other pairing uses 1. rate1 applies to opening
        // amounts, rate2 to closing amounts and dividends.
        if (appCurrency.toInt() == 1 && !isArsOp) {
            val r = computeRateFactors(p)
            rate1 = r[0]; rate2 = r[1]
        } else if (appCurrency.toInt() == 2 && isArsOp) {
            val r = computeRateFactors(p)
            rate1 = 1 / r[0]; rate2 = 1 / r[1]
        } else {
            rate1 = 1.0; rate2 = 1.0
        }

        val comisInicial: Double
        val montoInicial: Double
        val montoFinal: Double
        val comisFinal: Double
        val comisiones: Double

        if (p.isLong) {
            val cantidad: Double
            val precioFinal: Double
            // Type 9 grows precioIni by simple daily interest, with cant as a yearly percentage.
            // For example, precioIni 1000, cant 36.5 and 100 days gives 1000 * (1 + 3650/36500) =
            // 1100, with a quantity of 1.
            if (p.type == 9) {
                var fechaHoy = p.closeDate
                // A closeDate of 0 counts days up to now. Both dates are in milliseconds, like
                // currentTimeMillis.
                if (fechaHoy == 0L) {
                    fechaHoy = System.currentTimeMillis()
                }
                val dias = TimeUnit.MILLISECONDS.toDays(fechaHoy - p.openDate)
                precioFinal = p.precioIni * (1 + p.cant * dias / 36500)
                cantidad = 1.0
            } else {
                cantidad = p.cant
                precioFinal = p.currentPrice
            }

            montoInicial = p.precioIni * cantidad * rate1
            comisInicial = p.comisIni * rate1

            if (p.isOpen) {
                montoFinal = precioFinal * cantidad * rate2
                // While open, the final fees are scaled by the same ratio as the initial fees to
                // the initial amount; a zero amount is divided by 1 instead.
                comisFinal = montoFinal * comisInicial / (if (montoInicial == 0.0) 1.0 else montoInicial)
            } else {
                montoFinal = p.precioFin * cantidad * rate2
                comisFinal = p.comisFin * rate2
            }
            // Long operations report only the closing fees; inverted ones report only the opening
            // fees.
            comisiones = comisFinal
        } else {
            val cantidad = p.cant
            montoFinal = p.precioFin * cantidad * rate2
            comisFinal = p.comisFin * rate2

            if (p.isOpen) {
                montoInicial = p.currentPrice * cantidad * rate1
                // Same scaling as for inverted open ops, with a zero final value divided by 1.
                comisInicial = montoInicial * comisFinal / (if (montoFinal == 0.0) 1.0 else montoFinal)
            } else {
                montoInicial = p.precioIni * cantidad * rate1
                comisInicial = p.comisIni * rate1
            }
            comisiones = comisInicial
        }

        val valorInicial: Double
        val valorFinal: Double
        if (p.isLong) {
            valorInicial = montoInicial
            valorFinal = montoFinal
        } else {
            // For an inverted operation the start and end values are swapped, so valorInicial is
            // the closing amount.
            valorInicial = montoFinal
            valorFinal = montoInicial
        }

        // Example: montoInicial 1000, comisInicial 10, montoFinal 1200, divid 0 and comisFinal 12
        // give 1188 / 1010 - 1 ≈ 0.176.
        val resultadoNeto = montoFinal + (p.divid * rate2 - comisFinal)
        val desembolso = montoInicial + comisInicial
        val rendimiento = if (desembolso == 0.0) 0.0 else resultadoNeto / desembolso - 1
        // Order: outlay, net result, fees, return, start value, end value.
        return doubleArrayOf(desembolso, resultadoNeto, comisiones, rendimiento, valorInicial, valorFinal)
    }

    private fun computeRateFactors(op: PortfolioOperation): DoubleArray {
        var rate1: Double
        var rate2: Double
        val extra = ArrayList<Double>()
        // When a key comes back, the factors are taken from the first two entries of extra; with
        // no key both are 1.
        val key = op.readCurrency(extra)

        if (key == null) {
            rate1 = 1.0; rate2 = 1.0
        } else {
            rate1 = extra[0]; rate2 = extra[1]
        }

        // Los factores a cero se reemplazan por los valores por defecto
        if (rate1 == 0.0 || rate2 == 0.0) {
            // Defaults depend on isLong. Only a zero factor is replaced; a non-zero stored one is
            // kept.
            val defaults = AppUtils.usdRates(op.isLong)
            if (rate1 == 0.0) {
                rate1 = defaults[0]
            }
            if (rate2 == 0.0) {
                rate2 = defaults[1]
            }
        }
        return doubleArrayOf(rate1, rate2)
    }
}
