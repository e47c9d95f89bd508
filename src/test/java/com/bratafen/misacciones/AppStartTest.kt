package com.bratafen.misacciones

import app.coins.PortfolioEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = freshDatabase()

    @Test
    fun startReachesMainScreenWithOverview() {
        val screen = LaunchApp.start().get()
        assertTrue(screen is ActivityMain)
        val shown = (screen as ActivityMain).supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(shown is InvestmentFragment)
        assertEquals(0, (shown as InvestmentFragment).type)
        // the banner that loaded no ad leaves the screen to the overview
        assertTrue(screen.findViewById<android.view.View>(R.id.fragment_container)!!.height > 0)
    }

    @Test
    fun freshDatabaseIsSeededAndOverviewReturnsSavedOperation() {
        val dao = MyDataBase.getInstance().dao()
        val named = io { dao.getGroupsSnapshot() }
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 20), named.map { it.id }.sorted())
        assertTrue(named.all { it.symbol.isNotEmpty() })

        val operation = Investment.TYPES.create(1).apply {
            type = 1; cartera = 1; simbolo = "GGAL"; cant = 10.0
            setSecondaryAmountByMode(1_700_000_000_000L); setAskRateByMode(100.0)
        }
        io { dao.insertItems(operation) }

        val overview = MovementRepository().apply { setSelection(0) }.observeCartInvestments(0, 0, 0)
        val state = overview.await { !it.investments.isNullOrEmpty() }
        assertEquals(listOf(1), state.carts!!.map(PortfolioEntry::id))
        val saved = state.investments!!.single()
        assertEquals("GGAL", saved.simbolo)
        assertEquals(10.0, saved.cant, 0.0)
        assertEquals(100.0, saved.precioIni, 0.0)
        assertTrue(saved.isAmountEmpty)
    }
}
