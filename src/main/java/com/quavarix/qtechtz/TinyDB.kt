/*
 * Reads and writes strings in the default SharedPreferences. putString saves with apply, which
 * updates the in-memory copy at once and writes to disk later, so a getString straight after
 * already sees the value.
 */
package com.quavarix.qtechtz

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Keeps values in the app's default SharedPreferences, so that every screen reads what another saved.
 */
class TinyDB(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * A key never saved gives "".
     */
    fun getString(key: String): String {
        return preferences.getString(key, "")!!
    }
}
