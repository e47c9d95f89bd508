/*
 * Maps rows of the inver, precios, simbolos and carteras tables to and from Investment,
 * PriceRecord, SymbolRecord, PortfolioEntry, PortfolioOperation and InvestmentEntry objects for
 * the InvestmentDao interface. Writes go through insert-or-replace adapters or shared delete
 * statements built once in the constructor, and each write runs inside its own transaction. Plain
 * reads run on the calling thread. The observe methods and filterInvestments return LiveData that
 * re-runs its query whenever one of its listed tables changes. Many reads join inver to simbolos
 * and precios on symbol and type and share one open-row test: posis 1 with fecha_fin 0, or posis
 * -1 with fecha_ini 0.
 */
package app.coins;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bratafen.misacciones.Investment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds one RoomDatabase plus reusable insert adapters and delete statements, all tied to the
 * database passed in. An instance therefore only works against that database. Every cursor it
 * opens is closed in a finally block, and every one-shot query is released there too, so both are
 * returned even when mapping a row throws.
 */
public final class PortfolioDao implements InvestmentDao {
    /**
     * Every method runs its SQL through this database, which also supplies the invalidation
     * tracker behind the LiveData queries.
     */
    private final RoomDatabase database;
    /**
     * Writes PriceRecord rows with INSERT OR REPLACE. A new row that collides with an existing one
     * on a unique or primary key of precios deletes that row and takes its place.
     */
    private final EntityInsertionAdapter<PriceRecord> precioInserter;
    /**
     * Writes Investment rows for insertItems and insertList. Both entry points share this one
     * adapter, so they bind the same 19 columns in the same order.
     */
    private final EntityInsertionAdapter<Investment> inversionInserter;
    /**
     * Writes SymbolRecord rows for updateSymbols, also with INSERT OR REPLACE.
     */
    private final EntityInsertionAdapter<SymbolRecord> simboloInserter;
    /**
     * Writes PortfolioEntry rows for insertGroup and reports the row id of each insert.
     */
    private final EntityInsertionAdapter<PortfolioEntry> carteraInserter;
    /**
     * These shared DELETE statements are compiled once and reused. Each caller acquires one, binds
     * its arguments, runs it inside a transaction and releases it in a finally block.
     */
    private final SharedSQLiteStatement deleteAllPrecios;
    private final SharedSQLiteStatement deletePrecioByKey;
    private final SharedSQLiteStatement deleteOrphanPrecios;
    private final SharedSQLiteStatement deleteAllInver;
    private final SharedSQLiteStatement deleteInverById;
    private final SharedSQLiteStatement deleteInverByCartera;
    private final SharedSQLiteStatement deleteSimbolosByTipo;
    private final SharedSQLiteStatement deleteCarteraById;

    /**
     * Only builds the adapters and statements and does not touch the database. Each object
     * compiles its SQL the first time it is acquired.
     */
    public PortfolioDao(final RoomDatabase __db) {
        this.database = __db;
        this.precioInserter = new EntityInsertionAdapter<PriceRecord>(__db) {
            @Override
            public String createQuery() {
                // The six placeholders map in order to bind indexes 1 to 6 below. Adding a column
                // to this list means adding a bind at the matching index.
                return "INSERT OR REPLACE INTO `precios` (`simb`,`cotiz`,`var`,`fechora`,`tipoInv`,`otros_datos`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final PriceRecord value) {
                // bindString does not accept null, so each nullable text field is bound with
                // bindNull instead. The same branch appears for every nullable string in these
                // adapters.
                if (value.getSymbol() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSymbol());
                }

                // Numeric fields are always bound as values, so after this insert cotiz, var,
                // fechora and tipoInv hold numbers rather than NULL.
                stmt.bindDouble(2, value.getPrice());
                stmt.bindDouble(3, value.getChange());
                stmt.bindLong(4, value.getTimestamp());
                stmt.bindLong(5, value.getType());
                if (value.getExtra() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getExtra());
                }
            }
        };
        this.inversionInserter = new EntityInsertionAdapter<Investment>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a new Investment with id 0 does not
                // aim at row 0. When id is the table's integer primary key, SQLite then picks a
                // fresh key. A non-zero id replaces the stored row with that id if id is the key.
                return "INSERT OR REPLACE INTO `inver` (`id`,`tipo`,`cartera`,`simbolo`,`fecha_ini`,`cant`,`precio_Ini`,`comis_Ini`,`sl`,`sla`,`sg`,`sga`,`posis`,`fecha_fin`,`precio_fin`,`comis_fin`,`divid`,`otros_datos`,`moneda`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final Investment value) {
                // These 19 bind indexes must stay aligned with the column list in createQuery.
                // Inserting a column there means renumbering every later index here.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getType());
                stmt.bindLong(3, value.getCartera());
                if (value.getSimbolo() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSimbolo());
                }

                stmt.bindLong(5, value.getFechaIni());
                stmt.bindDouble(6, value.getCant());
                stmt.bindDouble(7, value.getPrecioIni());
                stmt.bindDouble(8, value.getComisIni());
                stmt.bindDouble(9, value.getSl());
                // sla and sga are stored as 1 or 0. The readers turn any non-zero stored value
                // back into true.
                stmt.bindLong(10, value.getSla() ? 1 : 0);
                stmt.bindDouble(11, value.getSg());
                stmt.bindLong(12, value.getSga() ? 1 : 0);
                stmt.bindLong(13, value.getPosis());
                stmt.bindLong(14, value.getFechaFin());
                stmt.bindDouble(15, value.getPrecioFin());
                stmt.bindDouble(16, value.getComisFin());
                stmt.bindDouble(17, value.getDivid());
                if (value.getOtrosDatos() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getOtrosDatos());
                }

                if (value.getMoneda() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getMoneda());
                }
            }
        };
        this.simboloInserter = new EntityInsertionAdapter<SymbolRecord>(__db) {
            @Override
            public String createQuery() {
                // Four columns, bound in order simbol, tipoInver, descrip, imagen. The readers
                // pass them back to the SymbolRecord constructor in the same order.
                return "INSERT OR REPLACE INTO `simbolos` (`simbol`,`tipoInver`,`descrip`,`imagen`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final SymbolRecord value) {
                if (value.getSymbol() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSymbol());
                }

                stmt.bindLong(2, value.getType());
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }

                if (value.getImage() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getImage());
                }
            }
        };
        this.carteraInserter = new EntityInsertionAdapter<PortfolioEntry>(__db) {
            @Override
            public String createQuery() {
                // The same nullif(?, 0) rule as inver applies: a PortfolioEntry with id 0 is
                // inserted with a NULL id_cartera, so the table can hand out a new id, which
                // insertGroup returns.
                return "INSERT OR REPLACE INTO `carteras` (`id_cartera`,`descr_cartera`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final PortfolioEntry value) {
                // PortfolioEntry.getSymbol supplies descr_cartera here, and every carteras reader
                // passes descr_cartera back as the second constructor argument.
                stmt.bindLong(1, value.getId());
                if (value.getSymbol() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSymbol());
                }
            }
        };
        this.deleteAllPrecios = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM precios";
            }
        };
        this.deletePrecioByKey = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM precios WHERE simb = ? AND tipoInv = ?";
            }
        };
        this.deleteOrphanPrecios = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Each price row is keyed by the text tipoInv || simb; for example, tipoInv 4 and
                // simb 'ABC' give '4ABC'. The subquery left-joins precios to inver on symbol and
                // type and applies the open-row test. For a price with no matching inver row, the
                // inver columns are NULL, so that test fails and its key is missing from the list.
                // A price whose simb is NULL yields a NULL key, NOT IN then is not true, and that
                // row is kept.
                return "DELETE FROM precios WHERE tipoInv || simb NOT IN (SELECT tipoInv || simb FROM precios LEFT JOIN inver ON (simbolo = simb AND tipo = tipoInv) WHERE (fecha_fin = 0 AND posis = 1 OR fecha_ini = 0 AND posis = -1) GROUP BY simbolo , tipoInv)";
            }
        };
        this.deleteAllInver = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM inver";
            }
        };
        this.deleteInverById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM inver WHERE id = ?";
            }
        };
        this.deleteInverByCartera = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM inver WHERE cartera = ?";
            }
        };
        this.deleteSimbolosByTipo = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM simbolos WHERE tipoInver = ?";
            }
        };
        this.deleteCarteraById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The id_cartera > 20 guard means ids of 20 or less are never removed by this
                // statement. For example, deleteGroupById(7) deletes nothing and still commits,
                // while deleteGroupById(21) deletes group 21 if it exists.
                return "DELETE FROM carteras WHERE id_cartera = ? AND id_cartera > 20";
            }
        };
    }

    /**
     * Inserts or replaces every given Investment in one transaction. Either all rows are written,
     * or, if any bind or insert throws, none are. An empty array commits an empty transaction.
     */
    @Override
    public void insertItems(final Investment... investments) {
        // This is Room's guard against running a blocking call inside a suspending transaction; it
        // throws instead of letting the thread block. Every blocking method in this class starts
        // with the same check.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.inversionInserter.insert(investments);
            // Marks the work for commit. Without this call, endTransaction would roll the inserts
            // back.
            this.database.setTransactionSuccessful();
        } finally {
            // Runs even when insert throws, so the transaction is always closed; it commits only
            // if setTransactionSuccessful was reached.
            this.database.endTransaction();
        }
    }

    // Removes prices of symbols that no longer have an open position.
    @Override
    public void deleteOrphanPrices() {
        // Both the acquire and the release sit outside the try that does the work. The release
        // comes only after endTransaction, so the compiled statement is not handed out again while
        // its transaction is still open.
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteOrphanPrecios.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Returns the statement to the shared slot so the next deleteOrphanPrices call can
            // reuse it instead of compiling the SQL again.
            this.deleteOrphanPrecios.release(_stmt);
        }
    }

    /**
     * Deletes one inver row by id. An id with no row deletes nothing and the transaction still
     * commits. Prices of that symbol stay until deleteOrphanPrices runs.
     */
    @Override
    public void deleteInvestment(final int _id) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteInverById.acquire();
        // The id fills the single placeholder of the DELETE. Binding happens before
        // beginTransaction, and the bound value stays on the shared statement until release.
        _stmt.bindLong(1, _id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteInverById.release(_stmt);
        }
    }

    /**
     * Removes only the carteras row, and only when its id is above 20. inver rows that point at
     * this group are left alone; deleteInvestmentsOfGroup removes those separately.
     */
    @Override
    public void deleteGroupById(final int _id) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteCarteraById.acquire();
        _stmt.bindLong(1, _id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteCarteraById.release(_stmt);
        }
    }

    /**
     * Counts open inver rows of tipo 4 with sl or sg above zero. AND binds tighter than OR, so the
     * final clause reads as (fecha_fin = 0 AND posis = 1) OR (fecha_ini = 0 AND posis = -1). A
     * tipo 4 row with posis 1, fecha_fin 0 and sl 5 counts; the same row with a non-zero fecha_fin
     * does not.
     */
    @Override
    public int countCryptoWithStops() {
        final String _sql = "SELECT COUNT(id) FROM inver WHERE tipo = 4 AND (sl > 0 OR sg > 0) AND (fecha_fin = 0 AND posis = 1 OR fecha_ini = 0 AND posis = -1)";
        // The query has no placeholders, so acquire gets an argument count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        // DBUtil.query runs the SQL on this thread. false asks for no copy of the cursor, and null
        // means there is no cancellation signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // A COUNT without GROUP BY always yields exactly one row, so the 0 branch only covers
            // a cursor that comes back empty.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Loads every inver row into a fresh Investment, ordered from the smallest fecha_ini upward.
     * There is no filter, so closed and open rows both come back and the list grows with the
     * table.
     */
    @Override
    public List<Investment> getAllItems() {
        final String _sql = "SELECT * FROM inver ORDER BY fecha_ini ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws if a name no longer exists in the result, so these strings must follow any
            // rename in the schema.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
            final int _cursorIndexOfCartera = CursorUtil.getColumnIndexOrThrow(_cursor, "cartera");
            final int _cursorIndexOfSimbolo = CursorUtil.getColumnIndexOrThrow(_cursor, "simbolo");
            final int _cursorIndexOfFechaIni = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_ini");
            final int _cursorIndexOfCant = CursorUtil.getColumnIndexOrThrow(_cursor, "cant");
            final int _cursorIndexOfPrecioIni = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_Ini");
            final int _cursorIndexOfComisIni = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_Ini");
            final int _cursorIndexOfSl = CursorUtil.getColumnIndexOrThrow(_cursor, "sl");
            final int _cursorIndexOfSla = CursorUtil.getColumnIndexOrThrow(_cursor, "sla");
            final int _cursorIndexOfSg = CursorUtil.getColumnIndexOrThrow(_cursor, "sg");
            final int _cursorIndexOfSga = CursorUtil.getColumnIndexOrThrow(_cursor, "sga");
            final int _cursorIndexOfPosis = CursorUtil.getColumnIndexOrThrow(_cursor, "posis");
            final int _cursorIndexOfFechaFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_fin");
            final int _cursorIndexOfPrecioFin = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_fin");
            final int _cursorIndexOfComisFin = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_fin");
            final int _cursorIndexOfDivid = CursorUtil.getColumnIndexOrThrow(_cursor, "divid");
            final int _cursorIndexOfOtrosDatos = CursorUtil.getColumnIndexOrThrow(_cursor, "otros_datos");
            final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
            // getCount only sizes the ArrayList. An empty table returns an empty list, never null.
            final List<Investment> _result = new ArrayList<Investment>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Investment _item;
                _item = new Investment();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final int _tmpCartera;
                _tmpCartera = _cursor.getInt(_cursorIndexOfCartera);
                _item.setCartera(_tmpCartera);
                final String _tmpSimbolo;
                // Text columns keep NULL as null through this check. Numeric columns are read
                // directly, so a NULL numeric cell arrives as 0 or 0.0.
                if (_cursor.isNull(_cursorIndexOfSimbolo)) {
                    _tmpSimbolo = null;
                } else {
                    _tmpSimbolo = _cursor.getString(_cursorIndexOfSimbolo);
                }
                _item.setSimbolo(_tmpSimbolo);
                final long _tmpFechaIni;
                _tmpFechaIni = _cursor.getLong(_cursorIndexOfFechaIni);
                _item.setFechaIni(_tmpFechaIni);
                final double _tmpCant;
                _tmpCant = _cursor.getDouble(_cursorIndexOfCant);
                _item.setCant(_tmpCant);
                final double _tmpPrecioIni;
                _tmpPrecioIni = _cursor.getDouble(_cursorIndexOfPrecioIni);
                _item.setPrecioIni(_tmpPrecioIni);
                final double _tmpComisIni;
                _tmpComisIni = _cursor.getDouble(_cursorIndexOfComisIni);
                _item.setComisIni(_tmpComisIni);
                final double _tmpSl;
                _tmpSl = _cursor.getDouble(_cursorIndexOfSl);
                _item.setSl(_tmpSl);
                final boolean _tmpSla;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSla);
                // Any non-zero stored value becomes true, matching the 1 or 0 that
                // inversionInserter writes.
                _tmpSla = _tmp != 0;
                _item.setSla(_tmpSla);
                final double _tmpSg;
                _tmpSg = _cursor.getDouble(_cursorIndexOfSg);
                _item.setSg(_tmpSg);
                final boolean _tmpSga;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSga);
                _tmpSga = _tmp_1 != 0;
                _item.setSga(_tmpSga);
                final int _tmpPosis;
                _tmpPosis = _cursor.getInt(_cursorIndexOfPosis);
                _item.setPosis(_tmpPosis);
                final long _tmpFechaFin;
                _tmpFechaFin = _cursor.getLong(_cursorIndexOfFechaFin);
                _item.setFechaFin(_tmpFechaFin);
                final double _tmpPrecioFin;
                _tmpPrecioFin = _cursor.getDouble(_cursorIndexOfPrecioFin);
                _item.setPrecioFin(_tmpPrecioFin);
                final double _tmpComisFin;
                _tmpComisFin = _cursor.getDouble(_cursorIndexOfComisFin);
                _item.setComisFin(_tmpComisFin);
                final double _tmpDivid;
                _tmpDivid = _cursor.getDouble(_cursorIndexOfDivid);
                _item.setDivid(_tmpDivid);
                final String _tmpOtrosDatos;
                if (_cursor.isNull(_cursorIndexOfOtrosDatos)) {
                    _tmpOtrosDatos = null;
                } else {
                    _tmpOtrosDatos = _cursor.getString(_cursorIndexOfOtrosDatos);
                }
                _item.setOtrosDatos(_tmpOtrosDatos);
                final String _tmpMoneda;
                if (_cursor.isNull(_cursorIndexOfMoneda)) {
                    _tmpMoneda = null;
                } else {
                    _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
                }
                _item.setMoneda(_tmpMoneda);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Emits the tipo of each open inver row whose symbol and type match a simbolos row but no
     * precios row, leaving out tipo 9. There is no DISTINCT or GROUP BY, so three such rows of
     * tipo 2 give [2, 2, 2]. The list is empty once every listed symbol has a price.
     */
    @Override
    public LiveData<List<Integer>> observeTypesWithoutPrice() {
        // simbol IS NOT NULL keeps only rows that found a simbolos match, and simb IS NULL keeps
        // only rows that found no precios match. Together the two LEFT JOINs act as an exists test
        // and a not-exists test on the same symbol and type pair.
        final String _sql = "SELECT tipo FROM inver LEFT JOIN simbolos ON (simbolo = simbol AND tipo = tipoInver) LEFT JOIN precios ON (simbolo = simb AND tipo = tipoInv) WHERE simbol IS NOT NULL AND simb IS NULL AND tipo != 9 AND (fecha_fin = 0  AND posis = 1 OR fecha_ini = 0 AND posis = -1)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table array drives refreshes: a commit that touches inver, simbolos or precios
        // re-runs call(). A table read by the SQL but missing from this array would not trigger
        // one. false means call() is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"inver", "simbolos", "precios"}, false, new Callable<List<Integer>>() {
            // Runs on Room's query executor when the LiveData becomes active and after each
            // invalidation. It reuses the single bound _statement every time, which is why
            // _statement is not released at the end of call().
            @Override
            public List<Integer> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Integer _item;
                        // tipo is read into a nullable Integer, so a NULL tipo arrives as a null
                        // element instead of 0.
                        if (_cursor.isNull(0)) {
                            _item = null;
                        } else {
                            _item = _cursor.getInt(0);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query object lives as long as this Callable. It goes back to Room's pool only
            // when the Callable is garbage-collected, not after each run.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Delegates to the default body declared on InvestmentDao, passing this instance. Its query
     * logic lives in InvestmentDao.DefaultImpls, not in this class.
     */
    @Override
    public List<InvestmentEntry> getSymbolsType8() {
        return InvestmentDao.DefaultImpls.getSymbolsType8(this);
    }

    /**
     * Same delegation as getSymbolsType8: the default body on InvestmentDao receives this DAO as
     * its argument.
     */
    @Override
    public List<InvestmentEntry> getSymbolsTypesAll() {
        return InvestmentDao.DefaultImpls.getSymbolsTypesAll(this);
    }

    /**
     * Delegates to InvestmentDao.DefaultImpls with this instance, like the other getSymbols
     * methods.
     */
    @Override
    public List<InvestmentEntry> getSymbolsTypes1to7() {
        return InvestmentDao.DefaultImpls.getSymbolsTypes1to7(this);
    }

    /**
     * Returns open inver rows with sg above zero and a positive price, each joined with price and
     * symbol data. cotiz IS NOT NULL turns the LEFT JOIN to precios into a required match, so a
     * row without a price, or with a price of 0, is left out. Rows are ordered by cartera, then
     * tipo, then fecha_ini, then simbolo ignoring ASCII case.
     */
    @Override
    public List<PortfolioOperation> getOpenWithStopGain() {
        final String _sql = "SELECT inver.*, cotiz, var, fechora, descrip, imagen FROM inver LEFT JOIN simbolos ON (simbolo = simbol AND tipo = tipoInver) LEFT JOIN precios ON (simbolo = simb AND tipo = tipoInv) WHERE sg > 0 AND cotiz IS NOT NULL AND cotiz > 0 AND (fecha_fin = 0 AND posis = 1 OR fecha_ini = 0 AND posis = -1) ORDER BY cartera, tipo, fecha_ini, simbolo COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
            final int _cursorIndexOfCartera = CursorUtil.getColumnIndexOrThrow(_cursor, "cartera");
            final int _cursorIndexOfSimbolo = CursorUtil.getColumnIndexOrThrow(_cursor, "simbolo");
            final int _cursorIndexOfFechaIni = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_ini");
            final int _cursorIndexOfCant = CursorUtil.getColumnIndexOrThrow(_cursor, "cant");
            final int _cursorIndexOfPrecioIni = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_Ini");
            final int _cursorIndexOfComisIni = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_Ini");
            final int _cursorIndexOfSl = CursorUtil.getColumnIndexOrThrow(_cursor, "sl");
            final int _cursorIndexOfSla = CursorUtil.getColumnIndexOrThrow(_cursor, "sla");
            final int _cursorIndexOfSg = CursorUtil.getColumnIndexOrThrow(_cursor, "sg");
            final int _cursorIndexOfSga = CursorUtil.getColumnIndexOrThrow(_cursor, "sga");
            final int _cursorIndexOfPosis = CursorUtil.getColumnIndexOrThrow(_cursor, "posis");
            final int _cursorIndexOfFechaFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_fin");
            final int _cursorIndexOfPrecioFin = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_fin");
            final int _cursorIndexOfComisFin = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_fin");
            final int _cursorIndexOfDivid = CursorUtil.getColumnIndexOrThrow(_cursor, "divid");
            final int _cursorIndexOfOtrosDatos = CursorUtil.getColumnIndexOrThrow(_cursor, "otros_datos");
            final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
            // cotiz, var and fechora come from precios, and descrip and imagen come from simbolos.
            // PortfolioOperation carries them beside the inver fields. The simbolos join may miss,
            // so descrip and imagen can be null even when a price exists.
            final int _cursorIndexOfCotiz = CursorUtil.getColumnIndexOrThrow(_cursor, "cotiz");
            final int _cursorIndexOfVar = CursorUtil.getColumnIndexOrThrow(_cursor, "var");
            final int _cursorIndexOfFechora = CursorUtil.getColumnIndexOrThrow(_cursor, "fechora");
            final int _cursorIndexOfDescrip = CursorUtil.getColumnIndexOrThrow(_cursor, "descrip");
            final int _cursorIndexOfImagen = CursorUtil.getColumnIndexOrThrow(_cursor, "imagen");
            final List<PortfolioOperation> _result = new ArrayList<PortfolioOperation>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PortfolioOperation _item;
                _item = new PortfolioOperation();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final int _tmpCartera;
                _tmpCartera = _cursor.getInt(_cursorIndexOfCartera);
                _item.setCartera(_tmpCartera);
                final String _tmpSimbolo;
                if (_cursor.isNull(_cursorIndexOfSimbolo)) {
                    _tmpSimbolo = null;
                } else {
                    _tmpSimbolo = _cursor.getString(_cursorIndexOfSimbolo);
                }
                _item.setSimbolo(_tmpSimbolo);
                final long _tmpFechaIni;
                _tmpFechaIni = _cursor.getLong(_cursorIndexOfFechaIni);
                _item.setFechaIni(_tmpFechaIni);
                final double _tmpCant;
                _tmpCant = _cursor.getDouble(_cursorIndexOfCant);
                _item.setCant(_tmpCant);
                final double _tmpPrecioIni;
                _tmpPrecioIni = _cursor.getDouble(_cursorIndexOfPrecioIni);
                _item.setPrecioIni(_tmpPrecioIni);
                final double _tmpComisIni;
                _tmpComisIni = _cursor.getDouble(_cursorIndexOfComisIni);
                _item.setComisIni(_tmpComisIni);
                final double _tmpSl;
                _tmpSl = _cursor.getDouble(_cursorIndexOfSl);
                _item.setSl(_tmpSl);
                final boolean _tmpSla;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSla);
                _tmpSla = _tmp != 0;
                _item.setSla(_tmpSla);
                final double _tmpSg;
                _tmpSg = _cursor.getDouble(_cursorIndexOfSg);
                _item.setSg(_tmpSg);
                final boolean _tmpSga;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSga);
                _tmpSga = _tmp_1 != 0;
                _item.setSga(_tmpSga);
                final int _tmpPosis;
                _tmpPosis = _cursor.getInt(_cursorIndexOfPosis);
                _item.setPosis(_tmpPosis);
                final long _tmpFechaFin;
                _tmpFechaFin = _cursor.getLong(_cursorIndexOfFechaFin);
                _item.setFechaFin(_tmpFechaFin);
                final double _tmpPrecioFin;
                _tmpPrecioFin = _cursor.getDouble(_cursorIndexOfPrecioFin);
                _item.setPrecioFin(_tmpPrecioFin);
                final double _tmpComisFin;
                _tmpComisFin = _cursor.getDouble(_cursorIndexOfComisFin);
                _item.setComisFin(_tmpComisFin);
                final double _tmpDivid;
                _tmpDivid = _cursor.getDouble(_cursorIndexOfDivid);
                _item.setDivid(_tmpDivid);
                final String _tmpOtrosDatos;
                if (_cursor.isNull(_cursorIndexOfOtrosDatos)) {
                    _tmpOtrosDatos = null;
                } else {
                    _tmpOtrosDatos = _cursor.getString(_cursorIndexOfOtrosDatos);
                }
                _item.setOtrosDatos(_tmpOtrosDatos);
                final String _tmpMoneda;
                if (_cursor.isNull(_cursorIndexOfMoneda)) {
                    _tmpMoneda = null;
                } else {
                    _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
                }
                _item.setMoneda(_tmpMoneda);
                final double _tmpCurrentPrice;
                // A NULL cotiz reads as 0.
                _tmpCurrentPrice = _cursor.getDouble(_cursorIndexOfCotiz);
                _item.setCurrentPrice(_tmpCurrentPrice);
                final double _tmpVariation;
                // var and fechora are read from the same precios row as cotiz. A NULL in either
                // arrives as 0.
                _tmpVariation = _cursor.getDouble(_cursorIndexOfVar);
                _item.setVariation(_tmpVariation);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfFechora);
                _item.setTimestamp(_tmpTimestamp);
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescrip)) {
                    _tmpDescription = null;
                } else {
                    _tmpDescription = _cursor.getString(_cursorIndexOfDescrip);
                }
                _item.setDescription(_tmpDescription);
                final String _tmpImageUrl;
                if (_cursor.isNull(_cursorIndexOfImagen)) {
                    _tmpImageUrl = null;
                } else {
                    _tmpImageUrl = _cursor.getString(_cursorIndexOfImagen);
                }
                _item.setImageUrl(_tmpImageUrl);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns symbol, type and price timestamp for open inver rows whose tipo is in types, one
     * entry per simbolo and tipoInv group. tipoInv comes from the precios side of the LEFT JOIN,
     * so for a symbol without a price it is NULL and fechora reads as 0. fechora comes from one
     * row of each group.
     */
    @Override
    public List<InvestmentEntry> getOpenSymbolsByTypes(final List<Integer> types) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The IN list gets one placeholder per element of types, appended below; the argument count
        // passed to acquire must match that number.
        _stringBuilder.append("SELECT simbolo , tipo , fechora FROM inver LEFT JOIN precios ON (simbolo = simb AND tipo = tipoInv) WHERE tipo IN (");
        // For types [1, 4], appendPlaceholders writes "?,?", _argCount becomes 2, and the loop
        // below binds 1 at index 1 and 4 at index 2. An empty list writes no placeholders, giving
        // IN (), which SQLite treats as matching nothing, so the result is empty.
        final int _inputSize = types.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // The leading space keeps the appended SQL separate from the closing parenthesis. The
        // open-row test is the same one used by the other readers.
        _stringBuilder.append(")  AND (fecha_fin = 0 AND posis = 1 OR fecha_ini = 0 AND posis = -1) GROUP BY simbolo , tipoInv");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Integer _item : types) {
            // A null element is bound as NULL. tipo IN (..., NULL) never matches on that element,
            // so it adds no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are read by position, 0 simbolo, 1 tipo, 2 fechora, in the order of the
            // SELECT list. Reordering the SELECT means changing these indexes.
            final List<InvestmentEntry> _result = new ArrayList<InvestmentEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final InvestmentEntry _item_1;
                _item_1 = new InvestmentEntry();
                final String _tmpSymbol;
                if (_cursor.isNull(0)) {
                    _tmpSymbol = null;
                } else {
                    _tmpSymbol = _cursor.getString(0);
                }
                _item_1.setSymbol(_tmpSymbol);
                final int _tmpType;
                _tmpType = _cursor.getInt(1);
                _item_1.setType(_tmpType);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(2);
                _item_1.setTimestamp(_tmpTimestamp);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * COUNT(simbol) skips rows whose simbol is NULL, so this returns the number of simbolos rows
     * with a symbol for the given tipoInver, and 0 when there are none.
     */
    @Override
    public int countByType(final int type) {
        final String _sql = "SELECT COUNT(simbol) FROM simbolos WHERE tipoInver = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, type);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Empties inver in one statement. carteras, simbolos and precios rows stay. With no open rows
     * left, a following deleteOrphanPrices call would clear every price whose simb is not NULL.
     */
    @Override
    public void deleteAllInvestments() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteAllInver.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllInver.release(_stmt);
        }
    }

    /**
     * Returns the carteras rows whose ids are among the four cartera values with the most inver
     * rows, sorted by description.
     */
    @Override
    public List<PortfolioEntry> getTopGroups() {
        // The LEFT JOIN followed by WHERE cartera IS NOT NULL keeps only groups in the top-four
        // subquery. For counts 1:10, 2:7, 3:5, 4:3 and 5:1, groups 1 to 4 come back, sorted by
        // descr_cartera. If a top-four cartera value has no carteras row, fewer than four entries
        // are returned.
        final String _sql = "SELECT carteras.* FROM carteras LEFT JOIN (SELECT cartera, COUNT(id) AS cantidad FROM inver GROUP BY cartera ORDER BY cantidad DESC LIMIT 4) ON id_cartera = cartera WHERE cartera IS NOT NULL ORDER BY descr_cartera ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_cartera");
            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "descr_cartera");
            final List<PortfolioEntry> _result = new ArrayList<PortfolioEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PortfolioEntry _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpSymbol;
                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                    _tmpSymbol = null;
                } else {
                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                }
                // PortfolioEntry is built through its constructor from id_cartera and
                // descr_cartera, the same pairing every carteras reader in this class uses.
                _item = new PortfolioEntry(_tmpId,_tmpSymbol);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Inserts or replaces one group in a transaction and returns the row id that insertAndReturnId
     * reports. An entry with id 0 gets a new id through nullif.
     */
    @Override
    public long insertGroup(final PortfolioEntry cartera) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long _result = this.carteraInserter.insertAndReturnId(cartera);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Builds a LiveData of joined inver rows, with their symbol and price data, filtered by
     * inclusive ranges. All eleven arguments are bound once here, so changing a filter needs a new
     * call and a new LiveData. The query re-runs whenever inver, simbolos or precios change.
     */
    @Override
    public LiveData<List<PortfolioOperation>> filterInvestments(final int groupFilterMin,
                                                                final int groupFilterMax,
                                                                final int typeFilterMin,
                                                                final int typeFilterMax,
                                                                final long dateStart,
                                                                final long dateEnd,
                                                                final int ventas,
                                                                final int compras) {
        // Placeholders in order: cartera min and max, tipo min and max, a fecha_fin range paired
        // with posis = ventas, then a fecha_ini range paired with posis = compras, and ventas
        // again in the ORDER BY CASE. With ventas 1, compras -1 and dates 100 to 200, a posis 1
        // row with fecha_fin 150 matches, a posis -1 row with fecha_ini 150 matches, and a posis 1
        // row with fecha_fin 0 does not.
        final String _sql = "SELECT inver.*, cotiz, var, fechora, descrip, imagen FROM inver LEFT JOIN simbolos ON (simbolo = simbol AND tipo = tipoInver) LEFT JOIN precios ON (simbolo = simb AND tipo = tipoInv) WHERE cartera >= ?  AND cartera <= ?  AND tipo >= ?  AND tipo <= ?  AND (fecha_fin >= ?  AND fecha_fin <= ? AND posis = ? OR fecha_ini >= ? AND fecha_ini <= ? AND posis = ?) ORDER BY cartera, tipo, simbolo, posis, CASE WHEN ? = 1 THEN fecha_ini ELSE fecha_fin END COLLATE NOCASE ASC";
        // The 11 passed to acquire must equal the number of ? in _sql. dateStart and dateEnd
        // appear twice each, and ventas appears twice.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 11);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, groupFilterMin);
        _argIndex = 2;
        _statement.bindLong(_argIndex, groupFilterMax);
        _argIndex = 3;
        _statement.bindLong(_argIndex, typeFilterMin);
        _argIndex = 4;
        _statement.bindLong(_argIndex, typeFilterMax);
        _argIndex = 5;
        _statement.bindLong(_argIndex, dateStart);
        _argIndex = 6;
        _statement.bindLong(_argIndex, dateEnd);
        _argIndex = 7;
        _statement.bindLong(_argIndex, ventas);
        _argIndex = 8;
        // Second use of the date range, this time tested against fecha_ini in the branch paired
        // with compras.
        _statement.bindLong(_argIndex, dateStart);
        _argIndex = 9;
        _statement.bindLong(_argIndex, dateEnd);
        _argIndex = 10;
        _statement.bindLong(_argIndex, compras);
        _argIndex = 11;
        // ventas again, this time feeding the CASE. When it equals 1, rows within each cartera,
        // tipo, simbolo and posis are sorted by fecha_ini; any other value sorts them by
        // fecha_fin.
        _statement.bindLong(_argIndex, ventas);
        // The listed tables must cover every table the SQL reads. The bound _statement is reused
        // on every re-run and released only in finalize.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"inver", "simbolos", "precios"}, false, new Callable<List<PortfolioOperation>>() {
            @Override
            public List<PortfolioOperation> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
                    final int _cursorIndexOfCartera = CursorUtil.getColumnIndexOrThrow(_cursor, "cartera");
                    final int _cursorIndexOfSimbolo = CursorUtil.getColumnIndexOrThrow(_cursor, "simbolo");
                    final int _cursorIndexOfFechaIni = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_ini");
                    final int _cursorIndexOfCant = CursorUtil.getColumnIndexOrThrow(_cursor, "cant");
                    final int _cursorIndexOfPrecioIni = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_Ini");
                    final int _cursorIndexOfComisIni = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_Ini");
                    final int _cursorIndexOfSl = CursorUtil.getColumnIndexOrThrow(_cursor, "sl");
                    final int _cursorIndexOfSla = CursorUtil.getColumnIndexOrThrow(_cursor, "sla");
                    final int _cursorIndexOfSg = CursorUtil.getColumnIndexOrThrow(_cursor, "sg");
                    final int _cursorIndexOfSga = CursorUtil.getColumnIndexOrThrow(_cursor, "sga");
                    final int _cursorIndexOfPosis = CursorUtil.getColumnIndexOrThrow(_cursor, "posis");
                    final int _cursorIndexOfFechaFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_fin");
                    final int _cursorIndexOfPrecioFin = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_fin");
                    final int _cursorIndexOfComisFin = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_fin");
                    final int _cursorIndexOfDivid = CursorUtil.getColumnIndexOrThrow(_cursor, "divid");
                    final int _cursorIndexOfOtrosDatos = CursorUtil.getColumnIndexOrThrow(_cursor, "otros_datos");
                    final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
                    final int _cursorIndexOfCotiz = CursorUtil.getColumnIndexOrThrow(_cursor, "cotiz");
                    final int _cursorIndexOfVar = CursorUtil.getColumnIndexOrThrow(_cursor, "var");
                    final int _cursorIndexOfFechora = CursorUtil.getColumnIndexOrThrow(_cursor, "fechora");
                    final int _cursorIndexOfDescrip = CursorUtil.getColumnIndexOrThrow(_cursor, "descrip");
                    final int _cursorIndexOfImagen = CursorUtil.getColumnIndexOrThrow(_cursor, "imagen");
                    final List<PortfolioOperation> _result = new ArrayList<PortfolioOperation>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final PortfolioOperation _item;
                        _item = new PortfolioOperation();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setType(_tmpType);
                        final int _tmpCartera;
                        _tmpCartera = _cursor.getInt(_cursorIndexOfCartera);
                        _item.setCartera(_tmpCartera);
                        final String _tmpSimbolo;
                        if (_cursor.isNull(_cursorIndexOfSimbolo)) {
                            _tmpSimbolo = null;
                        } else {
                            _tmpSimbolo = _cursor.getString(_cursorIndexOfSimbolo);
                        }
                        _item.setSimbolo(_tmpSimbolo);
                        final long _tmpFechaIni;
                        _tmpFechaIni = _cursor.getLong(_cursorIndexOfFechaIni);
                        _item.setFechaIni(_tmpFechaIni);
                        final double _tmpCant;
                        _tmpCant = _cursor.getDouble(_cursorIndexOfCant);
                        _item.setCant(_tmpCant);
                        final double _tmpPrecioIni;
                        _tmpPrecioIni = _cursor.getDouble(_cursorIndexOfPrecioIni);
                        _item.setPrecioIni(_tmpPrecioIni);
                        final double _tmpComisIni;
                        _tmpComisIni = _cursor.getDouble(_cursorIndexOfComisIni);
                        _item.setComisIni(_tmpComisIni);
                        final double _tmpSl;
                        _tmpSl = _cursor.getDouble(_cursorIndexOfSl);
                        _item.setSl(_tmpSl);
                        final boolean _tmpSla;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSla);
                        _tmpSla = _tmp != 0;
                        _item.setSla(_tmpSla);
                        final double _tmpSg;
                        _tmpSg = _cursor.getDouble(_cursorIndexOfSg);
                        _item.setSg(_tmpSg);
                        final boolean _tmpSga;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfSga);
                        _tmpSga = _tmp_1 != 0;
                        _item.setSga(_tmpSga);
                        final int _tmpPosis;
                        _tmpPosis = _cursor.getInt(_cursorIndexOfPosis);
                        _item.setPosis(_tmpPosis);
                        final long _tmpFechaFin;
                        _tmpFechaFin = _cursor.getLong(_cursorIndexOfFechaFin);
                        _item.setFechaFin(_tmpFechaFin);
                        final double _tmpPrecioFin;
                        _tmpPrecioFin = _cursor.getDouble(_cursorIndexOfPrecioFin);
                        _item.setPrecioFin(_tmpPrecioFin);
                        final double _tmpComisFin;
                        _tmpComisFin = _cursor.getDouble(_cursorIndexOfComisFin);
                        _item.setComisFin(_tmpComisFin);
                        final double _tmpDivid;
                        _tmpDivid = _cursor.getDouble(_cursorIndexOfDivid);
                        _item.setDivid(_tmpDivid);
                        final String _tmpOtrosDatos;
                        if (_cursor.isNull(_cursorIndexOfOtrosDatos)) {
                            _tmpOtrosDatos = null;
                        } else {
                            _tmpOtrosDatos = _cursor.getString(_cursorIndexOfOtrosDatos);
                        }
                        _item.setOtrosDatos(_tmpOtrosDatos);
                        final String _tmpMoneda;
                        if (_cursor.isNull(_cursorIndexOfMoneda)) {
                            _tmpMoneda = null;
                        } else {
                            _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
                        }
                        _item.setMoneda(_tmpMoneda);
                        final double _tmpCurrentPrice;
                        _tmpCurrentPrice = _cursor.getDouble(_cursorIndexOfCotiz);
                        _item.setCurrentPrice(_tmpCurrentPrice);
                        final double _tmpVariation;
                        _tmpVariation = _cursor.getDouble(_cursorIndexOfVar);
                        _item.setVariation(_tmpVariation);
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfFechora);
                        _item.setTimestamp(_tmpTimestamp);
                        final String _tmpDescription;
                        if (_cursor.isNull(_cursorIndexOfDescrip)) {
                            _tmpDescription = null;
                        } else {
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescrip);
                        }
                        _item.setDescription(_tmpDescription);
                        final String _tmpImageUrl;
                        if (_cursor.isNull(_cursorIndexOfImagen)) {
                            _tmpImageUrl = null;
                        } else {
                            _tmpImageUrl = _cursor.getString(_cursorIndexOfImagen);
                        }
                        _item.setImageUrl(_tmpImageUrl);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Counts precios rows for one symbol and type pair. A null simbolo is bound as NULL, and simb
     * = NULL is never true, so that case always returns 0.
     */
    @Override
    public int countPrices(final String simbolo, final int type) {
        final String _sql = "SELECT COUNT(tipoInv) FROM precios WHERE simb = ? AND tipoInv = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (simbolo == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, simbolo);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, type);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Emits every group whose descr_cartera is neither empty nor NULL, since a comparison with
     * NULL is never true, sorted by description ignoring ASCII case. Only changes to carteras
     * trigger a refresh.
     */
    @Override
    public LiveData<List<PortfolioEntry>> observeGroups() {
        final String _sql = "SELECT carteras.* "
                + " FROM carteras WHERE descr_cartera != '' ORDER BY descr_cartera COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Only carteras is listed, matching the single table the SQL reads.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"carteras"},
                false, new Callable<List<PortfolioEntry>>() {
                    @Override
                    public List<PortfolioEntry> call() throws Exception {
                        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_cartera");
                            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "descr_cartera");
                            final List<PortfolioEntry> _result = new ArrayList<PortfolioEntry>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                final PortfolioEntry _item;
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final String _tmpSymbol;
                                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                                    _tmpSymbol = null;
                                } else {
                                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                                }
                                _item = new PortfolioEntry(_tmpId,_tmpSymbol);
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }

                    @Override
                    protected void finalize() {
                        _statement.release();
                    }
                });
    }

    /**
     * Empties precios in one statement. Until new prices are saved, getOpenWithStopGain and
     * getOpenWithStopLoss return nothing, because both require cotiz > 0. observeTypesWithoutPrice
     * then lists every open row that has a simbolos match.
     */
    @Override
    public void deleteAllPrices() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteAllPrecios.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllPrecios.release(_stmt);
        }
    }

    /**
     * Same transaction and adapter as insertItems, but takes a List. The wildcard type lets
     * callers pass a list typed with an Investment subclass.
     */
    @Override
    public void insertList(final List<? extends Investment> investments) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.inversionInserter.insert(investments);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes every inver row whose cartera equals the id, with no lower bound on the id. The
     * carteras row itself is removed only by deleteGroupById, and only for ids above 20.
     */
    @Override
    public void deleteInvestmentsOfGroup(final int _id) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteInverByCartera.acquire();
        _stmt.bindLong(1, _id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteInverByCartera.release(_stmt);
        }
    }

    /**
     * Removes all simbolos rows of one tipoInver. Matching inver and precios rows stay. Joined
     * readers then see null descrip and imagen for those symbols, and observeTypesWithoutPrice
     * stops listing them because it needs a simbolos match.
     */
    @Override
    public void deleteSymbolsByType(final int _tipo) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteSimbolosByTipo.acquire();
        _stmt.bindLong(1, _tipo);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteSimbolosByTipo.release(_stmt);
        }
    }

    /**
     * Emits the description of one group. It gives null both when no row has that id and when the
     * description is NULL, so observers cannot tell the two cases apart.
     */
    @Override
    public LiveData<String> observeGroupName(final int _id) {
        final String _sql = "SELECT descr_cartera FROM carteras WHERE id_cartera =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, _id);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"carteras"},
                false, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            final String _result;
                            // Only the first row is read; id_cartera is the lookup key here, so at
                            // most one value is used.
                            if (_cursor.moveToFirst()) {
                                if (_cursor.isNull(0)) {
                                    _result = null;
                                } else {
                                    _result = _cursor.getString(0);
                                }
                            } else {
                                _result = null;
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }

                    @Override
                    protected void finalize() {
                        _statement.release();
                    }
                });
    }

    /**
     * Emits one joined inver row by id, or null when no row has that id, for example after
     * deleteInvestment. There is no open-row test, so closed rows are returned too. Without a
     * precios row, cotiz, var and fechora read as 0; without a simbolos row, descrip and imagen
     * are null.
     */
    @Override
    public LiveData<PortfolioOperation> observeInvestment(final int inversionId) {
        final String _sql = "SELECT inver.*, cotiz, var, fechora, descrip, imagen FROM inver LEFT JOIN simbolos ON (simbolo = simbol AND tipo = tipoInver) LEFT JOIN precios ON (simbolo = simb AND tipo = tipoInv) WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, inversionId);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"inver", "simbolos", "precios"}, false, new Callable<PortfolioOperation>() {
            @Override
            public PortfolioOperation call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
                    final int _cursorIndexOfCartera = CursorUtil.getColumnIndexOrThrow(_cursor, "cartera");
                    final int _cursorIndexOfSimbolo = CursorUtil.getColumnIndexOrThrow(_cursor, "simbolo");
                    final int _cursorIndexOfFechaIni = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_ini");
                    final int _cursorIndexOfCant = CursorUtil.getColumnIndexOrThrow(_cursor, "cant");
                    final int _cursorIndexOfPrecioIni = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_Ini");
                    final int _cursorIndexOfComisIni = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_Ini");
                    final int _cursorIndexOfSl = CursorUtil.getColumnIndexOrThrow(_cursor, "sl");
                    final int _cursorIndexOfSla = CursorUtil.getColumnIndexOrThrow(_cursor, "sla");
                    final int _cursorIndexOfSg = CursorUtil.getColumnIndexOrThrow(_cursor, "sg");
                    final int _cursorIndexOfSga = CursorUtil.getColumnIndexOrThrow(_cursor, "sga");
                    final int _cursorIndexOfPosis = CursorUtil.getColumnIndexOrThrow(_cursor, "posis");
                    final int _cursorIndexOfFechaFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_fin");
                    final int _cursorIndexOfPrecioFin = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_fin");
                    final int _cursorIndexOfComisFin = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_fin");
                    final int _cursorIndexOfDivid = CursorUtil.getColumnIndexOrThrow(_cursor, "divid");
                    final int _cursorIndexOfOtrosDatos = CursorUtil.getColumnIndexOrThrow(_cursor, "otros_datos");
                    final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
                    final int _cursorIndexOfCotiz = CursorUtil.getColumnIndexOrThrow(_cursor, "cotiz");
                    final int _cursorIndexOfVar = CursorUtil.getColumnIndexOrThrow(_cursor, "var");
                    final int _cursorIndexOfFechora = CursorUtil.getColumnIndexOrThrow(_cursor, "fechora");
                    final int _cursorIndexOfDescrip = CursorUtil.getColumnIndexOrThrow(_cursor, "descrip");
                    final int _cursorIndexOfImagen = CursorUtil.getColumnIndexOrThrow(_cursor, "imagen");
                    final PortfolioOperation _result;
                    // Only the first row is mapped. If the joins produce more than one row for
                    // this id, the others are ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new PortfolioOperation();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result.setType(_tmpType);
                        final int _tmpCartera;
                        _tmpCartera = _cursor.getInt(_cursorIndexOfCartera);
                        _result.setCartera(_tmpCartera);
                        final String _tmpSimbolo;
                        if (_cursor.isNull(_cursorIndexOfSimbolo)) {
                            _tmpSimbolo = null;
                        } else {
                            _tmpSimbolo = _cursor.getString(_cursorIndexOfSimbolo);
                        }
                        _result.setSimbolo(_tmpSimbolo);
                        final long _tmpFechaIni;
                        _tmpFechaIni = _cursor.getLong(_cursorIndexOfFechaIni);
                        _result.setFechaIni(_tmpFechaIni);
                        final double _tmpCant;
                        _tmpCant = _cursor.getDouble(_cursorIndexOfCant);
                        _result.setCant(_tmpCant);
                        final double _tmpPrecioIni;
                        _tmpPrecioIni = _cursor.getDouble(_cursorIndexOfPrecioIni);
                        _result.setPrecioIni(_tmpPrecioIni);
                        final double _tmpComisIni;
                        _tmpComisIni = _cursor.getDouble(_cursorIndexOfComisIni);
                        _result.setComisIni(_tmpComisIni);
                        final double _tmpSl;
                        _tmpSl = _cursor.getDouble(_cursorIndexOfSl);
                        _result.setSl(_tmpSl);
                        final boolean _tmpSla;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSla);
                        _tmpSla = _tmp != 0;
                        _result.setSla(_tmpSla);
                        final double _tmpSg;
                        _tmpSg = _cursor.getDouble(_cursorIndexOfSg);
                        _result.setSg(_tmpSg);
                        final boolean _tmpSga;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfSga);
                        _tmpSga = _tmp_1 != 0;
                        _result.setSga(_tmpSga);
                        final int _tmpPosis;
                        _tmpPosis = _cursor.getInt(_cursorIndexOfPosis);
                        _result.setPosis(_tmpPosis);
                        final long _tmpFechaFin;
                        _tmpFechaFin = _cursor.getLong(_cursorIndexOfFechaFin);
                        _result.setFechaFin(_tmpFechaFin);
                        final double _tmpPrecioFin;
                        _tmpPrecioFin = _cursor.getDouble(_cursorIndexOfPrecioFin);
                        _result.setPrecioFin(_tmpPrecioFin);
                        final double _tmpComisFin;
                        _tmpComisFin = _cursor.getDouble(_cursorIndexOfComisFin);
                        _result.setComisFin(_tmpComisFin);
                        final double _tmpDivid;
                        _tmpDivid = _cursor.getDouble(_cursorIndexOfDivid);
                        _result.setDivid(_tmpDivid);
                        final String _tmpOtrosDatos;
                        if (_cursor.isNull(_cursorIndexOfOtrosDatos)) {
                            _tmpOtrosDatos = null;
                        } else {
                            _tmpOtrosDatos = _cursor.getString(_cursorIndexOfOtrosDatos);
                        }
                        _result.setOtrosDatos(_tmpOtrosDatos);
                        final String _tmpMoneda;
                        if (_cursor.isNull(_cursorIndexOfMoneda)) {
                            _tmpMoneda = null;
                        } else {
                            _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
                        }
                        _result.setMoneda(_tmpMoneda);
                        final double _tmpCurrentPrice;
                        _tmpCurrentPrice = _cursor.getDouble(_cursorIndexOfCotiz);
                        _result.setCurrentPrice(_tmpCurrentPrice);
                        final double _tmpVariation;
                        _tmpVariation = _cursor.getDouble(_cursorIndexOfVar);
                        _result.setVariation(_tmpVariation);
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfFechora);
                        _result.setTimestamp(_tmpTimestamp);
                        final String _tmpDescription;
                        if (_cursor.isNull(_cursorIndexOfDescrip)) {
                            _tmpDescription = null;
                        } else {
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescrip);
                        }
                        _result.setDescription(_tmpDescription);
                        final String _tmpImageUrl;
                        if (_cursor.isNull(_cursorIndexOfImagen)) {
                            _tmpImageUrl = null;
                        } else {
                            _tmpImageUrl = _cursor.getString(_cursorIndexOfImagen);
                        }
                        _result.setImageUrl(_tmpImageUrl);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Writes every PriceRecord in one transaction. A record colliding on a key of precios replaces
     * the stored row. After the commit, the LiveData queries that list precios re-run.
     */
    @Override
    public void savePrices(final List<PriceRecord> precio) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.precioInserter.insert(precio);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts or replaces every SymbolRecord in one transaction. A record colliding on a key of
     * simbolos replaces the stored row instead of failing.
     */
    @Override
    public void updateSymbols(final List<SymbolRecord> items) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.simboloInserter.insert(items);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Delegates to InvestmentDao.DefaultImpls with this instance, like the other getSymbols
     * methods.
     */
    @Override
    public List<InvestmentEntry> getSymbolsType4() {
        return InvestmentDao.DefaultImpls.getSymbolsType4(this);
    }

    /**
     * Emits groups that have at least one inver row, plus groups with an id above 20 even when
     * empty, sorted by description ignoring ASCII case.
     */
    @Override
    public LiveData<List<PortfolioEntry>> observeGroupsSorted() {
        // The LEFT JOIN gives one row per matching investment, or one NULL-padded row for a group
        // without any. GROUP BY id_cartera folds these back to one row per group. Group 3 with no
        // investments is hidden, group 25 with none is shown, and group 3 with two investments
        // appears once.
        final String _sql = "SELECT carteras.* "
                + " FROM carteras LEFT JOIN inver ON (id_cartera = cartera) WHERE cartera IS NOT NULL OR id_cartera > 20 GROUP BY id_cartera ORDER BY descr_cartera COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // inver is listed as well as carteras because adding or deleting an investment can make a
        // group with id 20 or below appear or disappear.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"carteras","inver"},
                false, new Callable<List<PortfolioEntry>>() {
                    @Override
                    public List<PortfolioEntry> call() throws Exception {
                        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_cartera");
                            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "descr_cartera");
                            final List<PortfolioEntry> _result = new ArrayList<PortfolioEntry>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                final PortfolioEntry _item;
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final String _tmpSymbol;
                                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                                    _tmpSymbol = null;
                                } else {
                                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                                }
                                _item = new PortfolioEntry(_tmpId,_tmpSymbol);
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }

                    @Override
                    protected void finalize() {
                        _statement.release();
                    }
                });
    }

    /**
     * Emits the simbolos rows of one tipoInver, sorted by simbol ignoring ASCII case, and
     * refreshes on any change to simbolos.
     */
    @Override
    public LiveData<List<SymbolRecord>> observeSymbolsByType(final int _tipo) {
        final String _sql = "SELECT simbolos.* "
                + " FROM simbolos WHERE tipoInver=? ORDER BY tipoInver, simbol COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, _tipo);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"simbolos"},
                false, new Callable<List<SymbolRecord>>() {
                    @Override
                    public List<SymbolRecord> call() throws Exception {
                        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "simbol");
                            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoInver");
                            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "descrip");
                            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "imagen");
                            final List<SymbolRecord> _result = new ArrayList<SymbolRecord>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                final SymbolRecord _item;
                                final String _tmpSymbol;
                                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                                    _tmpSymbol = null;
                                } else {
                                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                                }
                                final int _tmpType;
                                _tmpType = _cursor.getInt(_cursorIndexOfType);
                                final String _tmpDescription;
                                if (_cursor.isNull(_cursorIndexOfDescription)) {
                                    _tmpDescription = null;
                                } else {
                                    _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                                }
                                final String _tmpImage;
                                if (_cursor.isNull(_cursorIndexOfImage)) {
                                    _tmpImage = null;
                                } else {
                                    _tmpImage = _cursor.getString(_cursorIndexOfImage);
                                }
                                // SymbolRecord is built through its constructor in the order
                                // symbol, type, description, image, the same order simboloInserter
                                // binds.
                                _item = new SymbolRecord(_tmpSymbol,_tmpType,_tmpDescription,_tmpImage);
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }

                    @Override
                    protected void finalize() {
                        _statement.release();
                    }
                });
    }

    /**
     * Emits the groups whose id_cartera is at or above id, sorted by description. Unlike
     * observeGroups, it does not filter on the description. With id 21, it lists exactly the
     * groups deleteGroupById is able to remove.
     */
    @Override
    public LiveData<List<PortfolioEntry>> observeGroupsFromId(final int id) {
        final String _sql = "SELECT carteras.* "
                + " FROM carteras WHERE id_cartera >= ?  ORDER BY descr_cartera COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"carteras"},
                false, new Callable<List<PortfolioEntry>>() {
                    @Override
                    public List<PortfolioEntry> call() throws Exception {
                        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_cartera");
                            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "descr_cartera");
                            final List<PortfolioEntry> _result = new ArrayList<PortfolioEntry>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                final PortfolioEntry _item;
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final String _tmpSymbol;
                                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                                    _tmpSymbol = null;
                                } else {
                                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                                }
                                _item = new PortfolioEntry(_tmpId,_tmpSymbol);
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }

                    @Override
                    protected void finalize() {
                        _statement.release();
                    }
                });
    }

    /**
     * Runs the same SQL and filter as observeGroups once, on the calling thread. It returns a list
     * as of call time, so later changes to carteras are not reflected in it.
     */
    @Override
    public List<PortfolioEntry> getGroupsSnapshot() {
        final String _sql = "SELECT carteras.* "
                + " FROM carteras WHERE descr_cartera != '' ORDER BY descr_cartera COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_cartera");
            final int _cursorIndexOfSymbol = CursorUtil.getColumnIndexOrThrow(_cursor, "descr_cartera");
            final List<PortfolioEntry> _result = new ArrayList<PortfolioEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PortfolioEntry _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpSymbol;
                if (_cursor.isNull(_cursorIndexOfSymbol)) {
                    _tmpSymbol = null;
                } else {
                    _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
                }
                _item = new PortfolioEntry(_tmpId,_tmpSymbol);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same shape as getOpenWithStopGain, but keeps open rows with sl above zero. A row with both
     * sl and sg set appears in both lists.
     */
    @Override
    public List<PortfolioOperation> getOpenWithStopLoss() {
        final String _sql = "SELECT inver.*, cotiz, var, fechora, descrip, imagen FROM inver LEFT JOIN simbolos ON (simbolo = simbol AND tipo = tipoInver) LEFT JOIN precios ON (simbolo = simb AND tipo = tipoInv) WHERE sl > 0 AND cotiz IS NOT NULL AND cotiz > 0 AND (fecha_fin = 0 AND posis = 1 OR fecha_ini = 0 AND posis = -1) ORDER BY cartera, tipo, fecha_ini, simbolo COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
            final int _cursorIndexOfCartera = CursorUtil.getColumnIndexOrThrow(_cursor, "cartera");
            final int _cursorIndexOfSimbolo = CursorUtil.getColumnIndexOrThrow(_cursor, "simbolo");
            final int _cursorIndexOfFechaIni = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_ini");
            final int _cursorIndexOfCant = CursorUtil.getColumnIndexOrThrow(_cursor, "cant");
            final int _cursorIndexOfPrecioIni = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_Ini");
            final int _cursorIndexOfComisIni = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_Ini");
            final int _cursorIndexOfSl = CursorUtil.getColumnIndexOrThrow(_cursor, "sl");
            final int _cursorIndexOfSla = CursorUtil.getColumnIndexOrThrow(_cursor, "sla");
            final int _cursorIndexOfSg = CursorUtil.getColumnIndexOrThrow(_cursor, "sg");
            final int _cursorIndexOfSga = CursorUtil.getColumnIndexOrThrow(_cursor, "sga");
            final int _cursorIndexOfPosis = CursorUtil.getColumnIndexOrThrow(_cursor, "posis");
            final int _cursorIndexOfFechaFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha_fin");
            final int _cursorIndexOfPrecioFin = CursorUtil.getColumnIndexOrThrow(_cursor, "precio_fin");
            final int _cursorIndexOfComisFin = CursorUtil.getColumnIndexOrThrow(_cursor, "comis_fin");
            final int _cursorIndexOfDivid = CursorUtil.getColumnIndexOrThrow(_cursor, "divid");
            final int _cursorIndexOfOtrosDatos = CursorUtil.getColumnIndexOrThrow(_cursor, "otros_datos");
            final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
            final int _cursorIndexOfCotiz = CursorUtil.getColumnIndexOrThrow(_cursor, "cotiz");
            final int _cursorIndexOfVar = CursorUtil.getColumnIndexOrThrow(_cursor, "var");
            final int _cursorIndexOfFechora = CursorUtil.getColumnIndexOrThrow(_cursor, "fechora");
            final int _cursorIndexOfDescrip = CursorUtil.getColumnIndexOrThrow(_cursor, "descrip");
            final int _cursorIndexOfImagen = CursorUtil.getColumnIndexOrThrow(_cursor, "imagen");
            final List<PortfolioOperation> _result = new ArrayList<PortfolioOperation>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PortfolioOperation _item;
                _item = new PortfolioOperation();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final int _tmpCartera;
                _tmpCartera = _cursor.getInt(_cursorIndexOfCartera);
                _item.setCartera(_tmpCartera);
                final String _tmpSimbolo;
                if (_cursor.isNull(_cursorIndexOfSimbolo)) {
                    _tmpSimbolo = null;
                } else {
                    _tmpSimbolo = _cursor.getString(_cursorIndexOfSimbolo);
                }
                _item.setSimbolo(_tmpSimbolo);
                final long _tmpFechaIni;
                _tmpFechaIni = _cursor.getLong(_cursorIndexOfFechaIni);
                _item.setFechaIni(_tmpFechaIni);
                final double _tmpCant;
                _tmpCant = _cursor.getDouble(_cursorIndexOfCant);
                _item.setCant(_tmpCant);
                final double _tmpPrecioIni;
                _tmpPrecioIni = _cursor.getDouble(_cursorIndexOfPrecioIni);
                _item.setPrecioIni(_tmpPrecioIni);
                final double _tmpComisIni;
                _tmpComisIni = _cursor.getDouble(_cursorIndexOfComisIni);
                _item.setComisIni(_tmpComisIni);
                final double _tmpSl;
                _tmpSl = _cursor.getDouble(_cursorIndexOfSl);
                _item.setSl(_tmpSl);
                final boolean _tmpSla;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSla);
                _tmpSla = _tmp != 0;
                _item.setSla(_tmpSla);
                final double _tmpSg;
                _tmpSg = _cursor.getDouble(_cursorIndexOfSg);
                _item.setSg(_tmpSg);
                final boolean _tmpSga;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSga);
                _tmpSga = _tmp_1 != 0;
                _item.setSga(_tmpSga);
                final int _tmpPosis;
                _tmpPosis = _cursor.getInt(_cursorIndexOfPosis);
                _item.setPosis(_tmpPosis);
                final long _tmpFechaFin;
                _tmpFechaFin = _cursor.getLong(_cursorIndexOfFechaFin);
                _item.setFechaFin(_tmpFechaFin);
                final double _tmpPrecioFin;
                _tmpPrecioFin = _cursor.getDouble(_cursorIndexOfPrecioFin);
                _item.setPrecioFin(_tmpPrecioFin);
                final double _tmpComisFin;
                _tmpComisFin = _cursor.getDouble(_cursorIndexOfComisFin);
                _item.setComisFin(_tmpComisFin);
                final double _tmpDivid;
                _tmpDivid = _cursor.getDouble(_cursorIndexOfDivid);
                _item.setDivid(_tmpDivid);
                final String _tmpOtrosDatos;
                if (_cursor.isNull(_cursorIndexOfOtrosDatos)) {
                    _tmpOtrosDatos = null;
                } else {
                    _tmpOtrosDatos = _cursor.getString(_cursorIndexOfOtrosDatos);
                }
                _item.setOtrosDatos(_tmpOtrosDatos);
                final String _tmpMoneda;
                if (_cursor.isNull(_cursorIndexOfMoneda)) {
                    _tmpMoneda = null;
                } else {
                    _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
                }
                _item.setMoneda(_tmpMoneda);
                final double _tmpCurrentPrice;
                _tmpCurrentPrice = _cursor.getDouble(_cursorIndexOfCotiz);
                _item.setCurrentPrice(_tmpCurrentPrice);
                final double _tmpVariation;
                _tmpVariation = _cursor.getDouble(_cursorIndexOfVar);
                _item.setVariation(_tmpVariation);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfFechora);
                _item.setTimestamp(_tmpTimestamp);
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescrip)) {
                    _tmpDescription = null;
                } else {
                    _tmpDescription = _cursor.getString(_cursorIndexOfDescrip);
                }
                _item.setDescription(_tmpDescription);
                final String _tmpImageUrl;
                if (_cursor.isNull(_cursorIndexOfImagen)) {
                    _tmpImageUrl = null;
                } else {
                    _tmpImageUrl = _cursor.getString(_cursorIndexOfImagen);
                }
                _item.setImageUrl(_tmpImageUrl);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
    
    /**
     * Returns an empty, immutable list because every mapped column is read and written as a
     * primitive or a String, so no type converters are needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
