/*
 * Checks the rate XirrCalculator derives from dated cash flows.
 */
package app.coins

import org.junit.Assert.assertEquals
import org.junit.Test

class XirrCalculatorTest {
    private val day = 24L * 60 * 60 * 1000
    private val start = 1_600_000_000_000L

    @Test
    fun rateOfOneYearGain() {
        val xirr = XirrCalculator()
        xirr.addWithdrawal(1000.0, start)
        xirr.addDeposit(1100.0, start + 365 * day)
        // 1000 out and 1100 back exactly 365 days later gives 1100 / 1000 − 1 = 0.10.
        assertEquals(0.10, xirr.getRate(), 1e-4)
    }

    @Test
    fun lossGivesNegativeRate() {
        val xirr = XirrCalculator()
        xirr.addWithdrawal(1000.0, start)
        xirr.addDeposit(400.0, start + 182 * day)
        xirr.addDeposit(500.0, start + 365 * day)
        // Only 900 of the 1000 comes back, so only the sign of the rate is checked.
        assertEquals(-1.0, Math.signum(xirr.getRate()), 0.0)
    }
}
