/*
 * Seeds a fixed set of demo production stages, printers, production areas and board zones into the
 * offline database, and later removes them. ensureSeeded writes the rows through
 * OfflineDataProvider, then points the encrypted preferences at the demo kitchen area and
 * overwrites "printers" and "zones". Before overwriting, it saves their previous values, or a
 * marker that they were absent. removeDemoPersistedData undoes this: it deletes the seeded rows,
 * clears a demo area selection and restores the saved values. It also strips demo orders from the
 * "memory" lists in the encrypted, legacy and default stores, so restoring depends on ensureSeeded
 * having stored a backup first.
 */
package pt.xd.kitchendisplay.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.entities.ProductionAreaPrinter
import pt.xd.xdmapi.entities.ProductionAreaStage
import pt.xd.xdmapi.entities.ProductionPrinter
import pt.xd.xdmapi.entities.ProductionStage

/**
 * Dados demonstrativos para o modo demo.
 */
object DemoSampleData {

    /**
     * Order ids from this value up count as demo: filterOrdersJson keeps orderId 1999 and drops
     * 2000.
     */
    const val DEMO_FIRST_ORDER_ID = 2000

    /**
     * The same stage ids are used for the global ProductionStage rows and for each area's
     * ProductionAreaStage entries.
     */
    private const val DEMO_STAGE_PENDING = 9201
    private const val DEMO_STAGE_PREPARING = 9202
    private const val DEMO_STAGE_READY = 9203

    private const val DEMO_PRINTER_KITCHEN = 9301
    private const val DEMO_PRINTER_COLD = 9302
    private const val DEMO_PRINTER_DESSERT = 9303

    /** Slots de impressora usados nas áreas de produção demo. */
    private const val DEMO_PRINTER_SLOT_KITCHEN = 1
    private const val DEMO_PRINTER_SLOT_COLD = 2
    private const val DEMO_PRINTER_SLOT_DESSERT = 3

    /**
     * removeDemoPersistedData compares the stored current area against both ids, so a non-demo
     * selection survives leaving demo.
     */
    private const val DEMO_AREA_KITCHEN = 9210
    private const val DEMO_AREA_PASS = 9211

    private const val DEMO_ZONE_ROOM = 9401
    private const val DEMO_ZONE_TERRACE = 9402
    private const val DEMO_ZONE_TAKEAWAY = 9403

    private const val DEMO_COLOR_PENDING_BG = "#E65100"
    private const val DEMO_COLOR_PREPARING_BG = "#F9A825"
    private const val DEMO_COLOR_READY_BG = "#2E7D32"
    private const val DEMO_COLOR_WHITE_TEXT = "#FFFFFF"
    private const val DEMO_COLOR_BLACK_TEXT = "#000000"

    /**
     * Together with the "_absent" suffix, these keys hold the pre-demo "printers" and "zones"
     * values until restoreDemoPreferenceBackup consumes them.
     */
    private const val DEMO_BACKUP_PRINTERS = "demo_backup_printers"

    private const val DEMO_BACKUP_ZONES = "demo_backup_zones"

    /**
     * Insere estados, impressoras, áreas de produção e zonas demo na BD e configura
     * as preferências encriptadas para o modo demo.
     */
    fun ensureSeeded(context: Context) {
        val app = context.applicationContext
        val provider = OfflineDataProvider(app)

        provider.insertProductionStage(
            ProductionStage(
                DEMO_STAGE_PENDING,
                app.getString(R.string.demo_stage_pending),
                DEMO_COLOR_PENDING_BG,
                DEMO_COLOR_WHITE_TEXT
            )
        )
        provider.insertProductionStage(
            ProductionStage(
                DEMO_STAGE_PREPARING,
                app.getString(R.string.demo_stage_preparing),
                DEMO_COLOR_PREPARING_BG,
                DEMO_COLOR_BLACK_TEXT
            )
        )
        provider.insertProductionStage(
            ProductionStage(
                DEMO_STAGE_READY,
                app.getString(R.string.demo_stage_ready),
                DEMO_COLOR_READY_BG,
                DEMO_COLOR_WHITE_TEXT
            )
        )

        provider.insertProductionPrinter(ProductionPrinter(DEMO_PRINTER_KITCHEN, app.getString(R.string.demo_printer_kitchen)))
        provider.insertProductionPrinter(ProductionPrinter(DEMO_PRINTER_COLD, app.getString(R.string.demo_printer_cold)))
        provider.insertProductionPrinter(ProductionPrinter(DEMO_PRINTER_DESSERT, app.getString(R.string.demo_printer_dessert)))

        // The kitchen area has three stages and completes order items; the pass area has only
        // pending and ready and does not. Printer configurations refer to slot numbers (1 and 2
        // here, 3 for pass), not to the printer ids above.
        val kitchenArea = ProductionArea(
            id = DEMO_AREA_KITCHEN,
            name = app.getString(R.string.demo_production_area_kitchen),
            completesOrderItem = true,
            stages = listOf(
                ProductionAreaStage(DEMO_STAGE_PENDING, DEMO_AREA_KITCHEN, app.getString(R.string.demo_stage_pending), DEMO_COLOR_PENDING_BG, DEMO_COLOR_WHITE_TEXT),
                ProductionAreaStage(DEMO_STAGE_PREPARING, DEMO_AREA_KITCHEN, app.getString(R.string.demo_stage_preparing), DEMO_COLOR_PREPARING_BG, DEMO_COLOR_BLACK_TEXT),
                ProductionAreaStage(DEMO_STAGE_READY, DEMO_AREA_KITCHEN, app.getString(R.string.demo_stage_ready), DEMO_COLOR_READY_BG, DEMO_COLOR_WHITE_TEXT)
            ),
            assignedEmployees = null,
            printersConfiguration = listOf(
                ProductionAreaPrinter(DEMO_PRINTER_SLOT_KITCHEN, 1),
                ProductionAreaPrinter(DEMO_PRINTER_SLOT_COLD, 1)
            )
        )
        val passArea = ProductionArea(
            id = DEMO_AREA_PASS,
            name = app.getString(R.string.demo_production_area_pass),
            completesOrderItem = false,
            stages = listOf(
                ProductionAreaStage(DEMO_STAGE_PENDING, DEMO_AREA_PASS, app.getString(R.string.demo_stage_pending), DEMO_COLOR_PENDING_BG, DEMO_COLOR_WHITE_TEXT),
                ProductionAreaStage(DEMO_STAGE_READY, DEMO_AREA_PASS, app.getString(R.string.demo_stage_ready), DEMO_COLOR_READY_BG, DEMO_COLOR_WHITE_TEXT)
            ),
            assignedEmployees = null,
            printersConfiguration = listOf(
                ProductionAreaPrinter(DEMO_PRINTER_SLOT_DESSERT, 1)
            )
        )
        provider.insertProductionAreaFullObject(kitchenArea)
        provider.insertProductionAreaFullObject(passArea)

        listOf(
            MobileBoardZone(DEMO_ZONE_ROOM, app.getString(R.string.demo_zone_room), 0, 0, 0, null),
            MobileBoardZone(DEMO_ZONE_TERRACE, app.getString(R.string.demo_zone_terrace), 0, 0, 0, null),
            MobileBoardZone(DEMO_ZONE_TAKEAWAY, app.getString(R.string.demo_zone_takeaway), 0, 0, 0, null)
        ).forEach { provider.insertBoardZone(it) }

        val gson = Gson()
        val encPrefs = SecurePreferences.getEncryptedPreferences(app)
        val editor = encPrefs.edit()
        // Backups read from encPrefs, not from the editor, so they capture the values from before
        // this edit even though they are queued in the same batch that overwrites them.
        backupDemoPreferenceIfNeeded(editor, encPrefs, "printers", DEMO_BACKUP_PRINTERS)
        backupDemoPreferenceIfNeeded(editor, encPrefs, "zones", DEMO_BACKUP_ZONES)
        editor.putInt("current_production_area_id", DEMO_AREA_KITCHEN)
        // Every one of the 20 printer flags is enabled, serialized as a JSON array of booleans.
        val printersList = MutableList(20) { true }
        editor.putString("printers", gson.toJson(printersList))
        // Gson writes each Kotlin Pair as an object with "first" and "second" fields, e.g.
        // {"first":9401,"second":true}.
        val zonesList = mutableListOf<Pair<Int, Boolean>>(
            DEMO_ZONE_ROOM to true,
            DEMO_ZONE_TERRACE to true,
            DEMO_ZONE_TAKEAWAY to true
        )
        editor.putString("zones", gson.toJson(zonesList))
        // The area id, the backups and the new lists are applied together in a single asynchronous
        // write.
        editor.apply()
    }

    /**
     * Após sair do modo demo: remove os dados demo da BD, limpa a área de produção atual se for demo,
     * repõe impressoras/zonas anteriores e retira das listas `"memory"` e `"memory2"` os pedidos
     * com id no intervalo demo (≥ [DEMO_FIRST_ORDER_ID]), sem apagar essas listas por completo.
     */
    fun removeDemoPersistedData(context: Context) {
        val app = context.applicationContext
        val provider = OfflineDataProvider(app)
        provider.removeDemoSeededData()

        val encPrefs = SecurePreferences.getEncryptedPreferences(app)
        // -1 stands for no stored area; only the two demo area ids are cleared.
        val storedArea = encPrefs.getInt("current_production_area_id", -1)
        if (storedArea == DEMO_AREA_KITCHEN || storedArea == DEMO_AREA_PASS) {
            encPrefs.edit().remove("current_production_area_id").apply()
        }

        val gson = Gson()
        // Each restore uses and applies its own editor, separate from the order filtering below.
        restoreDemoPreferenceBackup(encPrefs, "printers", DEMO_BACKUP_PRINTERS)
        restoreDemoPreferenceBackup(encPrefs, "zones", DEMO_BACKUP_ZONES)
        // The orders repository and the Application keep their lists in this store.
        filterOrdersJson(encPrefs, gson, "memory")
        filterOrdersJson(encPrefs, gson, "memory2")

        // The legacy store may be absent; when present, its "printers" and "zones" are simply
        // removed, because no backups are kept there.
        SecurePreferences.getLegacyEncryptedPreferences(app)?.let { legacy ->
            val leg = legacy.edit()
            leg.remove("printers").remove("zones")
            leg.apply()
            filterOrdersJson(legacy, gson, "memory")
            filterOrdersJson(legacy, gson, "memory2")
        }

        // Orders may also have been stored in the default preferences, so the same two keys are
        // filtered there too.
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        filterOrdersJson(defaultPrefs, gson, "memory")
        filterOrdersJson(defaultPrefs, gson, "memory2")
    }

    /** Remove pedidos demo da lista guardada; se o JSON estiver corrompido, apaga a chave. */
    private fun filterOrdersJson(prefs: SharedPreferences, gson: Gson, key: String) {
        // A missing, null or blank value leaves the key unchanged.
        val json = prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: return
        try {
            val type = object : TypeToken<ArrayList<MobileKitchenOrder>>() {}.type
            // A JSON literal null gives a null list, which becomes empty, so the key is rewritten
            // as "[]"; null elements are dropped.
            val list = gson.fromJson<ArrayList<MobileKitchenOrder>>(json, type)?.filterNotNull() ?: emptyList()
            val kept = list.filter { it.orderId < DEMO_FIRST_ORDER_ID }
            // The list is rewritten even when nothing was removed, so it ends up in Gson's own
            // formatting.
            prefs.edit().putString(key, gson.toJson(ArrayList(kept))).apply()
        } catch (_: Exception) {
            // Any parse or type error removes the key entirely rather than leaving unreadable
            // data.
            prefs.edit().remove(key).apply()
        }
    }

    /** Guarda o valor anterior da chave, se ainda não houver cópia, para repor ao sair do demo. */
    private fun backupDemoPreferenceIfNeeded(
        editor: SharedPreferences.Editor,
        prefs: SharedPreferences,
        sourceKey: String,
        backupKey: String
    ) {
        // A backup is taken only once, so seeding again while in demo never overwrites the
        // pre-demo value with demo values.
        if (prefs.contains(backupKey) || prefs.contains(backupKey + "_absent")) return
        // With no pre-demo value only an absence marker is stored, so leaving demo removes the key
        // and restores the original absence.
        if (!prefs.contains(sourceKey)) {
            editor.putBoolean(backupKey + "_absent", true)
            return
        }
        // sourceKey is known to exist here, so the stored string is the real previous value.
        editor.putString(backupKey, prefs.getString(sourceKey, null))
    }

    /**
     * Restores the backup into sourceKey and deletes it, or removes sourceKey and the absence
     * marker. If neither a backup nor a marker exists, sourceKey is still removed.
     */
    private fun restoreDemoPreferenceBackup(prefs: SharedPreferences, sourceKey: String, backupKey: String) {
        val edit = prefs.edit()
        if (prefs.contains(backupKey)) {
            edit.putString(sourceKey, prefs.getString(backupKey, null))
            edit.remove(backupKey)
        } else {
            edit.remove(sourceKey)
            edit.remove(backupKey + "_absent")
        }
        edit.apply()
    }
}
