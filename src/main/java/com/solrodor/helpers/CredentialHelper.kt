package com.solrodor.helpers

import android.content.SharedPreferences

/**
 * Keeps the login that LoginActivity.LoginFragment fills in again ("loginPrefs"): the email only.
 * The password is never stored, and one that an earlier version stored is removed.
 */
object CredentialHelper {

    fun saveCredentials(preferences: SharedPreferences, save: Boolean, email: String) {
        val editor = preferences.edit()
        if (save) {
            editor.putBoolean("saveLogin", true)
            editor.putString("email", email)
        } else {
            editor.remove("saveLogin")
            editor.remove("email")
        }
        editor.remove("password")
        editor.apply()
    }
}
