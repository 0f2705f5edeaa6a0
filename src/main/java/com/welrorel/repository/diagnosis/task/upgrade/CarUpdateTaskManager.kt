package com.welrorel.repository.diagnosis.task.upgrade

import android.content.Context
import com.welrorel.repository.diagnosis.app.GlobalVar

/**
 * The car update tasks, kept in the app's database car_update.db.
 */
object CarUpdateTaskManager {
    fun initCarUpdateDb() {
        GlobalVar.context.openOrCreateDatabase("car_update.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS car_update_task(vehicle TEXT, version TEXT, download_url TEXT, state INTEGER)")
        }
    }
}
