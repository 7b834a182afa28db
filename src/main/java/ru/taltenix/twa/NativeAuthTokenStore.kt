package ru.taltenix.twa

import android.content.Context

/** The auth token that the Flutter side stores, and the origin of the messenger API. */
object NativeAuthTokenStore {
    private const val PREFS = "FlutterSharedPreferences"
    private const val PREF_TOKEN = "flutter.taltenix_fallback_taltenix_jwt"
    private const val API_ORIGIN = "https://messenger.example"

    /** The stored JWT, trimmed; null when none or blank. */
    fun read(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun apiOrigin(context: Context): String = API_ORIGIN
}
