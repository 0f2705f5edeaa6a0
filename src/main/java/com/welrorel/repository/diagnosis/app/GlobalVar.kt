package com.welrorel.repository.diagnosis.app

import android.content.Context
import java.util.Locale

object GlobalVar {
    /** The app context, handed in by App. */
    lateinit var context: Context

    fun getCurLang(): String = Locale.getDefault().language
}
