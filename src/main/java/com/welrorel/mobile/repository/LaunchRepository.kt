/*
 * Reports login state as a single-value flow computed on the Default dispatcher. When logged in
 * with a VCI in use, it first loads the vehicle menu for the current language. In every case it
 * initialises the car update database before emitting.
 */
package com.welrorel.mobile.repository

import com.welrorel.mobile.mgr.UserMgr
import com.welrorel.repository.diagnosis.app.GlobalVar
import com.welrorel.repository.diagnosis.db.CarMenuDb
import com.welrorel.repository.diagnosis.task.upgrade.CarUpdateTaskManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class LaunchRepository {
    suspend fun isLogin(): Flow<Boolean> {
        return flow {
            val login = if (UserMgr.get().isLogin) {
                val inUseVci = UserMgr.get().inUseVci
                if (inUseVci != null) {
                    // Called for its effect only; login stays true whether or not a VCI is set.
                    CarMenuDb.readVehicleMenu(GlobalVar.getCurLang())
                }
                true
            } else false
            // Runs before the emit, so collectors receive the value only after this
            // initialisation.
            CarUpdateTaskManager.initCarUpdateDb()
            emit(login)
        }.flowOn(Dispatchers.Default)
    }
}
