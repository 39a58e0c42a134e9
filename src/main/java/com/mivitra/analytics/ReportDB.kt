package com.mivitra.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * This class stores the reports in a database.
 */
class ReportDB
/**
 * Initializes the database with the provided [Context].
 *
 * @param context The context of the current activity or service.
 */
private constructor(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    private val columnSchema = "$ID_COLUMN TEXT,$LOG_COLUMN TEXT"
    private var lastId = 0L

    init {
        // Once set, getInstance keeps returning this object and ignores the context passed on
        // later calls.
        instance = this
    }

    companion object {

        private const val DATABASE_NAME = "report.db"
        private const val TABLE_NAME = "report"
        private const val LOG_COLUMN = "log"
        private const val ID_COLUMN = "id"

        private const val DATABASE_VERSION = 462800

        private var instance: ReportDB? = null

        /**
         * Returns an instance of [com.mivitra.analytics.ReportDB] class, creating it if needed.
         *
         * @param context The context of the current activity or service.
         */
        @Synchronized
        fun getInstance(context: Context): ReportDB {
            // The lock keeps two threads from each building an instance.
            return instance ?: ReportDB(context)
        }

    }

    /**
     * Get oldest 60 logs.
     *
     * @return oldest 60 logs.
     */
    fun getLog(): HashMap<String, JsonElement>? {
        val db = this.readableDatabase
        // Ids are millisecond times stored as TEXT, so they sort as strings; digit strings of
        // equal length sort in numeric order, oldest first.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY $ID_COLUMN LIMIT 0, 60", null)

        if (cursor.moveToFirst()) {
            val logHashMap = HashMap<String, JsonElement>()
            val parser = JsonParser()
            while (!cursor.isAfterLast) {
                val log = cursor.getString(1)
                // Rows with an empty log are left out of the map, so deleteRow never removes them.
                if (!log.isNullOrEmpty())
                    logHashMap[cursor.getString(0)] = parser.parse(log)
                cursor.moveToNext()
            }

            cursor.close()
            return logHashMap

        } else {
            cursor.close()
            // An empty table gives null, not an empty map.
            return null
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME($columnSchema)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only columns found in both the old table and columnSchema are copied; any other old
        // column is dropped.
        val existingColumns = getExistingColumns(db, TABLE_NAME)
        val columns = TextUtils.join(", ", existingColumns)

        // Renaming first frees the table name for the new schema while the old rows stay readable
        // for the copy.
        db.execSQL("ALTER TABLE $TABLE_NAME RENAME TO ${TABLE_NAME}_backup")
        db.execSQL("CREATE TABLE $TABLE_NAME($columnSchema)")
        db.execSQL("INSERT INTO $TABLE_NAME($columns) SELECT $columns FROM ${TABLE_NAME}_backup")
        db.execSQL("DROP TABLE ${TABLE_NAME}_backup")
    }

    private fun getExistingColumns(database: SQLiteDatabase, tableName: String): List<String> {
        val columns = arrayListOf<String>()
        val cursor = database.rawQuery("pragma table_info($tableName);", null)
        // For example, "id TEXT,log TEXT" gives the column definitions; the first word of each is
        // its column name.
        val columnDefinitions = columnSchema.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        while (cursor.moveToNext()) {
            val columnName = cursor.getString(cursor.getColumnIndex("name"))
            for (definition in columnDefinitions) {
                if (columnName == definition.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]) {
                    columns.add(columnName)
                    break
                }
            }
        }
        cursor.close()
        return columns
    }

    /**
     * Adds a single log to the database.
     *
     * @param log The log to be added.
     */
    @Synchronized
    fun addLog(log: String) {
        val database = this.writableDatabase
        val values = ContentValues()
        // A log added in the same millisecond as the last one takes the next millisecond, so each
        // id stays unique.
        lastId = maxOf(System.currentTimeMillis(), lastId + 1)
        values.put(ID_COLUMN, lastId.toString())
        values.put(LOG_COLUMN, log)

        database.insert(TABLE_NAME, null, values)
    }

    /**
     * Removes logs from the database that have specific IDs.
     *
     * @param elements Logs keyed by their IDs.
     */
    fun deleteRow(elements: HashMap<String, JsonElement>) {
        val database = this.writableDatabase
        for (id in elements.keys)
            database.delete(TABLE_NAME, "$ID_COLUMN=?", arrayOf(id))
    }

}
