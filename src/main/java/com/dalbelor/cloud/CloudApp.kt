package com.dalbelor.cloud

import android.app.Application
import androidx.work.Configuration

/** The application: WorkManager is started on first use with the default configuration. */
class CloudApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
