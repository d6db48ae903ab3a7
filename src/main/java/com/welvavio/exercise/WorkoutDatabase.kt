/*
 * Stores workout timestamps in a SQLite table, one row per workout, with the time in milliseconds
 * kept as text. insertTimestamp adds a row, and loadDates turns every row into a calendar day.
 * Both methods close the helper once their work is done.
 */
package com.welvavio.exercise

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.prolificinteractive.materialcalendarview.CalendarDay
import java.util.Calendar

class WorkoutDatabase(context: Context):
        SQLiteOpenHelper(context, "workout_db", null, 1) {

    private val tableName = "table_workout"
    private val idColumn = "id"
    private val textColumn = "text"
    /**
     * Opened once at construction. The first time the database file is made, this also runs
     * onCreate to build the table.
     */
    private var database = writableDatabase

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL("create table if not exists $tableName($idColumn integer primary key " +
                "autoincrement,$textColumn text)")
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    fun insertTimestamp(timestamp: Long) {
        val values = ContentValues()
        values.put(textColumn, timestamp.toString())
        database.insert(tableName, null, values)
        close()
    }

    fun loadDates(): ArrayList<CalendarDay> {
        val cursor = database.query(tableName, null, null, null, null, null, null)
        val dates = ArrayList<CalendarDay>()

        while (cursor.moveToNext()) {
            val c = Calendar.getInstance()
            c.clear()
            // The stored text is parsed back to a Long, and a non-numeric value would throw
            // NumberFormatException. Clearing the Calendar first means only this instant sets its
            // fields.
            c.timeInMillis =
                    cursor.getString(cursor.getColumnIndex(textColumn)).toLong()

            dates.add(CalendarDay.from(c))

        }
        cursor.close()
        close()

        return dates
    }
}
