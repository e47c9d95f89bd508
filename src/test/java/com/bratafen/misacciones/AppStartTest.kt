/*
 * Robolectric tests of the launch path and the database. Each starts from freshDatabase, drives
 * LaunchApp.start to ActivityMain, and checks what the DAO and the views show, including an
 * upgrade from a database written at version 7.
 */
package com.bratafen.misacciones

import android.database.sqlite.SQLiteDatabase
import android.widget.TextView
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
        // The overview is the InvestmentFragment whose type is 0.
        assertEquals(0, (shown as InvestmentFragment).type)
        // the banner that loaded no ad leaves the screen to the overview
        assertTrue(screen.findViewById<android.view.View>(R.id.fragment_container)!!.height > 0)
    }

    @Test
    fun freshDatabaseIsSeededAndOverviewReturnsSavedOperation() {
        val dao = MyDataBase.getInstance().dao()
        val named = io { dao.getGroupsSnapshot() }
        // A fresh database is seeded with groups 1 to 9 and 20, each with a non-empty name; 20 is
        // the id that PortfolioEntry.isSpecialId matches.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 20), named.map { it.id }.sorted())
        assertTrue(named.all { it.symbol.isNotEmpty() })

        val operation = Investment.TYPES.create(1).apply {
            type = 1; cartera = 1; simbolo = "GGAL"; cant = 10.0
            setOpenDate(1_700_000_000_000L); setOpenPrice(100.0)
        }
        io { dao.insertItems(operation) }

        // The flow is observed until investments arrive. Only portfolio 1 holds an operation, so
        // it is the only cart listed.
        val overview = MovementRepository().apply { setSelection(0) }.observeCartInvestments(0, 0, 0)
        val state = overview.await { !it.investments.isNullOrEmpty() }
        assertEquals(listOf(1), state.carts!!.map(PortfolioEntry::id))
        val saved = state.investments!!.single()
        assertEquals("GGAL", saved.simbolo)
        assertEquals(10.0, saved.cant, 0.0)
        assertEquals(100.0, saved.precioIni, 0.0)
        assertTrue(saved.isOpen)
    }

    @Test
    fun version7DatabaseUpgradesWithItsPortfoliosAndAlert() {
        val file = app.getDatabasePath("misacc_database").apply { parentFile!!.mkdirs() }
        // Recreates the version 7 schema by hand, with its indexes, price table and symbol table,
        // plus three operations, so that opening the app must upgrade the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE inver (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tipo INTEGER NOT NULL, simbolo TEXT, " +
                "fecha_ini INTEGER NOT NULL, cant REAL NOT NULL, precio_Ini REAL NOT NULL, comis_Ini REAL NOT NULL, sl REAL NOT NULL, " +
                "sla INTEGER NOT NULL, sg REAL NOT NULL, sga INTEGER NOT NULL, posis INTEGER NOT NULL, fecha_fin INTEGER NOT NULL, " +
                "precio_fin REAL NOT NULL, comis_fin REAL NOT NULL, divid REAL NOT NULL, otros_datos TEXT, moneda TEXT)")
            db.execSQL("CREATE INDEX index_inver_fecha_ini ON inver (fecha_ini)")
            db.execSQL("CREATE INDEX index_inver_tipo ON inver (tipo)")
            db.execSQL("CREATE TABLE precios (simb TEXT NOT NULL, tipoInv INTEGER NOT NULL, fechora INTEGER NOT NULL, cotiz REAL NOT NULL, " +
                "var REAL NOT NULL, otros_datos TEXT NOT NULL, PRIMARY KEY(tipoInv, simb))")
            db.execSQL("CREATE TABLE simbolos (simbol TEXT NOT NULL, tipoInver INTEGER NOT NULL, descrip TEXT, imagen TEXT, PRIMARY KEY(tipoInver, simbol))")
            for ((tipo, simbolo, cant) in listOf(Triple(1010, "GGAL", 10.0), Triple(2015, "KO", 2.0), Triple(9010, "YPFD", 0.0)))
                db.execSQL("INSERT INTO inver (tipo, simbolo, fecha_ini, cant, precio_Ini, comis_Ini, sl, sla, sg, sga, posis, fecha_fin, " +
                    "precio_fin, comis_fin, divid) VALUES (?, ?, 1700000000000, ?, 100, 0, 20000, 0, 30000, 0, 1, 0, 0, 0, 0)",
                    arrayOf<Any>(tipo, simbolo, cant))
            // Setting the user version to 7 is what marks the file as an old database.
            db.version = 7
        }

        val main = LaunchApp.start().get() as ActivityMain
        val cards = main.listRows()
        // After the upgrade, the three rows appear as two portfolio cards and one alerts card.
        assertEquals(listOf("Cartera: Acciones", "Cartera: Cedears", "Alertas"),
            cards.map { it.itemView.findViewById<TextView>(R.id.txt_tipo)!!.text.toString() })
        cards[2].itemView.performClick()
        // Opening the alerts card lists a single row, the zero-quantity operation. The clock is
        // advanced so that delayed work can run.
        waitFor("YPFD alert", advanceClock = true) {
            main.listRows().singleOrNull()?.itemView?.findViewById<TextView>(R.id.lb_simbolo)?.text?.toString() == "YPFD"
        }
    }
}
