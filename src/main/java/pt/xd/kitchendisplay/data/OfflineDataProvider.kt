/*
 * Keeps a local SQLite store of production areas, stages, printers, board zones, users, server
 * settings, items, item compositions and item families, and answers the stage-to-stage workflow
 * questions that are built on it. The class extends a base helper, and its readableDatabase,
 * writableDatabase and context members come from that helper. onCreate builds every table, and
 * onUpgrade applies cumulative steps up to DATABASE_VERSION. Data is usually loaded by reset*
 * methods, which empty a table, followed by insert* or upsert* methods that write with
 * CONFLICT_REPLACE, so a repeated key overwrites its row. Many methods catch exceptions, log them
 * through AppLogger and return a neutral value such as -1, false, null or an empty list, instead
 * of throwing.
 */
package pt.xd.kitchendisplay.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.presentation.ui.orders.preloadOrderDialog
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileItemFamily
import pt.xd.xdmapi.entities.MobileKitchenItem
import pt.xd.xdmapi.entities.MobileKitchenItemComposition
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerSettings
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.entities.ProductionAreaEmployee
import pt.xd.xdmapi.entities.ProductionAreaPrinter
import pt.xd.xdmapi.entities.ProductionAreaStage
import pt.xd.xdmapi.entities.ProductionPrinter
import pt.xd.xdmapi.entities.ProductionStage
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

/**
 * The database file name comes from the Application object for this context, and the schema
 * version comes from DATABASE_VERSION. The base helper compares that version with the installed
 * one to decide whether onCreate or onUpgrade runs.
 */
class OfflineDataProvider(cxt: Context) : pt.xd.xdmapi.OfflineDataProvider(cxt, Application.get(cxt).databaseName, DATABASE_VERSION) {

    companion object {
        private const val TAG = "OfflineDataProvider"
        /**
         * Raising this number makes onUpgrade run with previousVersion set to the installed
         * version. Each new schema step therefore needs its own previousVersion < N guard there,
         * and the matching create method must also produce the new shape for fresh installs.
         */
        private const val DATABASE_VERSION = 4
        /**
         * These three defaults are used both by createBoardZonesTable and by the v2 ALTER
         * statements. This keeps fresh tables and migrated tables on the same column defaults.
         */
        private const val DEFAULT_PRICE_RANGE = 0
        private const val DEFAULT_INITIAL_VALUE = 0
        private const val DEFAULT_FINAL_VALUE = 0

        /**
         * These are the table names used by every query in this class. The item families table is
         * the only one whose column names are written as literals ("_id", "name", "parentid",
         * "visible", "presentationorder") instead of constants.
         */
        object Tables {
            const val PRODUCTION_PRINTERS = "production_printers"
            const val PRODUCTION_AREA = "production_areas"

            const val PRODUCTION_STAGES = "production_stages"
            const val PRODUCTION_AREA_PRINTERS = "production_area_printers"
            const val PRODUCTION_AREA_STAGES = "production_area_stages"
            const val PRODUCTION_AREA_EMPLOYEES = "production_area_employees"
            const val BOARD_ZONES = "board_zones"
            const val USERS = "users"
            const val SERVER_SETTINGS = "server_settings"

            const val ITEMS = "items"
            const val ITEMS_COMPOSITION = "items_compositions"
            const val ITEMS_FAMILIES = "items_families"
        }

        object ProductionAreaColumns {

            const val ID = "id"

            const val NAME = "name"
            /**
             * Stored as INTEGER 0/1. insertProductionArea converts the Boolean to 1 or 0, and
             * readers convert it back with getBooleanOrDefault.
             */
            const val COMPLETES_ORDER_ITEM = "completes_order_item"


        }

        object ProductionStages {
            const val ID = "id"
            const val NAME = "name"
            const val COLOR = "color"
            const val TEXT_COLOR = "text_color"
        }

        object ProductionAreaStages {
            const val PRODUCTION_AREA_ID = "production_area_id"
            const val STAGE_ID = "stage_id"
        }

        object ProductionAreaEmployees {
            const val PRODUCTION_AREA_ID = "production_area_id"
            const val EMPLOYEE_ID = "employee_id"
            /**
             * This is not a column of production_area_employees. It is the alias that
             * getProductionAreaEmployees gives to the joined users.name, so the cursor can be read
             * by this name.
             */
            const val EMPLOYEE_NAME = "employee_name"
        }

        object ProductionPrinters {
            const val ID = "id"
            const val NAME = "name"
        }

        object ProductionAreaPrintersColumns {
            const val PRODUCTION_AREA_ID = "production_area_id"
            const val PRINTER_ID = "printer_id"
            const val PRINT_COPIES = "print_copies"
            const val COMPLETED_LAYOUT = "completed_layout"
            const val COMPLETED_PRINTERS = "completed_printers"
            const val COMPLETED_PRINT_COPIES = "completed_print_copies"
        }

        object BoardZones {
            const val ID = "id"
            const val NAME = "name"
            const val COLOR = "color"
            /**
             * insertBoardZone always writes 1 here, and getAllBoardZones only returns rows where
             * this equals 1.
             */
            const val IS_ACTIVE = "is_active"
            const val PRICE_RANGE = "price_range"
            const val INITIAL_VALUE = "initial_value"
            const val FINAL_VALUE = "final_value"
            const val AUTHORIZED_EMPLOYEES = "authorized_employees"

        }

        object Users {
            const val ID = "id"
            const val NAME = "name"
            const val USERNAME = "username"
            const val IS_ACTIVE = "is_active"
        }

        object ServerSettings {
            const val ID = "id"
            const val NAME = "name"
            const val VALUE = "value"
            const val IS_ACTIVE = "is_active"
        }

        object Items {
            const val ID = "id"
            const val NAME = "name"
            const val FAMILY_ID = "family_id"
            const val TYPE = "type"
            const val PREPARATION_METHOD = "preparation_method"
            const val RESTRICTED_AVAILABILITY = "restrictedavailability"
            /**
             * Holds an epoch-millisecond value. getUnavailableItems compares it with
             * System.currentTimeMillis(), and 0 (the column default) never counts as a future
             * time.
             */
            const val UNAVAILABLE_UNTIL = "unavailableuntil"
        }

        /**
         * These column names are mixed-case, unlike the other tables. SQLite matches column names
         * without regard to case, so the constants must simply be used the same way in the schema
         * and in the queries.
         */
        object ItemsComposition {
            const val ITEM_KEY_ID = "ItemKeyId"
            const val COMPOSITION_KEY_ID = "CompositionKeyId"
            const val DESCRIPTION = "Description"
            const val QUANTITY = "Quantity"
            const val UNITOFSALESHORTNAME = "unitOfSaleShortName"

        }

    }

    /**
     * Runs only when the database file does not exist yet. Every statement uses CREATE TABLE IF
     * NOT EXISTS and no table declares foreign keys, so the calls do not depend on each other's
     * order.
     */
    override fun onCreate(instance: SQLiteDatabase) {
        try {
            createProductionAreasTable(instance)
            createProductionStagesTable(instance)
            createProductionPrintersTable(instance)
            createProductionAreaStagesTable(instance)
            createProductionAreaEmployeesTable(instance)
            createProductionAreaPrintersTable(instance)
            createBoardZonesTable(instance)
            createUsersTable(instance)
            createServerSettingsTable(instance)
            createItemsTable(instance)
            createItemsCompositionTable(instance)
            createItemsFamiliesTable(instance)


        } catch (e: Exception) {
            // The exception is logged and then rethrown, so opening the database fails instead of
            // continuing with a partial schema. SQLiteOpenHelper runs onCreate inside a
            // transaction, and that transaction is rolled back.
            AppLogger.logError(R.string.error, throwable = e)
            throw e
        }
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        previousVersion: Int,
        actualVersion: Int,
    ) {
        // The base helper's upgrade logic runs first, before the steps below. The steps are
        // independent if blocks, not else-ifs, so an install at version 1 opened with version 4
        // runs the v2 board-zone columns, then the v3 item columns, then creates the families
        // table, in that order.
        super.onUpgrade(db, previousVersion, actualVersion)
        if (previousVersion < 2) migrateBoardZonesTableToV2(db)
        if (previousVersion < 3) updateScript3(db)
        // The families table is also created in onCreate. IF NOT EXISTS makes this step harmless
        // when the table is already present.
        if (previousVersion < 4) createItemsFamiliesTable(db)

    }

    /**
     * Executes an ALTER TABLE statement, silently ignoring failures (e.g. column already exists).
     */
    private fun addColumn(database: SQLiteDatabase, sql: String) {
        // All exceptions are swallowed, so a column that already exists does not abort the
        // upgrade. A real SQL error is also hidden here.
        try {
            database.execSQL(sql)
        } catch (_: Exception) {}
    }

    /**
     * Migration to v2: adds the range/value and authorized employees columns to the existing board_zones table.
     * Silently ignores columns that already exist.
     */
    private fun migrateBoardZonesTableToV2(db: SQLiteDatabase) {
        // Each column goes through its own addColumn call, so a column that is already present
        // only skips that one statement and the other three are still attempted. The literal
        // column names must stay equal to the BoardZones constants read by getAllBoardZones.
        addColumn(db, "ALTER TABLE board_zones ADD COLUMN price_range INTEGER NOT NULL DEFAULT $DEFAULT_PRICE_RANGE")
        addColumn(db, "ALTER TABLE board_zones ADD COLUMN initial_value INTEGER NOT NULL DEFAULT $DEFAULT_INITIAL_VALUE")
        addColumn(db, "ALTER TABLE board_zones ADD COLUMN final_value INTEGER NOT NULL DEFAULT $DEFAULT_FINAL_VALUE")
        addColumn(db, "ALTER TABLE board_zones ADD COLUMN authorized_employees TEXT")
    }

    /**
     * The id uses AUTOINCREMENT, but insertProductionPrinter always supplies an explicit id. With
     * CONFLICT_REPLACE, that id decides which row gets overwritten.
     */
    private fun createProductionPrintersTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.PRODUCTION_PRINTERS} (
                ${ProductionPrinters.ID} INTEGER PRIMARY KEY AUTOINCREMENT,
                ${ProductionPrinters.NAME} TEXT NOT NULL
            )""".trimIndent()
        )
    }

    private fun createProductionStagesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.PRODUCTION_STAGES} (
                ${ProductionStages.ID} INTEGER PRIMARY KEY AUTOINCREMENT,
                ${ProductionStages.NAME} TEXT NOT NULL,
                ${ProductionStages.COLOR} TEXT NOT NULL,
                ${ProductionStages.TEXT_COLOR} TEXT NOT NULL
            )""".trimIndent()
        )
    }

    /**
     * The composite primary key allows each (area, stage) pair only once. If a stage list repeats
     * a stage, the CONFLICT_REPLACE insert in upsertProductionAreaStages collapses the repeats
     * into one row.
     */
    private fun createProductionAreaStagesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.PRODUCTION_AREA_STAGES} (
                ${ProductionAreaStages.PRODUCTION_AREA_ID} INTEGER NOT NULL,
                ${ProductionAreaStages.STAGE_ID} INTEGER NOT NULL,
                PRIMARY KEY(${ProductionAreaStages.PRODUCTION_AREA_ID}, ${ProductionAreaStages.STAGE_ID})
            )""".trimIndent()
        )
    }

    /**
     * A UNIQUE constraint takes the place of a primary key here. It still rejects a duplicate
     * (area, employee) pair, and CONFLICT_REPLACE turns such a duplicate into a replacement.
     */
    private fun createProductionAreaEmployeesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.PRODUCTION_AREA_EMPLOYEES} (
                ${ProductionAreaEmployees.PRODUCTION_AREA_ID} INTEGER NOT NULL,
                ${ProductionAreaEmployees.EMPLOYEE_ID} INTEGER NOT NULL,
                UNIQUE(${ProductionAreaEmployees.PRODUCTION_AREA_ID}, ${ProductionAreaEmployees.EMPLOYEE_ID})
            )""".trimIndent()
        )
    }

    /**
     * Rows are keyed by (area, printer), so one area holds at most one configuration per printer.
     * The defaults (1 copy, empty layout, 0, 1 copy) apply only to inserts that leave a column
     * out, and upsertProductionAreaPrinters always sets all of them.
     */
    private fun createProductionAreaPrintersTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.PRODUCTION_AREA_PRINTERS} (
                ${ProductionAreaPrintersColumns.PRODUCTION_AREA_ID} INTEGER NOT NULL,
                ${ProductionAreaPrintersColumns.PRINTER_ID} INTEGER NOT NULL,
                ${ProductionAreaPrintersColumns.PRINT_COPIES} INTEGER NOT NULL DEFAULT 1,
                ${ProductionAreaPrintersColumns.COMPLETED_LAYOUT} TEXT NOT NULL DEFAULT '',
                ${ProductionAreaPrintersColumns.COMPLETED_PRINTERS} INTEGER NOT NULL DEFAULT 0,
                ${ProductionAreaPrintersColumns.COMPLETED_PRINT_COPIES} INTEGER NOT NULL DEFAULT 1,
                PRIMARY KEY (${ProductionAreaPrintersColumns.PRODUCTION_AREA_ID}, ${ProductionAreaPrintersColumns.PRINTER_ID})
            )""".trimIndent()
        )
    }

    /**
     * The id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, and callers always supply it.
     * The workflow queries order areas by this id, so its value sets the order in which areas are
     * visited.
     */
    private fun createProductionAreasTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.PRODUCTION_AREA} (
                ${ProductionAreaColumns.ID} INTEGER PRIMARY KEY,
                ${ProductionAreaColumns.NAME} TEXT NOT NULL,
                ${ProductionAreaColumns.COMPLETES_ORDER_ITEM} INTEGER NOT NULL DEFAULT 0
            )""".trimIndent()
        )
    }

    /**
     * color may be NULL, but insertBoardZone stores an empty string. authorized_employees is kept
     * as a single TEXT value exactly as the zone object provides it.
     */
    private fun createBoardZonesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.BOARD_ZONES} (
                ${BoardZones.ID} INTEGER PRIMARY KEY,
                ${BoardZones.NAME} TEXT NOT NULL,
                ${BoardZones.COLOR} TEXT,
                ${BoardZones.IS_ACTIVE} INTEGER NOT NULL DEFAULT 1,
                ${BoardZones.PRICE_RANGE} INTEGER NOT NULL DEFAULT $DEFAULT_PRICE_RANGE,
                ${BoardZones.INITIAL_VALUE} INTEGER NOT NULL DEFAULT $DEFAULT_INITIAL_VALUE,
                ${BoardZones.FINAL_VALUE} INTEGER NOT NULL DEFAULT $DEFAULT_FINAL_VALUE,
                ${BoardZones.AUTHORIZED_EMPLOYEES} TEXT
            )""".trimIndent()
        )
    }

    private fun createUsersTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.USERS} (
                ${Users.ID} INTEGER PRIMARY KEY,
                ${Users.NAME} TEXT NOT NULL,
                ${Users.USERNAME} TEXT,
                ${Users.IS_ACTIVE} INTEGER NOT NULL DEFAULT 1
            )""".trimIndent()
        )
    }

    private fun createServerSettingsTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.SERVER_SETTINGS} (
                ${ServerSettings.ID} INTEGER PRIMARY KEY,
                ${ServerSettings.NAME} TEXT NOT NULL,
                ${ServerSettings.VALUE} TEXT,
                ${ServerSettings.IS_ACTIVE} INTEGER NOT NULL DEFAULT 1
            )""".trimIndent()
        )
    }

    /**
     * The item id is TEXT, unlike the integer ids of the other tables, so lookups bind it as a
     * string. family_id 0 is the default, and the family queries treat 0 as "no family".
     */
    private fun createItemsTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.ITEMS} (
                ${Items.ID} TEXT PRIMARY KEY,
                ${Items.NAME} TEXT,
                ${Items.FAMILY_ID} INTEGER DEFAULT 0,
                ${Items.TYPE} INTEGER DEFAULT 0,
                ${Items.PREPARATION_METHOD} TEXT,
                ${Items.RESTRICTED_AVAILABILITY} INTEGER NOT NULL DEFAULT 0,
                ${Items.UNAVAILABLE_UNTIL} INTEGER  NOT NULL DEFAULT 0
            )""".trimIndent()
        )

    }

    /**
     * Built by string concatenation with literal column names. The queries in getItemFamilies and
     * getFamiliesWithNamesFromItems depend on "_id" and "name" staying as written here.
     */
    private fun createItemsFamiliesTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS " +
                    Tables.ITEMS_FAMILIES
                    + "(" + "_id" + " INTEGER PRIMARY KEY,"
                    + "name" + " TEXT,"
                    + "parentid" + " INTEGER DEFAULT 0,"
                    + "visible" + " INTEGER DEFAULT 1,"
                    + "presentationorder" + " INTEGER DEFAULT 0)"
        )

    }

    /**
     * The primary key (item, composition) allows one row per component of an item. A repeated
     * component in a datasheet replaces the earlier row instead of adding a second one.
     */
    private fun createItemsCompositionTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ${Tables.ITEMS_COMPOSITION} (
                ${ItemsComposition.ITEM_KEY_ID} TEXT,
                ${ItemsComposition.COMPOSITION_KEY_ID} TEXT,
                ${ItemsComposition.DESCRIPTION} TEXT,
                ${ItemsComposition.QUANTITY} REAL,
                ${ItemsComposition.UNITOFSALESHORTNAME} TEXT,
                PRIMARY KEY(${ItemsComposition.ITEM_KEY_ID}, ${ItemsComposition.COMPOSITION_KEY_ID})
            )""".trimIndent()
        )
    }

    // =================== CRUD OPERATIONS ===================

    // Special query methods
    fun getProductionAreas(): List<ProductionArea> =
        readableDatabase.rawQuery(
            """SELECT ${ProductionAreaColumns.ID}, ${ProductionAreaColumns.NAME}, ${ProductionAreaColumns.COMPLETES_ORDER_ITEM} FROM ${Tables.PRODUCTION_AREA} ORDER BY ${ProductionAreaColumns.NAME}""",
            null
        ).use { cursor ->
            buildList {
                // The rows come back sorted by area name. This method has no try/catch, so a
                // database error reaches the caller.
                while (cursor.moveToNext()) {
                    add(
                        ProductionArea(
                            cursor.getIntOrDefault(ProductionAreaColumns.ID),
                            cursor.getStringOrDefault(ProductionAreaColumns.NAME),
                            cursor.getBooleanOrDefault(ProductionAreaColumns.COMPLETES_ORDER_ITEM)
                        )
                    )
                }
            }
        }

    /**
     * The INNER JOIN drops any link row whose stage id has no matching production_stages row. The
     * areaId argument is copied into each result because the query does not select it.
     */
    fun getProductionAreaStages(areaId: Int): List<ProductionAreaStage> =
        readableDatabase.rawQuery(
            """
            SELECT ${ProductionAreaStages.STAGE_ID}, ${ProductionStages.NAME}, ${ProductionStages.COLOR}, ${ProductionStages.TEXT_COLOR}
            FROM ${Tables.PRODUCTION_AREA_STAGES}
            INNER JOIN ${Tables.PRODUCTION_STAGES} ON ${ProductionAreaStages.STAGE_ID}=${ProductionStages.ID}
            WHERE ${ProductionAreaStages.PRODUCTION_AREA_ID}=?
            """.trimIndent(),
            arrayOf(areaId.toString())
        ).use { cursor ->
            buildList {
                // The returned list's order is the order of this cursor.
                // findNextStageInGlobalWorkflow uses positions in this list to pick the stage that
                // follows.
                while (cursor.moveToNext()) {
                    add(
                        ProductionAreaStage(
                            cursor.getIntOrDefault(ProductionAreaStages.STAGE_ID),
                            areaId,
                            cursor.getStringOrDefault(ProductionStages.NAME),
                            cursor.getStringOrDefault(ProductionStages.COLOR),
                            cursor.getStringOrDefault(ProductionStages.TEXT_COLOR)
                        )
                    )
                }
            }
        }

    /**
     * Sorting by area and then by stage keeps each area's stages together in ascending stage-id
     * order. The pas and ps aliases remove the ambiguity between the two tables' id-like columns.
     */
    fun getAllProductionAreaStages(): List<ProductionAreaStage> =
        readableDatabase.rawQuery(
            """
            SELECT
                pas.${ProductionAreaStages.PRODUCTION_AREA_ID},
                pas.${ProductionAreaStages.STAGE_ID},
                ps.${ProductionStages.NAME},
                ps.${ProductionStages.COLOR},
                ps.${ProductionStages.TEXT_COLOR}
            FROM ${Tables.PRODUCTION_AREA_STAGES} pas
            INNER JOIN ${Tables.PRODUCTION_STAGES} ps ON pas.${ProductionAreaStages.STAGE_ID} = ps.${ProductionStages.ID}
            ORDER BY pas.${ProductionAreaStages.PRODUCTION_AREA_ID}, pas.${ProductionAreaStages.STAGE_ID}
            """.trimIndent(),
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ProductionAreaStage(
                            cursor.getIntOrDefault(ProductionAreaStages.STAGE_ID),
                            cursor.getIntOrDefault(ProductionAreaStages.PRODUCTION_AREA_ID),
                            cursor.getStringOrDefault(ProductionStages.NAME),
                            cursor.getStringOrDefault(ProductionStages.COLOR),
                            cursor.getStringOrDefault(ProductionStages.TEXT_COLOR)
                        )
                    )
                }
            }
        }

    /**
     * All existing stage links of the area are deleted first, and then the given stages are
     * inserted. The result is that the area ends up with exactly the given set, and an empty list
     * leaves it with no stages. Returns true when no exception occurred.
     */
    fun upsertProductionAreaStages(stages: List<ProductionAreaStage>, areaId: Int): Boolean =
        try {
            writableDatabase
                .delete(Tables.PRODUCTION_AREA_STAGES, "${ProductionAreaStages.PRODUCTION_AREA_ID}=?", arrayOf(areaId.toString()))
            stages.forEach { stage ->
                val values = ContentValues().apply {
                    put(ProductionAreaStages.PRODUCTION_AREA_ID, areaId)
                    put(ProductionAreaStages.STAGE_ID, stage.id)
                }
                writableDatabase.insertWithOnConflict(
                    Tables.PRODUCTION_AREA_STAGES,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            true
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            false
        }

    /**
     * The INNER JOIN with users drops assigned employee ids that have no users row. The remaining
     * employees come back sorted by user name. If an error happens partway, the employees
     * collected so far are still returned.
     */
    fun getProductionAreaEmployees(areaId: Int): List<ProductionAreaEmployee> {
        val employees = mutableListOf<ProductionAreaEmployee>()
        try {
            val query = """
            SELECT
                pae.${ProductionAreaEmployees.EMPLOYEE_ID},
                u.${Users.NAME} AS ${ProductionAreaEmployees.EMPLOYEE_NAME}
            FROM ${Tables.PRODUCTION_AREA_EMPLOYEES} pae
            INNER JOIN ${Tables.USERS} u ON pae.${ProductionAreaEmployees.EMPLOYEE_ID} = u.${Users.ID}
            WHERE pae.${ProductionAreaEmployees.PRODUCTION_AREA_ID} = ?
            ORDER BY u.${Users.NAME} ASC
        """.trimIndent()

            readableDatabase.rawQuery(query, arrayOf(areaId.toString())).use { cursor ->
                while (cursor.moveToNext()) {
                    employees.add(
                        ProductionAreaEmployee(
                            employeeId = cursor.getIntOrDefault(ProductionAreaEmployees.EMPLOYEE_ID),
                            employeeName = cursor.getStringOrDefault(ProductionAreaEmployees.EMPLOYEE_NAME),
                            productionAreaId = areaId
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(pt.xd.kitchendisplay.R.string.error_get_production_area_employees, areaId.toString(), throwable = e)
        }
        return employees
    }

    /**
     * Unlike the stage and printer replacements, the delete and the inserts here share one
     * transaction. If any insert throws, setTransactionSuccessful is skipped, endTransaction rolls
     * back, and the area keeps its previous employees.
     */
    fun upsertProductionAreaEmployees(employees: List<Int>, areaId: Int): Boolean {
        return try {
            writableDatabase.beginTransaction()
            try {
                // Delete existing assigned employees
                writableDatabase.delete(Tables.PRODUCTION_AREA_EMPLOYEES, "${ProductionAreaEmployees.PRODUCTION_AREA_ID}=?", arrayOf(areaId.toString()))
                // Insert new assigned employees
                for (employeeId in employees) {
                    val employeeContentValues = ContentValues().apply {
                        put(ProductionAreaEmployees.PRODUCTION_AREA_ID, areaId)
                        put(ProductionAreaEmployees.EMPLOYEE_ID, employeeId)
                    }
                    writableDatabase.insertWithOnConflict(
                        Tables.PRODUCTION_AREA_EMPLOYEES,
                        null,
                        employeeContentValues,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                writableDatabase.setTransactionSuccessful()
                // The value true is produced before the finally block runs. If endTransaction
                // itself throws, the outer catch returns false instead.
                true
            } finally {
                writableDatabase.endTransaction()
            }
        } catch (e: Exception) {
            AppLogger.logError(pt.xd.kitchendisplay.R.string.error_upsert_production_area_employees, areaId.toString(), throwable = e)
            false
        }
    }

    fun resetBoardsZones() {
        try {
            writableDatabase.delete(Tables.BOARD_ZONES, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.errorimportingdata,throwable = e)
        }
    }

    /**
     * color is always an empty string and is_active is always 1. Because getAllBoardZones filters
     * on is_active = 1, every zone written here is returned by it. A zone with an existing id
     * replaces the old row.
     */
    fun insertBoardZone(zone: MobileBoardZone) {
        try {
            val values = ContentValues().apply {
                put(BoardZones.ID, zone.id)
                put(BoardZones.NAME, zone.name)
                put(BoardZones.COLOR, "")
                put(BoardZones.IS_ACTIVE, 1)
                put(BoardZones.PRICE_RANGE, zone.priceRange)
                put(BoardZones.INITIAL_VALUE, zone.initialValue)
                put(BoardZones.FINAL_VALUE, zone.finalValue)
                put(BoardZones.AUTHORIZED_EMPLOYEES, zone.authorizedEmployees)
            }
            writableDatabase.insertWithOnConflict(
                Tables.BOARD_ZONES,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, throwable = e)
        }
    }

    /**
     * The filter is bound as the string "1" and compared with the INTEGER column, so SQLite's type
     * affinity makes active rows match. The color column is selected but not mapped into
     * MobileBoardZone.
     */
    fun getAllBoardZones(): List<MobileBoardZone> {
        val boardsZones = mutableListOf<MobileBoardZone>()

        try {
            val database = readableDatabase
            val cursor = database.query(
                Tables.BOARD_ZONES,
                arrayOf(
                    BoardZones.ID, BoardZones.NAME, BoardZones.COLOR, BoardZones.IS_ACTIVE,
                    BoardZones.PRICE_RANGE, BoardZones.INITIAL_VALUE, BoardZones.FINAL_VALUE, BoardZones.AUTHORIZED_EMPLOYEES
                ),
                "${BoardZones.IS_ACTIVE} = ?",
                arrayOf("1"),
                null, null,
                "${BoardZones.ID} ASC"
            )

            cursor.use {
                while (it.moveToNext()) {
                    boardsZones.add(
                        MobileBoardZone(
                            id = it.getIntOrDefault(BoardZones.ID),
                            name = it.getStringOrDefault(BoardZones.NAME),
                            priceRange = it.getIntOrDefault(BoardZones.PRICE_RANGE),
                            initialValue = it.getIntOrDefault(BoardZones.INITIAL_VALUE),
                            finalValue = it.getIntOrDefault(BoardZones.FINAL_VALUE),
                            authorizedEmployees = it.getNullableStringOrDefault(BoardZones.AUTHORIZED_EMPLOYEES)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, throwable = e)
        }

        return boardsZones
    }

    fun resetUsers() {
        try {
            writableDatabase.delete(Tables.USERS, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * username is always stored empty and is_active is always 1, so every user written here
     * appears in getAllUsers.
     */
    fun insertUser(user: MobileUser) {
        try {
            val userContentValues = ContentValues().apply {
                put(Users.ID, user.id)
                put(Users.NAME, user.name)
                put(Users.USERNAME, "")
                put(Users.IS_ACTIVE, 1)
            }
            writableDatabase.insertWithOnConflict(
                Tables.USERS,
                null,
                userContentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Responsible cook of the order and the cooks offered for its production area.
     */
    suspend fun loadCooksForArea(
        order: MobileKitchenOrder,
        ordersRepository: IOrdersRepository,
        context: Context
    ): Pair<ProductionAreaEmployee?, List<ProductionAreaEmployee>> =
        preloadOrderDialog(order, ordersRepository, context, this)

    /**
     * The users are wrapped as ProductionAreaEmployee with productionAreaId 0, because this list
     * is not tied to any area. Only rows with is_active = 1 are read, sorted by name.
     */
    fun getAllUsers(): List<ProductionAreaEmployee> {
        val users = mutableListOf<ProductionAreaEmployee>()
        try {
            val query = """
            SELECT ${Users.ID}, ${Users.NAME}
            FROM ${Tables.USERS}
            WHERE ${Users.IS_ACTIVE} = 1
            ORDER BY ${Users.NAME}
        """.trimIndent()

            readableDatabase.rawQuery(query, null).use { cursor ->
                while (cursor.moveToNext()) {

                    users.add(
                        ProductionAreaEmployee(
                            employeeId = cursor.getIntOrDefault(Users.ID),
                            employeeName = cursor.getStringOrDefault(Users.NAME),
                            productionAreaId = 0
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(pt.xd.kitchendisplay.R.string.error_loading_all_users, throwable = e)
        }
        return users
    }

    fun resetServerSettings() {
        try {
            writableDatabase.delete(Tables.SERVER_SETTINGS, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * The id is always 0, so with CONFLICT_REPLACE the table keeps at most one row. Each call
     * overwrites it. name holds settings.toString() and value is always an empty string.
     */
    fun insertServerSettings(settings: MobileServerSettings) {
        try {
            val serverSettingsContentValues = ContentValues().apply {
                put(ServerSettings.ID, 0)
                put(ServerSettings.NAME, settings.toString())
                put(ServerSettings.VALUE, "")
                put(ServerSettings.IS_ACTIVE, 1)
            }
            writableDatabase.insertWithOnConflict(
                Tables.SERVER_SETTINGS, null, serverSettingsContentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Clears the area table together with its three link tables, so no stage, employee or printer
     * link is left pointing to a removed area. When clearAllData calls this, the deletes run
     * inside its transaction on the same connection.
     */
    fun resetProductionArea() {
        try {
            writableDatabase.delete(Tables.PRODUCTION_AREA, null, null)
            writableDatabase.delete(Tables.PRODUCTION_AREA_STAGES, null, null)
            writableDatabase.delete(Tables.PRODUCTION_AREA_EMPLOYEES, null, null)
            writableDatabase.delete(Tables.PRODUCTION_AREA_PRINTERS, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    fun removeDemoSeededData() {
        // The placeholder count in each IN clause below must match these array sizes: two for
        // areas and three for stages, printers and zones. A different count makes the delete fail,
        // and the whole transaction rolls back.
        val seededAreaIds = arrayOf("9210", "9211")
        val seededStageIds = arrayOf("9201", "9202", "9203")
        val seededPrinterIds = arrayOf("9301", "9302", "9303")
        val seededZoneIds = arrayOf("9401", "9402", "9403")
        try {
            writableDatabase.beginTransaction()
            try {
                // Link rows that refer to the listed areas are deleted before the areas
                // themselves, so no link is left for a removed area.
                writableDatabase.delete(Tables.PRODUCTION_AREA_PRINTERS, "${ProductionAreaPrintersColumns.PRODUCTION_AREA_ID} IN (?,?)", seededAreaIds)
                writableDatabase.delete(Tables.PRODUCTION_AREA_STAGES, "${ProductionAreaStages.PRODUCTION_AREA_ID} IN (?,?)", seededAreaIds)
                writableDatabase.delete(Tables.PRODUCTION_AREA_EMPLOYEES, "${ProductionAreaEmployees.PRODUCTION_AREA_ID} IN (?,?)", seededAreaIds)
                writableDatabase.delete(Tables.PRODUCTION_AREA, "${ProductionAreaColumns.ID} IN (?,?)", seededAreaIds)
                writableDatabase.delete(Tables.PRODUCTION_STAGES, "${ProductionStages.ID} IN (?,?,?)", seededStageIds)
                writableDatabase.delete(Tables.PRODUCTION_PRINTERS, "${ProductionPrinters.ID} IN (?,?,?)", seededPrinterIds)
                writableDatabase.delete(Tables.BOARD_ZONES, "${BoardZones.ID} IN (?,?,?)", seededZoneIds)
                // Reached only if all seven deletes succeed. Otherwise endTransaction rolls every
                // delete back, and the catch below only logs the error.
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Returns the row id from insertWithOnConflict, which is -1 when the insert fails, or -1 from
     * the catch. A production area with an existing id is replaced by the new values.
     */
    fun insertProductionArea(area: ProductionArea): Long =
        try {
            val productionAreaValues = ContentValues().apply {
                put(ProductionAreaColumns.ID, area.id)
                put(ProductionAreaColumns.NAME, area.name)
                put(ProductionAreaColumns.COMPLETES_ORDER_ITEM, if (area.completesOrderItem) 1 else 0)
            }
            val rowId = writableDatabase.insertWithOnConflict(
                Tables.PRODUCTION_AREA,
                null,
                productionAreaValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            rowId
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            -1
        }

    /**
     * The steps run in order: the area row, then stages, then employees, then printers. A null
     * list leaves that part's existing rows untouched. An empty list clears them, because each
     * replace method deletes first. A failing step throws, the catch logs it and -1 is returned,
     * but rows written by earlier steps stay, since there is no transaction around this sequence.
     */
    fun insertProductionAreaFullObject(area: ProductionArea): Long {
        var rowId = -1L
        try {
            val insertedRowId = insertProductionArea(area)
            if (insertedRowId == -1L) {
                throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_production_area, area.id))
            }

            // Handle stages
            area.stages?.let { stages ->
                if (!upsertProductionAreaStages(stages, area.id)) {
                    throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_production_area_stages, area.id))
                }
            }

            // Handle employees
            area.assignedEmployees?.let { assignedEmployeesIds ->
                if (!upsertProductionAreaEmployees(assignedEmployeesIds, area.id)) {
                    throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_production_area_employees, area.id))
                }
            }

            // Handle printers configuration
            area.printersConfiguration?.let { printersConfigs ->
                if (!replaceProductionAreaPrinters(area.id, printersConfigs)) {
                    throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_production_area_printers, area.id))
                }
            }

            // rowId is only set here, after every step has succeeded. Any failure therefore
            // returns the initial -1, not the id of the area row that may already have been
            // written.
            rowId = insertedRowId
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
        return rowId
    }

    fun replaceProductionAreaPrinters(
        areaId: Int,
        list: List<ProductionAreaPrinter>,
    ): Boolean =
        try {
            // Deleting all of the area's printer rows first means printers missing from the new
            // list are removed. A printer that is in both the old and the new list gets the new
            // values.
            writableDatabase.delete(
                Tables.PRODUCTION_AREA_PRINTERS,
                "${ProductionAreaPrintersColumns.PRODUCTION_AREA_ID}=?",
                arrayOf(areaId.toString())
            )
            upsertProductionAreaPrinters(list, areaId)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            false
        }

    /**
     * This call does not delete anything itself. Printers already stored for the area but missing
     * from the list are kept, and listed printers overwrite their (area, printer) row.
     */
    fun upsertProductionAreaPrinters(
        list: List<ProductionAreaPrinter>,
        areaId: Int,
    ): Boolean =
        try {
            list.forEach { printerConfig ->
                val contentValues = ContentValues().apply {
                    put(ProductionAreaPrintersColumns.PRODUCTION_AREA_ID, areaId)
                    put(ProductionAreaPrintersColumns.PRINTER_ID, printerConfig.printerId)
                    put(ProductionAreaPrintersColumns.PRINT_COPIES, printerConfig.printCopies)
                    put(ProductionAreaPrintersColumns.COMPLETED_LAYOUT, printerConfig.completedLayout)
                    put(ProductionAreaPrintersColumns.COMPLETED_PRINTERS, printerConfig.completedPrinters)
                    put(ProductionAreaPrintersColumns.COMPLETED_PRINT_COPIES, printerConfig.completedPrintCopies)
                }
                writableDatabase.insertWithOnConflict(
                    Tables.PRODUCTION_AREA_PRINTERS,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            true
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            false
        }

    /**
    Returns ArrayList<Boolean> of size 20 where index i corresponds to printer i+1.
    Value is true if printer is assigned to area
     */
    fun getProductionAreaPrintersBoolArray(areaId: Int): ArrayList<Boolean> {
        // The list is pre-filled with 20 false entries. A printer id p in 1..20 sets index p-1, so
        // printer 3 sets index 2. Ids outside 1..20, including a 0 from a missing value, are
        // ignored. This method has no try/catch, so database errors reach the caller.
        val assignedPrinters = ArrayList<Boolean>(20).apply { repeat(20) { add(false) } }

        readableDatabase.rawQuery("""
            SELECT ${ProductionAreaPrintersColumns.PRINTER_ID}
            FROM ${Tables.PRODUCTION_AREA_PRINTERS}
            WHERE ${ProductionAreaPrintersColumns.PRODUCTION_AREA_ID}=?
            ORDER BY ${ProductionAreaPrintersColumns.PRINTER_ID} ASC""".trimIndent()
            , arrayOf(areaId.toString())
        ).use { cursor ->
                while (cursor.moveToNext()) {
                    val printerId = cursor.getIntOrDefault(ProductionAreaPrintersColumns.PRINTER_ID)
                    // Set the index corresponding to printerId to true (array is 0-based)
                    if (printerId in 1..20)  assignedPrinters[printerId - 1] = true

                }
            }

        return assignedPrinters
    }

    /**
     * Returns one entry per configured printer, in ascending printer id. Errors are not caught
     * here, and hasProductionAreaPrintersConfigured, which only tests whether this list is empty,
     * passes them on to its caller as well.
     */
    fun getProductionAreaPrinters(areaId: Int): List<ProductionAreaPrinter> =
        readableDatabase.rawQuery(
            """
            SELECT
                ${ProductionAreaPrintersColumns.PRINTER_ID},
                ${ProductionAreaPrintersColumns.PRINT_COPIES},
                ${ProductionAreaPrintersColumns.COMPLETED_LAYOUT},
                ${ProductionAreaPrintersColumns.COMPLETED_PRINTERS},
                ${ProductionAreaPrintersColumns.COMPLETED_PRINT_COPIES}
            FROM ${Tables.PRODUCTION_AREA_PRINTERS}
            WHERE ${ProductionAreaPrintersColumns.PRODUCTION_AREA_ID}=?
            ORDER BY ${ProductionAreaPrintersColumns.PRINTER_ID} ASC
        """.trimIndent(), arrayOf(areaId.toString())
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ProductionAreaPrinter(
                            printerId = cursor.getIntOrDefault(ProductionAreaPrintersColumns.PRINTER_ID),
                            printCopies = cursor.getIntOrDefault(ProductionAreaPrintersColumns.PRINT_COPIES),
                            completedLayout = cursor.getStringOrDefault(ProductionAreaPrintersColumns.COMPLETED_LAYOUT),
                            completedPrinters = cursor.getIntOrDefault(ProductionAreaPrintersColumns.COMPLETED_PRINTERS),
                            completedPrintCopies = cursor.getIntOrDefault(ProductionAreaPrintersColumns.COMPLETED_PRINT_COPIES)
                    )) }
            }
        }


    fun hasProductionAreaPrintersConfigured(areaId: Int): Boolean {
        return getProductionAreaPrinters(areaId).isNotEmpty()
    }

    // Individual insert methods for each table
    fun resetProductionStages() {
        try {
            writableDatabase.delete(Tables.PRODUCTION_STAGES, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Like the other insert methods, this returns the new row id, or -1 from either
     * insertWithOnConflict or the catch. An existing stage id is replaced with the new name and
     * colors.
     */
    fun insertProductionStage(data: ProductionStage): Long =
        try {
            val productionStageValues = ContentValues().apply {
                put(ProductionStages.ID, data.id)
                put(ProductionStages.NAME, data.name)
                put(ProductionStages.COLOR, data.color)
                put(ProductionStages.TEXT_COLOR, data.textColor)
            }
            writableDatabase.insertWithOnConflict(
                Tables.PRODUCTION_STAGES,
                null,
                productionStageValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            -1
        }

    fun resetProductionPrinters() {
        try {
            writableDatabase.delete(Tables.PRODUCTION_PRINTERS, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    fun insertProductionPrinter(data: ProductionPrinter)  {
        try {
            val productionPrinterContentValues = ContentValues().apply {
                put(ProductionPrinters.ID, data.id)
                // A null printer name is stored as an empty string, because the name column is NOT
                // NULL.
                put(ProductionPrinters.NAME, data.name?: "")
            }
            writableDatabase.insertWithOnConflict(
                Tables.PRODUCTION_PRINTERS,
                null,
                productionPrinterContentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Clears all tables except the item families
     */
    fun clearAllData() {
        try {
            writableDatabase.apply {
                beginTransaction()
                try {
                    // resetProductionArea and resetItems catch and log their own exceptions. A
                    // failure inside them does not stop the remaining deletes, and the transaction
                    // is still committed. Only an exception thrown by the direct delete calls here
                    // skips setTransactionSuccessful and rolls everything back.
                    resetProductionArea()
                    delete(Tables.PRODUCTION_STAGES, null, null)
                    delete(Tables.PRODUCTION_PRINTERS, null, null)
                    delete(Tables.BOARD_ZONES, null, null)
                    delete(Tables.USERS, null, null)
                    delete(Tables.SERVER_SETTINGS, null, null)
                    resetItems()
                    setTransactionSuccessful()

                } finally {
                    endTransaction()
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Items and their compositions are cleared together, so no composition row is left for an item
     * that no longer exists. Item families are kept.
     */
    fun resetItems() {
        try {
            writableDatabase.delete(Tables.ITEMS, null, null)
            writableDatabase.delete(Tables.ITEMS_COMPOSITION, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    fun resetItemFamilies() {
        try {
            writableDatabase.delete(Tables.ITEMS_FAMILIES, null, null)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
    }

    /**
     * Inserts an item family into the database
     */
    fun insertItemFamily(family: MobileItemFamily): Long {
        return try {
            // The ContentValues come from MobileItemFamily.getValues. A family with an existing
            // key replaces its row.
            val values = MobileItemFamily.getValues(family)
            writableDatabase.insertWithOnConflict(
                Tables.ITEMS_FAMILIES,
                null, values, SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            -1
        }
    }

    /**
     * Only _id, name, parentid and visible are selected, sorted by name. Each row is turned into a
     * family by MobileItemFamily.fromCursor.
     */
    fun getItemFamilies(): List<MobileItemFamily> =
        try {
            val query = """
                SELECT _id,
                       name,
                       parentid,
                       visible
                FROM ${Tables.ITEMS_FAMILIES}
                ORDER BY name
            """.trimIndent()
            readableDatabase.rawQuery(query, null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(MobileItemFamily.fromCursor(cursor)) }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }

    /**
     * Lists the distinct family ids that are really used by items, in ascending order. Items with
     * family_id 0, the column default, are excluded.
     */
    fun getDistinctFamilyIdsFromItems(): List<Int> =
        try {
            val query = """
                SELECT DISTINCT ${Items.FAMILY_ID}
                FROM ${Tables.ITEMS}
                WHERE ${Items.FAMILY_ID} != 0
                ORDER BY ${Items.FAMILY_ID}
            """.trimIndent()
            readableDatabase.rawQuery(query, null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getIntOrDefault(Items.FAMILY_ID)) }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }

    fun getFamiliesWithNamesFromItems(): List<Pair<Int, String>> =
        try {
            // The LEFT JOIN keeps family ids that have no row in items_families, and COALESCE
            // gives them an empty name. Because the sort uses that empty name, those ids come
            // first, ordered by id, before the named families.
            val query = """
                SELECT DISTINCT i.${Items.FAMILY_ID}, COALESCE(f.name, '') as family_name
                FROM ${Tables.ITEMS} i
                LEFT JOIN ${Tables.ITEMS_FAMILIES} f ON i.${Items.FAMILY_ID} = f._id
                WHERE i.${Items.FAMILY_ID} != 0
                ORDER BY family_name, i.${Items.FAMILY_ID}
            """.trimIndent()
            readableDatabase.rawQuery(query, null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val familyId = cursor.getIntOrDefault(Items.FAMILY_ID)
                        // An empty name, whether missing or stored as '', is replaced by a display
                        // label built from the id. Family 7 without a name becomes the pair (7,
                        // "Família 7").
                        val familyName = cursor.getStringOrDefault("family_name").ifEmpty { "Família $familyId" }
                        add(Pair(familyId, familyName))
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }

    /**
     * Null name and null preparation method are stored as empty strings. An item with an existing
     * text id is replaced with all the new column values, including the availability fields.
     */
    private fun insertItem(item: MobileKitchenItem): Long =
        try {
            val itemContentValues = ContentValues().apply {
                put(Items.ID, item.id)
                put(Items.NAME, item.name?: "")
                put(Items.FAMILY_ID, item.familyId)
                put(Items.TYPE, item.type)
                put(Items.PREPARATION_METHOD, item.preparationMode ?:"")
                put(Items.RESTRICTED_AVAILABILITY, item.restrictedAvailability)
                put(Items.UNAVAILABLE_UNTIL, item.unavailableUntil)
            }
            writableDatabase.insertWithOnConflict(
                Tables.ITEMS,
                null,
                itemContentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            -1
        }

    /**
     * Each composition is written by its (item, composition) key, so a repeated component
     * overwrites the earlier row. Compositions already stored for the item but not in this list
     * are left as they are.
     */
    private fun upsertItemCompositions(compositions: List<MobileKitchenItemComposition>): Boolean =
        try {
            compositions.forEach { comp ->
                val compositionContentValues = ContentValues().apply {
                    put(ItemsComposition.ITEM_KEY_ID, comp.itemKeyId)
                    put(ItemsComposition.COMPOSITION_KEY_ID, comp.compositionKeyId)
                    put(ItemsComposition.DESCRIPTION, comp.description?:"")
                    put(ItemsComposition.QUANTITY, comp.quantity)
                    put(ItemsComposition.UNITOFSALESHORTNAME, comp.unitOfSaleShortName)
                }
                writableDatabase.insertWithOnConflict(
                    Tables.ITEMS_COMPOSITION,
                    null,
                    compositionContentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            true
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            false
        }

    /**
     * Unlike upsertMobileKitchenItem, this method does not delete the item's old compositions
     * before writing and does not use a transaction. A null or empty datasheet leaves the stored
     * compositions unchanged, and a failed composition write leaves the item row in place while -1
     * is returned.
     */
    fun insertItemFullObject(item: MobileKitchenItem): Long {
        var rowId = -1L
        try {
            val insertedRowId = insertItem(item)
            if (insertedRowId == -1L) {
                throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_mobile_kitchen_item, item.id?:""))
            }

            item.itemDatasheet?.let { itemDatasheet ->
                if (itemDatasheet.isNotEmpty()) {
                    if (!upsertItemCompositions(itemDatasheet)) {
                        throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_mobile_kitchen_item_compositions, item.id?:""))
                    }
                }
            }

            rowId = insertedRowId
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
        }
        return rowId
    }

    // Alias of insertItemFullObject
    fun insertMobileKitchenItemFullObject(item: MobileKitchenItem): Long =
        insertItemFullObject(item)

    // Returns the total number of items stored in the DB
    fun getItemsCount(): Int {
        // COUNT(*) always returns exactly one row, so the 0 branch of the cursor check only
        // matters if moveToFirst fails. 0 is also returned after a logged error.
        return try {
            readableDatabase.rawQuery("SELECT COUNT(*) FROM ${Tables.ITEMS}", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            0
        }
    }

    /**
     * Returns the number of items with a valid (non-zero) family_id
     */
    fun getItemsWithFamilyCount(): Int {
        // Counts the same rows that getDistinctFamilyIdsFromItems groups: items whose family_id is
        // not 0.
        return try {
            readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM ${Tables.ITEMS} WHERE ${Items.FAMILY_ID} != 0", null
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            0
        }
    }

    fun getAllItems(): List<MobileKitchenItem> =
        try {
            val query = """
            SELECT 
                ${Items.ID}, 
                ${Items.NAME}, 
                ${Items.FAMILY_ID}, 
                ${Items.TYPE}, 
                ${Items.PREPARATION_METHOD}, 
                ${Items.RESTRICTED_AVAILABILITY}, 
                ${Items.UNAVAILABLE_UNTIL}
            FROM ${Tables.ITEMS}
        """.trimIndent()

            // There is no ORDER BY, so items come back in whatever order SQLite returns them. The
            // last two constructor arguments are passed by name and the first five by position.
            readableDatabase.rawQuery(query, null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            MobileKitchenItem(
                                cursor.getStringOrDefault(Items.ID),
                                cursor.getStringOrDefault(Items.NAME),
                                cursor.getIntOrDefault(Items.FAMILY_ID),
                                cursor.getIntOrDefault(Items.TYPE),
                                cursor.getStringOrDefault(Items.PREPARATION_METHOD),
                                restrictedAvailability = cursor.getIntOrDefault(Items.RESTRICTED_AVAILABILITY),
                                unavailableUntil = cursor.getLongOrDefault(Items.UNAVAILABLE_UNTIL)
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }

    fun getItemName(itemId: String): String {
        return try {
            // Returns "" both when the id is not found and after an error, so callers cannot tell
            // either case apart from an item stored with an empty name. insertItem stores a null
            // name as "" as well.
            val query = "SELECT ${Items.NAME} FROM ${Tables.ITEMS} WHERE ${Items.ID} = ?"
            readableDatabase.rawQuery(query, arrayOf(itemId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getStringOrDefault(Items.NAME)
                } else {
                    ""
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            ""
        }
    }

    fun getItemPreparationMethod(itemId: String): String {
        return try {
            // Same pattern as getItemName: a missing item, an error and an empty stored method all
            // produce "".
            val query = "SELECT ${Items.PREPARATION_METHOD} FROM ${Tables.ITEMS} WHERE ${Items.ID} = ?"
            readableDatabase.rawQuery(query, arrayOf(itemId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getStringOrDefault(Items.PREPARATION_METHOD)
                } else {
                    ""
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            ""
        }
    }

    fun getItemCompositions(itemKeyId: String): List<Triple<String, Double, String>> =
        try {
            readableDatabase.rawQuery(
                "SELECT ${ItemsComposition.DESCRIPTION}, ${ItemsComposition.QUANTITY} , ${ItemsComposition.UNITOFSALESHORTNAME} FROM ${Tables.ITEMS_COMPOSITION} WHERE ${ItemsComposition.ITEM_KEY_ID} = ?",
                arrayOf(itemKeyId)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            Triple(
                                cursor.getStringOrDefault(ItemsComposition.DESCRIPTION),
                                cursor.getDouble(cursor.getColumnIndexOrThrow(ItemsComposition.QUANTITY)),
                                cursor.getStringOrDefault(ItemsComposition.UNITOFSALESHORTNAME)
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }


    fun findNextProductionArea(currentStageId: Int): Pair<Int, Int>? {
        return try {
            // The elvis return leaves this method with null when the stage belongs to no area, so
            // that case is never logged as an error. Otherwise the search continues from the area
            // that contains the stage.
            val currentProductionAreaId = getAreaIdForStage(currentStageId)?:return null

            findNextProductionAreaById(currentProductionAreaId)
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.error,
                "Error finding next production area for stageId $currentStageId",
                throwable = e
            )
            null
        }
    }

    fun findNextProductionAreaById(currentAreaId: Int): Pair<Int, Int>? {
        return try {
            // Finds the lowest area id greater than the current one that has at least one stage;
            // the INNER JOIN skips areas without stages. It returns that area with its smallest
            // stage id. With areas 1, 2 and 4, where 2 has no stages and 4 has stages 7 and 9,
            // currentAreaId 1 gives (4, 7).
            readableDatabase.rawQuery("""
                SELECT pa.${ProductionAreaColumns.ID} as area_id, MIN(pas.${ProductionAreaStages.STAGE_ID}) as minstageid
                FROM ${Tables.PRODUCTION_AREA} pa
                INNER JOIN ${Tables.PRODUCTION_AREA_STAGES} pas ON pa.${ProductionAreaColumns.ID} = pas.${ProductionAreaStages.PRODUCTION_AREA_ID}
                WHERE pa.${ProductionAreaColumns.ID} > ?
                GROUP BY pa.${ProductionAreaColumns.ID}
                ORDER BY pa.${ProductionAreaColumns.ID}
                LIMIT 1
            """.trimIndent(), arrayOf(currentAreaId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val nextAreaId = cursor.getInt(cursor.getColumnIndexOrThrow("area_id"))
                    val firstStageOfNextArea = cursor.getInt(cursor.getColumnIndexOrThrow("minstageid"))
                    // Both values must be positive. A 0 read from a NULL column therefore yields
                    // null instead of an invalid pair.
                    if (nextAreaId > 0 && firstStageOfNextArea > 0)  Pair(nextAreaId, firstStageOfNextArea) else null
                } else null
            }
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.error,
                "Error finding next production area for areaId $currentAreaId",
                throwable = e
            )
            null
        }
    }

    /**
     * LIMIT 1 with no ORDER BY returns a single area. If a stage is linked to several areas, which
     * one comes back is not fixed by this query.
     */
    fun getAreaIdForStage(stageId: Int): Int? =
        try {
            readableDatabase.rawQuery(
                """
                SELECT ${ProductionAreaStages.PRODUCTION_AREA_ID}
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                WHERE ${ProductionAreaStages.STAGE_ID} = ?
                LIMIT 1
                """.trimIndent(),
                arrayOf(stageId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getIntOrDefault(ProductionAreaStages.PRODUCTION_AREA_ID) else null
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }

    fun doesAreaCompleteOrderItem(areaId: Int): Boolean =
        try {
            readableDatabase.rawQuery(
                """
                SELECT ${ProductionAreaColumns.COMPLETES_ORDER_ITEM}
                FROM ${Tables.PRODUCTION_AREA}
                WHERE ${ProductionAreaColumns.ID} = ?
                LIMIT 1
                """.trimIndent(),
                arrayOf(areaId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getBooleanOrDefault(ProductionAreaColumns.COMPLETES_ORDER_ITEM) else true
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            true
        }

    /**
     * Gets all production areas with their stage range (min/max).
     *
     * @return List of Triple(areaId, minStageId, maxStageId) for each production area
     */
    fun getAllProductionAreaStageRanges(): List<Triple<Int, Int, Int>> =
        try {
            // Areas that have no stage links are absent from the result. The query reads only the
            // link table, so an area id present there without a production_areas row is still
            // included. The list is ordered by each area's lowest stage id.
            readableDatabase.rawQuery(
                """
                SELECT
                    ${ProductionAreaStages.PRODUCTION_AREA_ID},
                    MIN(${ProductionAreaStages.STAGE_ID}) as minstageid,
                    MAX(${ProductionAreaStages.STAGE_ID}) as maxstageid
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                GROUP BY ${ProductionAreaStages.PRODUCTION_AREA_ID}
                ORDER BY minstageid
                """.trimIndent(), null
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val areaId = cursor.getIntOrDefault(ProductionAreaStages.PRODUCTION_AREA_ID)
                        val minStageId = cursor.getInt(cursor.getColumnIndexOrThrow("minstageid"))
                        val maxStageId = cursor.getInt(cursor.getColumnIndexOrThrow("maxstageid"))
                        add(Triple(areaId, minStageId, maxStageId))
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }

    /**
     * Checks if the given stage is the last stage configured for a production area.
     *
     * @param productionAreaId The production area ID
     * @param stageId The stage ID to check
     * @return true if this is the last stage of the area
     */
    fun isLastStageOfArea(productionAreaId: Int, stageId: Int): Boolean =
        try {
            readableDatabase.rawQuery(
                """
                SELECT MAX(${ProductionAreaStages.STAGE_ID}) as maxstageid
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                WHERE ${ProductionAreaStages.PRODUCTION_AREA_ID} = ?
                """.trimIndent(), arrayOf(productionAreaId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val maxStageId = cursor.getInt(cursor.getColumnIndexOrThrow("maxstageid"))
                    stageId >= maxStageId
                } else true
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            true
        }

    /**
     * Gets the first stage of a specific production area.
     *
     * @param productionAreaId The production area ID
     * @return The lowest stage ID of the area (0 if the area has no stages), or null on no result row
     */
    fun getFirstStageOfArea(productionAreaId: Int): Int? =
        try {
            // MIN over no rows also returns one NULL row. That row is read as 0, so the null
            // branch only applies if the cursor has no row at all.
            readableDatabase.rawQuery(
                """
                SELECT MIN(${ProductionAreaStages.STAGE_ID}) as minstageid
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                WHERE ${ProductionAreaStages.PRODUCTION_AREA_ID} = ?
                """.trimIndent(), arrayOf(productionAreaId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow("minstageid")) else null
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }

    /**
     * Gets the stage that follows the current stage within the same production area.
     *
     * @param productionAreaId The production area ID
     * @param currentStageId The current stage ID
     * @return The next stage ID of the area, or null if there is none
     */
    fun getNextStageInArea(productionAreaId: Int, currentStageId: Int): Int? =
        try {
            // Finds the smallest stage id above the current one within the same area. With stages
            // 3, 5 and 8, current 5 gives 8, and current 8 gives a NULL minimum that is read as 0
            // and turned into null.
            readableDatabase.rawQuery(
                """
                SELECT MIN(${ProductionAreaStages.STAGE_ID}) as nextstageid
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                WHERE ${ProductionAreaStages.PRODUCTION_AREA_ID} = ?
                AND ${ProductionAreaStages.STAGE_ID} > ?
                """.trimIndent(), arrayOf(productionAreaId.toString(), currentStageId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val nextStageId = cursor.getInt(cursor.getColumnIndexOrThrow("nextstageid"))
                    if (nextStageId > 0) nextStageId else null
                } else null
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }

    /**
     * Finds the lowest stage ID greater than the current one across all production areas.
     *
     * @param currentStageId The completed stage ID
     * @return Pair(productionAreaId, nextStageId), or null if there is no higher stage
     */
    fun findNextStageGlobally(currentStageId: Int): Pair<Int, Int>? =
        try {
            // This search is not limited to one area. With area 1 holding stages 2 and 6 and area
            // 2 holding stage 4, current stage 2 gives (2, 4).
            readableDatabase.rawQuery(
                """
                SELECT ${ProductionAreaStages.PRODUCTION_AREA_ID}, ${ProductionAreaStages.STAGE_ID}
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                WHERE ${ProductionAreaStages.STAGE_ID} > ?
                ORDER BY ${ProductionAreaStages.STAGE_ID}
                LIMIT 1
                """.trimIndent(), arrayOf(currentStageId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val nextAreaId = cursor.getIntOrDefault(ProductionAreaStages.PRODUCTION_AREA_ID)
                    val nextStageId = cursor.getIntOrDefault(ProductionAreaStages.STAGE_ID)
                    if (nextStageId > 0) Pair(nextAreaId, nextStageId) else null
                } else null
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }

    /**
     * Finds the next stage following the current stage by checking every production area that contains it.
     *
     * @param currentStageId The completed stage ID
     * @return Pair(nextProductionAreaId, nextStageId), or null if no following area
     */
    fun findNextStageInGlobalWorkflow(currentStageId: Int): Pair<Int, Int>? {
        // Follow-up stage candidate within an area that contains the current stage
        data class AreaFollowUp(val areaId: Int, val nextStageId: Int, val areaComplexity: Int)

        return try {
            // Get all production areas that have the current stage
            val areasWithCurrentStage = readableDatabase.rawQuery(
                """
                SELECT ${ProductionAreaStages.PRODUCTION_AREA_ID}
                FROM ${Tables.PRODUCTION_AREA_STAGES}
                WHERE ${ProductionAreaStages.STAGE_ID} = ?
                ORDER BY ${ProductionAreaStages.PRODUCTION_AREA_ID}
                """.trimIndent(), arrayOf(currentStageId.toString())
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getIntOrDefault(ProductionAreaStages.PRODUCTION_AREA_ID))
                    }
                }
            }

            /**
             * A stage that is linked to no area ends the search right away with null.
             */
            if (areasWithCurrentStage.isEmpty()) return null

            // For each area containing the current stage, find the stage that follows
            val candidates = areasWithCurrentStage.mapNotNull { areaId ->
                val areaStages = getProductionAreaStages(areaId)
                // Positions follow the order that getProductionAreaStages returns. A stage that is
                // missing from that list, or is in the last position, contributes no candidate.
                val currentStageIndex = areaStages.indexOfFirst { it.id == currentStageId }

                // Check if current stage is found and has a following stage
                if (currentStageIndex >= 0 && currentStageIndex < areaStages.size - 1) {
                    val nextStage = areaStages[currentStageIndex + 1]
                    // Example: area 1 has stages [2, 4, 6] and area 2 has [4, 5], with current
                    // stage 4. Area 1 yields next stage 6 with 1 remaining, and area 2 yields next
                    // stage 5 with 1 remaining. The counts tie, the comparator's descending area
                    // id makes area 1 the maximum, and the result is (1, 6).
                    AreaFollowUp(areaId, nextStage.id, areaStages.size - currentStageIndex - 1)
                } else null
            }

            if (candidates.isEmpty()) return null

            // Prefer the area with the most remaining stages, then the lowest area ID
            candidates.maxWithOrNull(compareBy<AreaFollowUp> { it.areaComplexity }.thenByDescending { it.areaId })
                ?.let { Pair(it.areaId, it.nextStageId) }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }
    }

    /**
     * Gets the very first production area and its first stage.
     *
     * @return Pair(firstAreaId, firstStageId), or null if no areas configured
     */
    fun getFirstProductionAreaAndStage(): Pair<Int, Int>? =
        try {
            // Same grouping as findNextProductionAreaById but without the id bound. It takes the
            // lowest-id area that has at least one stage, together with that area's smallest stage
            // id.
            readableDatabase.rawQuery("""
                SELECT pa.${ProductionAreaColumns.ID} as area_id, MIN(pas.${ProductionAreaStages.STAGE_ID}) as minstageid
                FROM ${Tables.PRODUCTION_AREA} pa
                INNER JOIN ${Tables.PRODUCTION_AREA_STAGES} pas ON pa.${ProductionAreaColumns.ID} = pas.${ProductionAreaStages.PRODUCTION_AREA_ID}
                GROUP BY pa.${ProductionAreaColumns.ID}
                ORDER BY pa.${ProductionAreaColumns.ID}
                LIMIT 1
            """.trimIndent(), null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val firstAreaId = cursor.getIntOrDefault("area_id")
                    val firstStageId = cursor.getIntOrDefault("minstageid")
                    // A 0 read from a missing value fails this check, so an empty configuration
                    // returns null instead of (0, 0).
                    if (firstAreaId > 0 && firstStageId > 0) {
                        Pair(firstAreaId, firstStageId)
                    } else null
                } else null
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }

    /**
     * Unlike insertItemFullObject, the item row, the deletion of its old compositions and the new
     * compositions are all written in one transaction. An empty or null datasheet still removes
     * the stored compositions. Any failure rolls back all three steps and returns -1.
     */
    fun upsertMobileKitchenItem(item: MobileKitchenItem): Long {
        return try {
            writableDatabase.beginTransaction()
            var rowId = -1L
            try {
                rowId = insertItem(item)
                if (rowId == -1L) {
                    throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_mobile_kitchen_item, item.id?:""))
                }

                // Delete existing compositions for this item
                writableDatabase.delete(Tables.ITEMS_COMPOSITION, "${ItemsComposition.ITEM_KEY_ID} = ?", arrayOf(item.id))

                // Insert new compositions if any
                item.itemDatasheet?.let { itemDatasheet ->
                    if (itemDatasheet.isNotEmpty()) {
                        if (!upsertItemCompositions(itemDatasheet)) {
                            throw Exception(context.getString(pt.xd.kitchendisplay.R.string.error_failed_insert_mobile_kitchen_item_compositions, item.id?:""))
                        }
                    }
                }

                writableDatabase.setTransactionSuccessful()
                rowId
            } finally {
                writableDatabase.endTransaction()
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            -1
        }
    }


    /**
     * The two ALTER statements share one try. Errors are logged and not rethrown, so onUpgrade
     * goes on to its next step even if these columns could not be added.
     */
    private fun updateScript3(database: SQLiteDatabase) {
        try {
            database.execSQL(
                "ALTER TABLE ${Tables.ITEMS} ADD COLUMN ${Items.RESTRICTED_AVAILABILITY} INTEGER NOT NULL DEFAULT 0"
            )
            database.execSQL(
                "ALTER TABLE ${Tables.ITEMS} ADD COLUMN ${Items.UNAVAILABLE_UNTIL} INTEGER NOT NULL DEFAULT 0"
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)

        }
    }

    /**
     * Returns null both when no item has this id and after a logged error. The column mapping
     * matches getAllItems.
     */
    fun getItem(itemId: String): MobileKitchenItem? =
        try {
            readableDatabase.rawQuery(
                """
            SELECT
                ${Items.ID},
                ${Items.NAME},
                ${Items.FAMILY_ID},
                ${Items.TYPE},
                ${Items.PREPARATION_METHOD},
                ${Items.RESTRICTED_AVAILABILITY},
                ${Items.UNAVAILABLE_UNTIL}
            FROM ${Tables.ITEMS}
            WHERE ${Items.ID} = ?
            """.trimIndent(), arrayOf(itemId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    MobileKitchenItem(
                        cursor.getStringOrDefault(Items.ID),
                        cursor.getStringOrDefault(Items.NAME),
                        cursor.getIntOrDefault(Items.FAMILY_ID),
                        cursor.getIntOrDefault(Items.TYPE),
                        cursor.getStringOrDefault(Items.PREPARATION_METHOD),
                        restrictedAvailability = cursor.getIntOrDefault(Items.RESTRICTED_AVAILABILITY),
                        unavailableUntil = cursor.getLongOrDefault(Items.UNAVAILABLE_UNTIL)
                    )
                } else null
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            null
        }

    /**
     * Overwrites only the two availability columns and leaves the rest of the item as it is.
     * Returns true only when a row with this id exists. An unknown id updates nothing and gives
     * false.
     */
    fun updateItemAvailability(
        itemId: String,
        restrictedAvailability: Int,
        unavailableUntil: Long,
    ): Boolean {
        return try {
            val values = ContentValues().apply {
                put(Items.RESTRICTED_AVAILABILITY, restrictedAvailability)
                put(Items.UNAVAILABLE_UNTIL, unavailableUntil)
            }
            val rows = writableDatabase.update(
                Tables.ITEMS,
                values,
                "${Items.ID} = ?",
                arrayOf(itemId)
            )

            rows > 0
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            false
        }
    }

    fun getUnavailableItems(): List<MobileKitchenItem> {
        return try {
            // One time value is read before the query and bound as a string. Every row in the
            // result is judged against the same instant.
            val currentTimeMillis = System.currentTimeMillis()

            val unavailableItems = mutableListOf<MobileKitchenItem>()

            // An item is included when its restricted flag is non-zero or its unavailable-until
            // time lies after now. Example: an item with unavailableuntil = now + 60000 and flag 0
            // is included, and the same item with unavailableuntil = 0 is not.
            val query = """
            SELECT
                ${Items.ID},
                ${Items.NAME},
                ${Items.FAMILY_ID},
                ${Items.TYPE},
                ${Items.PREPARATION_METHOD},
                ${Items.RESTRICTED_AVAILABILITY},
                ${Items.UNAVAILABLE_UNTIL}
            FROM ${Tables.ITEMS}
            WHERE ${Items.RESTRICTED_AVAILABILITY} != 0
               OR ${Items.UNAVAILABLE_UNTIL} > ?
        """.trimIndent()

            val cursor = readableDatabase.rawQuery(
                query,
                arrayOf(currentTimeMillis.toString())
            )

            cursor.use {
                while (it.moveToNext()) {
                    unavailableItems.add(
                        MobileKitchenItem(
                            it.getStringOrDefault(Items.ID),
                            it.getStringOrDefault(Items.NAME),
                            it.getIntOrDefault(Items.FAMILY_ID),
                            it.getIntOrDefault(Items.TYPE),
                            it.getStringOrDefault(Items.PREPARATION_METHOD),
                            restrictedAvailability = it.getIntOrDefault(Items.RESTRICTED_AVAILABILITY),
                            unavailableUntil = it.getLongOrDefault(Items.UNAVAILABLE_UNTIL)
                        )
                    )
                }
            }

            unavailableItems
        } catch (e: Exception) {
            AppLogger.logError(R.string.error,throwable = e)
            emptyList()
        }
    }


}
