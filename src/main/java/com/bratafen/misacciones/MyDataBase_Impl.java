/*
 * Concrete Room database over four tables (precios, inver, simbolos, carteras). It hands out a
 * lazily created DAO, builds the SQLite open helper and can wipe all rows. The helper's delegate
 * creates, drops and validates the schema and starts change tracking. When a file is opened,
 * RoomOpenHelper calls createAllTables for a new file, checks the stored layout against the
 * expected one with onValidateSchema, and then calls onOpen, which records the database and starts
 * invalidation tracking before user callbacks run. The create, drop, validate, tracker and clear
 * steps all name the same four tables, so adding a table means updating every one of them.
 */
package com.bratafen.misacciones;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.coins.InvestmentDao;
import app.coins.PortfolioDao;

public final class MyDataBase_Impl extends MyDataBase {
  /**
   * volatile so the double-checked locking in dao() hands other threads a fully built DAO.
   */
  private volatile InvestmentDao inversionDao;

  @Override
  public InvestmentDao dao() {
    // Takes the lock-free path once the DAO exists. The second null check inside the lock stops
    // two racing threads from each creating an instance.
    if (inversionDao != null) {
      return inversionDao;
    } else {
      synchronized(this) {
        if(inversionDao == null) {
          inversionDao = new PortfolioDao(this);
        }
        return inversionDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty. The table names passed in are
    // the ones whose writes notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "precios","inver","simbolos","carteras");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The Delegate argument is the schema version. When the stored version differs, RoomOpenHelper
    // runs migrations or a destructive rebuild, depending on the configuration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // precios is keyed on the pair (tipoInv, simb), so the same simb value may appear once for
        // each tipoInv.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `precios` (`simb` TEXT NOT NULL, `cotiz` REAL NOT NULL, `var` REAL NOT NULL, `fechora` INTEGER NOT NULL, `tipoInv` INTEGER NOT NULL, `otros_datos` TEXT NOT NULL, PRIMARY KEY(`tipoInv`, `simb`))");
        // inver uses an autoincrement id. simbolo, otros_datos and moneda are its only nullable
        // columns, which matches the false not-null flags in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `inver` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tipo` INTEGER NOT NULL, `cartera` INTEGER NOT NULL, `simbolo` TEXT, `fecha_ini` INTEGER NOT NULL, `cant` REAL NOT NULL, `precio_Ini` REAL NOT NULL, `comis_Ini` REAL NOT NULL, `sl` REAL NOT NULL, `sla` INTEGER NOT NULL, `sg` REAL NOT NULL, `sga` INTEGER NOT NULL, `posis` INTEGER NOT NULL, `fecha_fin` INTEGER NOT NULL, `precio_fin` REAL NOT NULL, `comis_fin` REAL NOT NULL, `divid` REAL NOT NULL, `otros_datos` TEXT, `moneda` TEXT)");
        // onValidateSchema expects both of these indexes, so removing one here makes validation
        // fail.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_inver_fecha_ini` ON `inver` (`fecha_ini`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_inver_tipo` ON `inver` (`tipo`)");
        // simbolos uses the same two-column key pattern as precios, with the type column first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `simbolos` (`simbol` TEXT NOT NULL, `tipoInver` INTEGER NOT NULL, `descrip` TEXT, `imagen` TEXT, PRIMARY KEY(`tipoInver`, `simbol`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `carteras` (`id_cartera` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `descr_cartera` TEXT NOT NULL)");
        // The row with id 42 stores the identity hash that RoomOpenHelper compares against the
        // first hash argument passed below when the file is opened again. The two strings are
        // equal and must stay in step.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7cb381ea645901ec311ea6d9dddca4c6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four app tables are dropped. room_master_table remains, and the INSERT OR
        // REPLACE in createAllTables overwrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `precios`");
        _db.execSQL("DROP TABLE IF EXISTS `inver`");
        _db.execSQL("DROP TABLE IF EXISTS `simbolos`");
        _db.execSQL("DROP TABLE IF EXISTS `carteras`");
        // Callbacks learn of the destructive rebuild after the tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs only for a newly created file, after createAllTables, and passes the new database
        // on to each registered callback.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open database and starts change tracking before any user onOpen callback
        // receives it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing needs preparing before migrations run.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS content-sync triggers once migrations finish.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column lists its name, SQL type, not-null flag and primary-key position, with 0 for
        // non-key columns. Here simb is position 2 and tipoInv is position 1, mirroring PRIMARY
        // KEY(tipoInv, simb).
        final HashMap<String, TableInfo.Column> _columnsPrecios = new HashMap<String, TableInfo.Column>(6);
        _columnsPrecios.put("simb", new TableInfo.Column("simb", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrecios.put("cotiz", new TableInfo.Column("cotiz", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrecios.put("var", new TableInfo.Column("var", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrecios.put("fechora", new TableInfo.Column("fechora", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrecios.put("tipoInv", new TableInfo.Column("tipoInv", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrecios.put("otros_datos", new TableInfo.Column("otros_datos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrecios = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrecios = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrecios = new TableInfo("precios", _columnsPrecios, _foreignKeysPrecios, _indicesPrecios);
        // Reads the live table layout from the file. Any difference in columns, keys or indexes
        // returns a failed result whose message shows both the expected and the found layouts, and
        // RoomOpenHelper reports that mismatch as an error.
        final TableInfo _existingPrecios = TableInfo.read(_db, "precios");
        if (!_infoPrecios.equals(_existingPrecios)) {
          return new RoomOpenHelper.ValidationResult(false, "precios(com.bratafen.misacciones.TablaPrecios).\n"
                  + " Expected:\n" + _infoPrecios + "\n"
                  + " Found:\n" + _existingPrecios);
        }
        // The capacity of 19 matches the nineteen columns of inver.
        final HashMap<String, TableInfo.Column> _columnsInver = new HashMap<String, TableInfo.Column>(19);
        // id is the single primary-key column, so its position is 1.
        _columnsInver.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("tipo", new TableInfo.Column("tipo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("cartera", new TableInfo.Column("cartera", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("simbolo", new TableInfo.Column("simbolo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("fecha_ini", new TableInfo.Column("fecha_ini", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("cant", new TableInfo.Column("cant", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("precio_Ini", new TableInfo.Column("precio_Ini", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("comis_Ini", new TableInfo.Column("comis_Ini", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("sl", new TableInfo.Column("sl", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("sla", new TableInfo.Column("sla", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("sg", new TableInfo.Column("sg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("sga", new TableInfo.Column("sga", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("posis", new TableInfo.Column("posis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("fecha_fin", new TableInfo.Column("fecha_fin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("precio_fin", new TableInfo.Column("precio_fin", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("comis_fin", new TableInfo.Column("comis_fin", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("divid", new TableInfo.Column("divid", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("otros_datos", new TableInfo.Column("otros_datos", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInver.put("moneda", new TableInfo.Column("moneda", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInver = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInver = new HashSet<TableInfo.Index>(2);
        // Both expected indexes are non-unique, single-column and ascending, matching the CREATE
        // INDEX statements.
        _indicesInver.add(new TableInfo.Index("index_inver_fecha_ini", false, Arrays.asList("fecha_ini"), Arrays.asList("ASC")));
        _indicesInver.add(new TableInfo.Index("index_inver_tipo", false, Arrays.asList("tipo"), Arrays.asList("ASC")));
        final TableInfo _infoInver = new TableInfo("inver", _columnsInver, _foreignKeysInver, _indicesInver);
        final TableInfo _existingInver = TableInfo.read(_db, "inver");
        if (!_infoInver.equals(_existingInver)) {
          return new RoomOpenHelper.ValidationResult(false, "inver(com.bratafen.misacciones.TablaInver).\n"
                  + " Expected:\n" + _infoInver + "\n"
                  + " Found:\n" + _existingInver);
        }
        final HashMap<String, TableInfo.Column> _columnsSimbolos = new HashMap<String, TableInfo.Column>(4);
        // Key positions mirror PRIMARY KEY(tipoInver, simbol), with the type column first.
        _columnsSimbolos.put("simbol", new TableInfo.Column("simbol", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimbolos.put("tipoInver", new TableInfo.Column("tipoInver", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimbolos.put("descrip", new TableInfo.Column("descrip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSimbolos.put("imagen", new TableInfo.Column("imagen", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSimbolos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSimbolos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSimbolos = new TableInfo("simbolos", _columnsSimbolos, _foreignKeysSimbolos, _indicesSimbolos);
        final TableInfo _existingSimbolos = TableInfo.read(_db, "simbolos");
        if (!_infoSimbolos.equals(_existingSimbolos)) {
          return new RoomOpenHelper.ValidationResult(false, "simbolos(com.bratafen.misacciones.TablaSimb).\n"
                  + " Expected:\n" + _infoSimbolos + "\n"
                  + " Found:\n" + _existingSimbolos);
        }
        final HashMap<String, TableInfo.Column> _columnsCarteras = new HashMap<String, TableInfo.Column>(2);
        // id_cartera is the only key column, so its position is 1.
        _columnsCarteras.put("id_cartera", new TableInfo.Column("id_cartera", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCarteras.put("descr_cartera", new TableInfo.Column("descr_cartera", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCarteras = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCarteras = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCarteras = new TableInfo("carteras", _columnsCarteras, _foreignKeysCarteras, _indicesCarteras);
        final TableInfo _existingCarteras = TableInfo.read(_db, "carteras");
        if (!_infoCarteras.equals(_existingCarteras)) {
          return new RoomOpenHelper.ValidationResult(false, "carteras(com.bratafen.misacciones.TablaCarteras).\n"
                  + " Expected:\n" + _infoCarteras + "\n"
                  + " Found:\n" + _existingCarteras);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7cb381ea645901ec311ea6d9dddca4c6", "308c2e954bf132a9e316475d1f78f96d");
    // Wraps the delegate in a SupportSQLite configuration that uses the file name from the Room
    // configuration. The factory in that configuration decides which concrete helper is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so the list is empty.
    return Arrays.asList();
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless main-thread queries were allowed when the database
    // was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls everything back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `precios`");
      _db.execSQL("DELETE FROM `inver`");
      _db.execSQL("DELETE FROM `simbolos`");
      _db.execSQL("DELETE FROM `carteras`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration specs are needed.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO interface to the converter classes its implementation declares, so Room can
    // check that they were supplied.
    _typeConvertersMap.put(InvestmentDao.class, PortfolioDao.getRequiredConverters());
    return _typeConvertersMap;
  }
}
