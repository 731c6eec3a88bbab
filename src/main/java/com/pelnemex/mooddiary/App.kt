package com.pelnemex.mooddiary

import android.app.Application
import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * The application: widgets and plugins reach the app context through the companion. MMKV is
 * initialized here because the cue widget reads it in processes where no Dart call has run.
 */
class App : Application() {
    companion object {
        lateinit var instance: App
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
        MMKV.initialize(this)
    }
}
