/*
 * Initializes the database provider once, when the application process starts.
 */
package com.symelia.ott.base

import android.app.Application
import com.symelia.ott.utils.data_base.DatabaseProvider

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        DatabaseProvider.initialize(this)
    }
}
