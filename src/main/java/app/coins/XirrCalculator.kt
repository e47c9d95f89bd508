/*
 * Computes an annualized internal rate of return from dated cash flows. Deposits are stored
 * positive and withdrawals negative, summed per date, with the earliest date kept at index 0.
 * getRate runs Newton's method on a daily rate from up to two initial guesses, then compounds the
 * result over 365 days. count is a companion field shared by every instance. initialGuess sets it
 * and the NPV and derivative loops read it, so each solve must call initialGuess first.
 */
package app.coins

import kotlin.math.abs
import kotlin.math.sign

class XirrCalculator {
    private var total = 0.0
    private val amounts: MutableList<Double>
    private val dates: MutableList<Long>

    init {
        amounts = ArrayList()
        dates = ArrayList()
    }

    private fun addCashFlow(amount: Double, date: Long, isWithdrawal: Boolean) {
        val sign = if (isWithdrawal) -1 else 1
        val signedAmount = sign * amount
        total += signedAmount
        // Only index 0 is kept earliest. Later dates stay in insertion order, which works because
        // every flow is discounted from dates[0].
        if (dates.size > 0 && date < dates[0]) {
            amounts.add(0, signedAmount)
            dates.add(0, date)
            return
        }
        // Flows on one date merge. A deposit of 100 and a withdrawal of 30 become 70.
        val index = dates.indexOf(date)
        if (index >= 0) {
            amounts[index] = signedAmount + amounts[index]
        } else {
            amounts.add(signedAmount)
            dates.add(date)
        }
    }

    /**
     * Guess 0 uses a day-weighted ratio. Guess 1 uses -sum(later)/first, so [100, -110] gives 0.1.
     * Any other guess returns 0.0 without setting d1.
     */
    private fun initialGuess(i: Int): Double {
        count = amounts.size
        var d = 0.0
        val d1: Double
        when (i) {
            0 -> {
                val longValue = dates[0]
                var d6 = 0.0
                for (i2 in 1 until count) {
                    d6 += amounts[i2] * periodsBetween(longValue, dates[i2])
                    d += amounts[i2]
                }
                d1 = Math.pow(d / Math.abs(amounts[0]), d / d6)
            }
            1 -> {
                for (i3 in 1 until count) {
                    d += amounts[i3]
                }
                d1 = -d / amounts[0]
            }
            else -> return d
        }
        return d1 - 1
    }

    private fun periodsBetween(l: Long, l2: Long): Double {
        // Rounds a millisecond gap up to whole days, so 36 hours counts as 2 periods.
        return Math.ceil((l2 - l) / (1000 * 60 * 60 * 24).toDouble())
    }

    private fun discountFeeFlow(d: Double, l: Long, l2: Long, d2: Double): Double {
        val periods = periodsBetween(l2, l)
        // This is p·d/base^(p+1), the negated derivative of d/base^p. sumDerivative subtracts it.
        return (periods * d) / Math.pow(d2, 1.0 + periods)
    }

    private fun discountFlow(d: Double, l: Long, l2: Long, d2: Double): Double {
        return d / Math.pow(d2, periodsBetween(l2, l))
    }

    // Newton's method on the daily rate, retried with the next initial guess; the result is annualized
    private fun solveRate(guess: Int): Double {
        if (amounts.size == 0 || guess > 2)
            return Double.NaN
        var rate: Double = initialGuess(guess)
        if (rate.isNaN() || rate.isInfinite())
            return solveRate(guess + 1)
        var i = 0
        while (i < 100) {
            val base = rate + 1.0
            val npv = npvAt(amounts, dates, base)
            if (npv.isInfinite())
                break
            val derivative = sumDerivative(amounts, dates, base)
            if (derivative.isInfinite())
                break
            val step = npv / derivative
            if (Math.abs(step) <= 1.0E-6)
                // A daily rate of 0.0001 annualizes to about 0.0372.
                return Math.pow(rate + 1.0, 365.0) - 1.0
            rate -= step
            i++
        }
        // After 100 iterations or an infinite value, the next guess is tried. Past guess 2 the
        // result is NaN.
        return solveRate(guess + 1)
    }

    private fun sumDerivative(amts: List<Double>, dts: List<Long>, d: Double): Double {
        var d2 = 0.0
        for (i2 in 1 until count)
            d2 -= discountFeeFlow(amts[i2], dts[i2], dts[0], d)
        return d2
    }

    private fun npvAt(amts: List<Double>, dts: List<Long>, d: Double): Double {
        var d2 = amts[0]
        for (i2 in 1 until count)
            d2 += discountFlow(amts[i2], dts[i2], dts[0], d)
        return d2
    }

    fun addWithdrawal(amount: Double, date: Long) {
        addCashFlow(amount, date, true)
    }

    fun addDeposit(amount: Double, date: Long) {
        addCashFlow(amount, date, false)
    }

    fun getRate(): Double =
        abs(solveRate(0)) * sign(total)

    companion object {
        private var count = 0
    }
}
