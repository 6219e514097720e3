package com.renratia.licensing

import android.content.Context
import com.google.android.vending.licensing.Obfuscator
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ValidationException

/**
 * Keeps the last licence server response in its own preferences, through the obfuscator, and
 * allows access only after a LICENSED response. A missing entry, or one that fails to
 * unobfuscate, reads as RETRY.
 */
class RenraTiaPolicy(context: Context, private val obfuscator: Obfuscator) : Policy {
    companion object {
        private const val PREFS_NAME = "com.renratia.licensing.RenraTiaPolicy"
        private const val KEY_LAST_RESPONSE = "lastResponse"
    }

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var lastResponse: Int = readLastResponse()

    override fun processServerResponse(response: Int) {
        lastResponse = response
        preferences.edit()
                .putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(response.toString(), KEY_LAST_RESPONSE))
                .apply()
    }

    override fun allowAccess(): Boolean = lastResponse == Policy.LICENSED

    private fun readLastResponse(): Int {
        val stored = preferences.getString(KEY_LAST_RESPONSE, null) ?: return Policy.RETRY
        return try {
            obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE).toInt()
        } catch (e: ValidationException) {
            Policy.RETRY
        }
    }
}
