package com.welrorel.repository.diagnosis.db

import android.content.Context
import com.welrorel.repository.diagnosis.app.GlobalVar

/**
 * The vehicle menu in the app's database car_menu.db.
 */
object CarMenuDb {
    /** The current vehicle menu, as last read, for the screens to show. */
    var vehicleMenu: List<String> = emptyList()
        private set

    fun readVehicleMenu(lang: String): List<String> {
        GlobalVar.context.openOrCreateDatabase("car_menu.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS vehicle_menu(lang TEXT, name TEXT)")
            val names = ArrayList<String>()
            db.rawQuery("SELECT name FROM vehicle_menu WHERE lang = ?", arrayOf(lang)).use { cursor ->
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0))
                }
            }
            vehicleMenu = names
            return names
        }
    }
}
