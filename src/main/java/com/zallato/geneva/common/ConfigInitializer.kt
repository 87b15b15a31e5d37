/*
 * Hands app-start setup to AndroidX App Startup, which calls create with a Context; the empty
 * dependency list means no other initializer must run first.
 */
package com.zallato.geneva.common

import android.content.Context
import androidx.startup.Initializer

class ConfigInitializer : Initializer<AppConfig> {
    override fun create(context: Context): AppConfig = AppConfig.initialize(context)
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
