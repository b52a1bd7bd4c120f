// Stand-in for ConfigCat's feature-flag client (com.configcat), members under the names the app
// calls them (e: the flag's value). The value is a local setting: the string "value" in the
// shared preferences "configcat" (null when unset).
package com.configcat

import android.content.Context

class ConfigCatClient(context: Context) {
    private val settings = context.getSharedPreferences("configcat", Context.MODE_PRIVATE)

    fun e(): Any? = settings.getString("value", null)

    /** Nothing to release: the setting is read on each call. */
    fun close() {
    }
}
