/*
 * Checks what LaunchRepository.isLogin does besides reporting the login flag kept in UserMgr. It
 * creates the car update table, and when a VCI is in use it loads the vehicle menu into CarMenuDb.
 * The isLogin helper takes the first value of the flow, blocking until it arrives.
 */
package com.welrorel.mobile.repository

import android.content.Context
import com.welrorel.mobile.mgr.UserMgr
import com.welrorel.repository.diagnosis.db.CarMenuDb
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun isLogin() = runBlocking { LaunchRepository().isLogin().first() }

    @After
    fun tearDown() {
        // UserMgr.get() is shared state, so login and VCI are reset to keep one test's values out
        // of the next.
        UserMgr.get().isLogin = false
        UserMgr.get().inUseVci = null
    }

    @Test
    fun loggedOutIsFalseAndTheUpdateTableIsMade() {
        assertFalse(isLogin())
        // Even when logged out, the car_update_task table exists in car_update.db afterwards.
        app.openOrCreateDatabase("car_update.db", Context.MODE_PRIVATE, null).use { db ->
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("car_update_task"))
                .use { assertTrue(it.moveToFirst()) }
        }
    }

    @Test
    fun loggedInWithoutAVciDoesNotReadTheMenu() {
        UserMgr.get().isLogin = true
        assertTrue(isLogin())
        // Without an in-use VCI, car_menu.db is never opened, so the file is not created.
        assertFalse(app.getDatabasePath("car_menu.db").exists())
    }

    @Test
    fun loggedInWithAVciReadsTheMenuOfTheCurrentLanguage() {
        // The menu database is made by hand before the read, with rows in two languages.
        app.openOrCreateDatabase("car_menu.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE vehicle_menu(lang TEXT, name TEXT)")
            db.execSQL("INSERT INTO vehicle_menu VALUES ('en', 'Audi'), ('zh', 'Geely'), ('en', 'BMW')")
        }
        UserMgr.get().isLogin = true
        UserMgr.get().inUseVci = "VCI0001"
        assertTrue(isLogin())
        // Under Robolectric's default English locale only the en rows are read, in insert order.
        assertEquals(listOf("Audi", "BMW"), CarMenuDb.vehicleMenu)
    }
}
