package com.solrodor.helpers

import android.content.SharedPreferences

/**
 * Keeps the login that LoginActivity.LoginFragment fills in again ("loginPrefs").
 */
object CredentialHelper {

    fun saveCredentials(preferences: SharedPreferences, save: Boolean, email: String, password: String) {
        val editor = preferences.edit()
        if (save) {
            editor.putBoolean("saveLogin", true)
            editor.putString("email", email)
            editor.putString("password", password)
        } else {
            editor.remove("saveLogin")
            editor.remove("email")
            editor.remove("password")
        }
        editor.apply()
    }
}
