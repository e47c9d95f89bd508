/*
 * Tests the stock split and the deletions, starting from the popup menu of one operation row and
 * from ActivityMain's delete-all action. Rows are inserted straight through the DAO, then
 * openOperations opens ActivityMain and taps down to the operation holders, storing the activity
 * in main for later checks. Dialogs are found by the "dialog" fragment tag and answered through
 * Robolectric's latest dialog. waitFor polls the database, because saving happens after the click
 * returns.
 */
package com.bratafen.misacciones

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.coins.DeleteDialog
import app.coins.DialogSplit
import app.coins.PriceRecord
import coins.DeleteAllDialog
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Stock split and deletions, from an operation's popup menu (CarteraAdapter) and ActivityMain's menu. */
@RunWith(RobolectricTestRunner::class)
class SplitAndDeleteTest {
    /**
     * Set by openOperations, or directly in the delete-all test. Tests that never open the screen
     * leave it unset.
     */
    private lateinit var main: ActivityMain

    @Before
    fun setUp() = freshDatabase()

    /**
     * Sorted by id so that destructuring gives the rows in insertion order.
     */
    private fun rows() = io { dao.getAllItems() }.sortedBy { it.id }

    private fun insert(symbol: String, qty: Double, price: Double, sl: Double = 0.0, sg: Double = 0.0) = io {
        dao.insertItems(Investment.TYPES.create(1).apply {
            type = 1; cartera = 1; simbolo = symbol; cant = qty; this.sl = sl; this.sg = sg
            setOpenDate(1_705_000_000_000L); setOpenPrice(price)
        })
    }

    /** Overview -> portfolio 1 -> the first symbol's operations, as the user taps them. */
    private fun openOperations(): List<CarteraAdapter.InverHolder> {
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        settle()
        // The first tap opens portfolio 1 from the overview, and the second opens the first
        // symbol's operations.
        main.listRows().first().itemView.performClick()
        settle()
        main.listRows().first().itemView.performClick()
        settle()
        return main.listRows().map { it as CarteraAdapter.InverHolder }
    }

    private fun splitDialog(newCount: String, oldCount: String) {
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is DialogSplit)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edt_split_nvo)!!.setText(newCount)
        dialog.findViewById<EditText>(R.id.edt_split_vjo)!!.setText(oldCount)
        // Cleared so that the toast checked afterwards comes from this click and not an earlier
        // one.
        ShadowToast.reset()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(40)
    }

    @Test
    fun splitMultipliesQuantityAndDividesPricesAndStops() {
        insert("GGAL", 10.0, 100.0, sl = 80.0, sg = 150.0)
        val id = rows().single().id
        val row = openOperations().single()
        row.onMenuItemClick(RoboMenuItem(R.id.pmnuSplit))
        settle(40)
        // A non-number count is refused with a toast, and the quantity stays 10.
        splitDialog("x", "1")
        assertEquals("Formato Incorrecto, no se acentó el split", ShadowToast.getTextOfLatestToast())
        assertEquals(10.0, rows().single().cant, 0.0)
        row.onMenuItemClick(RoboMenuItem(R.id.pmnuSplit))
        settle(40)
        // A zero old count is refused the same way, so there is no division by 0.
        splitDialog("2", "0")
        assertEquals("Formato Incorrecto, no se acentó el split", ShadowToast.getTextOfLatestToast())
        settle()
        assertEquals(10.0, rows().single().cant, 0.0)

        row.onMenuItemClick(RoboMenuItem(R.id.pmnuSplit))
        settle(40)
        // Split 2 for 1: quantity 10 becomes 20, and the open price 100, stop loss 80 and stop
        // gain 150 are divided by 2 into 50, 40 and 75. The row keeps its id.
        splitDialog("2", "1")
        waitFor("split saved") { rows().single().cant == 20.0 }
        rows().single().let {
            assertEquals(id, it.id); assertEquals(50.0, it.precioIni, 0.0)
            assertEquals(40.0, it.sl, 0.0); assertEquals(75.0, it.sg, 0.0)
        }
        waitFor("saved toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.inver_saved) }
    }

    @Test
    fun deleteOneOperationFromItsMenu() {
        insert("GGAL", 10.0, 100.0)
        insert("GGAL", 5.0, 120.0)
        val (first, second) = rows()
        // Rows are matched through the Investment kept as the tag of their edit_inv view, since
        // display order may differ from id order.
        openOperations().first { (it.itemView.findViewById<View>(R.id.edit_inv)!!.tag as Investment).id == first.id }
            .onMenuItemClick(RoboMenuItem(R.id.pmnuDelete))
        settle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is DeleteDialog)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { rows().size == 1 }
        // Only the chosen operation goes, and the other GGAL operation stays.
        assertEquals(second.id, rows().single().id)
    }

    @Test
    fun deleteAllDropsRowsPricesAndTopics() {
        insert("GGAL", 10.0, 100.0)
        insert("YPFD", 3.0, 27000.0)
        io { dao.savePrices(listOf(PriceRecord("GGAL", 4850.5, 2.35, 1714680000L, 1))) }
        prefs.edit().putBoolean("pstp", true).commit()
        // Subscribed beforehand so that their removal by delete-all can be checked.
        FirebaseMessaging.getInstance().subscribeToTopic("paneles")
        FirebaseMessaging.getInstance().subscribeToTopic("tpc_cryptos")
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        settle()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_all))
        settle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is DeleteAllDialog)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("all deleted") { rows().isEmpty() }
        // Prices saved for held symbols are deleted along with the rows.
        waitFor("prices deleted") { io { dao.countPrices("GGAL", 1) } == 0 }
        // Delete-all also clears pstp and unsubscribes paneles and tpc_cryptos.
        waitFor("paneles dropped") { !prefs.getBoolean("pstp", true) }
        val topics = topics()
        assertFalse(topics.contains("paneles")); assertFalse(topics.contains("tpc_cryptos"))
    }
}
