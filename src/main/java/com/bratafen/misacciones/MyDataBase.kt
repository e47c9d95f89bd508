/*
 * Room database at schema version 8 over investments, prices, symbols and portfolio entries, built
 * lazily as a process-wide singleton. getInstance uses MyApp.context, so it must not be called
 * before MyApp.onCreate has run. The migration objects each move the schema one version forward,
 * and Room chains them so a file at any version from 1 reaches 8. carteraSeedCallback fills the
 * carteras table when the database is first created, and migration7To8 calls it directly for
 * upgraded files.
 */
package com.bratafen.misacciones

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.coins.InvestmentDao
import app.coins.PortfolioEntry
import app.coins.PriceRecord
import app.coins.SymbolRecord

@Database(
    entities = arrayOf(Investment::class, PriceRecord::class, SymbolRecord::class, PortfolioEntry::class),
    version = 8, autoMigrations = [], exportSchema = false
)
abstract class MyDataBase : RoomDatabase() {

    abstract fun dao(): InvestmentDao

    companion object {
        @Volatile
        private lateinit var INSTANCE: MyDataBase

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each added column is NOT NULL with DEFAULT 0, so existing rows get a value and
                // SQLite accepts the ALTER.
                database.execSQL("ALTER TABLE inver ADD COLUMN fecha_fin INTEGER DEFAULT 0 NOT NULL")
                database.execSQL("ALTER TABLE inver ADD COLUMN precio_fin REAL DEFAULT 0 NOT NULL")
                database.execSQL("ALTER TABLE inver ADD COLUMN comis_fin REAL DEFAULT 0 NOT NULL")
                database.execSQL("ALTER TABLE inver ADD COLUMN divid REAL DEFAULT 0 NOT NULL")
            }
        }

        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("UPDATE inver SET posis = 1")
            }
        }

        private val migration3To4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // precios is dropped and recreated rather than altered, so every cached row is
                // lost; the new table is keyed on (tipoInv, simb).
                database.execSQL("DROP TABLE precios")
                database.execSQL("CREATE TABLE precios (simb TEXT NOT NULL, tipoInv INTEGER NOT NULL, fechora INTEGER NOT NULL, cotiz REAL NOT NULL, var REAL NOT NULL, otros_datos TEXT NOT NULL, PRIMARY KEY(tipoInv, simb))")
                database.execSQL("ALTER TABLE inver ADD COLUMN otros_datos TEXT")
                database.execSQL("CREATE TABLE simbolos (simbol TEXT NOT NULL, tipoInver INTEGER NOT NULL, PRIMARY KEY(tipoInver, simbol))")
            }
        }

        private val migration4To5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE inver ADD COLUMN moneda TEXT")
            }
        }

        private val migration5To6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Symbol rows are cleared before descrip and imagen are added, so the new columns
                // start on an empty table.
                database.execSQL("DELETE FROM simbolos")
                database.execSQL("ALTER TABLE simbolos ADD COLUMN descrip TEXT")
                database.execSQL("ALTER TABLE simbolos ADD COLUMN imagen TEXT ")
            }
        }

        private val migration6To7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each old tipo code is moved into a thousand block by adding the block base, e.g.
                // 15 becomes 2000 + 15 = 2015, so the old code stays readable as tipo % 100.
                val types = mapOf(10 to 1000, 15 to 2000, 20 to 3000, 30 to 4000, 35 to 5000, 36 to 6000, 90 to 7000, 95 to 8000)
                types.forEach {
                    val oldType = it.key
                    val value = it.value + oldType
                    database.execSQL("UPDATE inver SET tipo = $value WHERE tipo = $oldType")
                }
                // Rows with tipo 40 get 9000 plus the tipoInv of the precios row whose simb equals
                // their simbolo, e.g. tipoInv 20 gives 9020; with no matching row the subquery is
                // NULL, and the next statement deletes the row.
                database.execSQL("UPDATE inver SET tipo = ${9000} + (SELECT tipoInv FROM precios WHERE simb = simbolo) WHERE tipo = 40")
                // This removes rows whose tipo became NULL, codes absent from the map (still below
                // 1000), and rows that landed on exactly 9000.
                database.execSQL("DELETE FROM inver WHERE tipo IS NULL OR tipo < 1000 OR tipo = 9000")
            }
        }

        private val migration7To8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM precios")
                database.execSQL("DELETE FROM simbolos")
                database.execSQL("ALTER TABLE inver ADD COLUMN cartera INTEGER DEFAULT 0 NOT NULL")
                // Each key is spliced into a BETWEEN clause, so a row with tipo 2015 falls in
                // 2000..2100 and gets both cartera and tipo set to 3.
                val types = mapOf(
                    "1000 AND 1100"   to 1,
                    "2000 AND 2100"   to 3,
                    "3000 AND 3100"   to 2,
                    "4000 AND 4100"   to 6,
                    "5000 AND 5100"   to 5,
                    "6000 AND 6100"   to 4,
                    "7000 AND 7100"   to 8,
                    "8000 AND 8100"   to 9)

                types.forEach {
                    val betweenOld = it.key
                    val valueNew = it.value
                    database.execSQL("UPDATE inver SET cartera = $valueNew,tipo = $valueNew WHERE tipo BETWEEN $betweenOld")
                }
                
                // Rows in the 9000 block are outside every range above, so they are still
                // untouched here; their low two digits give the old code, e.g. 9020 % 100 = 20
                // gives tipo 2 with cartera 20. The tipo > 9000 condition skips rows already
                // recoded to small values.
                val typeOldObca = mapOf(
                    10 to 1,
                    15 to 3,
                    30 to 6,
                    35 to 5,
                    36 to 4,
                    20 to 2 )

                typeOldObca.forEach {
                    val oldType = it.key
                    val valueNew = it.value
                    database.execSQL("UPDATE inver SET cartera = ${20},tipo = $valueNew WHERE tipo%100 = $oldType AND tipo > 9000")
                }

                // The onCreate callback runs only for a new database, so it seeds the migrated one here.
                database.execSQL("CREATE TABLE carteras (id_cartera INTEGER NOT NULL PRIMARY KEY, descr_cartera TEXT DEFAULT '' NOT NULL)")
                carteraSeedCallback.onCreate(database)
            }
        }

        /**
         * It inserts ids 1 through 20 into carteras: ids 1–9 and 20 get localized names from
         * string resources read through MyApp.context, and the rest get an empty description.
         * CONFLICT_REPLACE makes a repeated run overwrite the rows rather than fail.
         */
        private val  carteraSeedCallback = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                for (i in 1..20){
                    val desc = when(i) {
                        1 -> MyApp.context.getString(R.string.cart_acc)
                        2 -> MyApp.context.getString(R.string.cart_bono)
                        3 -> MyApp.context.getString(R.string.cart_cedear)
                        4 -> MyApp.context.getString(R.string.cart_crypto)
                        5 -> MyApp.context.getString(R.string.cart_divisa)
                        6 -> MyApp.context.getString(R.string.cart_opc)
                        7 -> MyApp.context.getString(R.string.cart_on)
                        8 -> MyApp.context.getString(R.string.cart_fci)
                        9 -> MyApp.context.getString(R.string.cart_plzf)
                        20 -> MyApp.context.getString(R.string.cart_alerta)
                        else -> ""
                    }
                    ContentValues().apply {
                        put("id_cartera", i)
                        put("descr_cartera", desc)
                    }.also { contentValues ->
                        db.insert("carteras", SQLiteDatabase.CONFLICT_REPLACE, contentValues)
                    }
                }
            }
        }

        /**
         * In this double-checked locking, the volatile field is tested outside the lock to skip
         * synchronization once it is built, and tested again inside so only one thread builds the
         * database.
         */
        @JvmStatic
        fun getInstance(): MyDataBase {
            if (!::INSTANCE.isInitialized) {
                synchronized(MyDataBase::class.java) {
                    if (!::INSTANCE.isInitialized) {
                        INSTANCE = Room.databaseBuilder(
                            MyApp.context,
                            MyDataBase::class.java, "misacc_database"
                        )
                            .addMigrations(migration1To2)
                            .addMigrations(migration2To3)
                            .addMigrations(migration3To4)
                            .addMigrations(migration4To5)
                            .addMigrations(migration5To6)
                            .addMigrations(migration6To7)
                            .addMigrations(migration7To8)
                            .addCallback(carteraSeedCallback)
                            .build()
                    }

                }
            }
            return INSTANCE
        }
    }
}
