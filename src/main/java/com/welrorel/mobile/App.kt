package com.welrorel.mobile

import android.app.Application
import com.welrorel.btota.link.BleOtaBleLink
import com.welrorel.repository.diagnosis.app.GlobalVar
import com.welrorel.vcilink.vcimanager.LinkManager

/**
 * The start: Android creates it from the manifest and it joins the parts.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        GlobalVar.context = this
        LinkManager.get().link = BleOtaBleLink.get(this)
        BleOtaBleLink.get(this).init()
    }
}
