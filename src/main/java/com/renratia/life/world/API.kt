package com.renratia.life.world

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.utils.ResourceUtil
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.experimental.runBlocking
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicResponseHandler
import org.json.JSONObject

const val TAG = "com.renratia.life.API"

const val LIFE_SERVER_PREFS = "lifeserver"

const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"

// Used to store the platform in a persistent way
const val PREFS_PLATFORM_KEY = "life_platform"

fun getLifePrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

fun getLifeBaseUrl(context: Context): String {
    return ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)
}

fun isLifeServerReachable(context: Context): Boolean {
    try {
        // Make sure we're connected, then extract the host part from the base url so we can attempt to connect a socket
        // If anything fails we bail out and return false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means there is no connection at all.
        val info = cm.activeNetworkInfo ?: return false
        if (!info.isConnectedOrConnecting) {
            return false
        }
        val hostname = java.net.URL(getLifeBaseUrl(context)).host
        val sock = Socket()
        // Probes port 80 with a 1500 ms timeout, whatever scheme or port the base URL names; any
        // failure returns false.
        sock.connect(InetSocketAddress(hostname, 80), 1500)
        sock.close()
    } catch (e: Exception) {
        // Super die.
        Log.i(TAG, "Super die")
        return false
    }
    return true
}

fun getCurrentPlatform(context: Context): TocaConfiguration.Platform {
    // If we've stored the platform a previous run, read from here
    val strPlatform = getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")
    // The default "" means no platform has been stored yet.
    if (strPlatform.length > 0) {
        try {
            // Read from the shared preferences
            val platformValue = getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")
            // Parse the value to create the enum value and return it
            return TocaConfiguration.Platform.valueOf(platformValue)
        } catch (e: Exception) {
            // The stored value is not a valid platform, fall through and look it up again
            log(TAG, "Failed to parse platform")
        }
    }

    // If something was wrong above we will go to perform the search again
    // Look for the current platform
    TocaConfiguration.init(context)
    val platform = TocaConfiguration.platform

    // After that, we store the value in the Shared preferences
    val editor = getLifePrefs(context).edit()
    // The platform is saved in string form for valueOf to parse on the next run; if parsing fails,
    // this lookup runs again and overwrites it.
    editor.putString(PREFS_PLATFORM_KEY, "" + platform).commit()

    // And return the found platform
    return platform
}

fun obscureDeviceId(context: Context): String {
    var deviceId = getLifePrefs(context).getString(LIFE_SERVER_DEVICEID, "")
    // An empty stored id means none was saved, so one is derived from ANDROID_ID instead.
    if (deviceId.length <= 0) {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val digest = java.security.MessageDigest.getInstance("SHA1")
        digest.reset()
        digest.update(id.toByteArray())
        // For byte 0x0a, 0x0a + 0x100 = 0x10a gives "10a", and dropping the first character keeps
        // "0a"; the SHA-1 digest has 20 bytes.
        deviceId = digest.digest().fold("", { str, it -> str + Integer.toString((it.toInt() and 0xff) + 0x100, 16).substring(1) })
    } else {
        deviceId = getLifePrefs(context).getString(LIFE_SERVER_DEVICEID, "")
    }

    return deviceId
}

fun requestToken(context: Context, forceRefresh: Boolean = false): String {
    log(TAG, "requestToken(context, $forceRefresh)")

    var BACKEND_TOKEN: String
    if (!forceRefresh) {
        // First we check if we already have a saved token in the default life prefs
        log(TAG, "requestToken() -> Looking for token in private storage")
        BACKEND_TOKEN = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")
        // if we do, we use that token
        if (BACKEND_TOKEN.length > 0) {
            return BACKEND_TOKEN
        }
        // else look for a token in the world app
        log(TAG, "requestToken() -> Looking for token in other life apps")
        // Falls back to a token shared by the world app, and copies it into local prefs so the
        // next call finds it first.
        val WORLD_TOKEN : String = WorldNativeBridge.getTokenWithContext(context)
        if (WORLD_TOKEN.length > 0) {
            val editor = getLifePrefs(context).edit()
            editor.putString(LIFE_SERVER_TOKEN_KEY, WORLD_TOKEN).commit()
            return WORLD_TOKEN
        }
    }

    // Reached when forceRefresh is true, or when neither cache holds a token; a new account is
    // created on the server.
    val accountUrl = getLifeBaseUrl(context) + "/accounts"
    log(TAG, "requestToken() -> No token found, creating new account at $accountUrl.")
    val accountPost = HttpPost(accountUrl)
    val accountContent = "{ \"name\": \"Default\", \"password\": \"\", \"email\": \"\", \"deviceId\": \"\" }"
    val contentString = StringEntity(accountContent, "UTF-8")
    contentString.setContentType("application/json")
    accountPost.setEntity(contentString)
    // This runs on the calling thread, and exceptions from execute are not caught in this
    // function.
    val result = org.apache.http.impl.client.DefaultHttpClient().execute(accountPost)
    if (result != null) {
        if (result.statusLine.statusCode == 200) {
            log(TAG, "Ok response from server. Will handle token.")
            try {
                val response: String = BasicResponseHandler().handleResponse(result)
                // A response without a string "token" field throws, and the failure is returned as
                // "".
                BACKEND_TOKEN = JSONObject(response).get("token") as String
            } catch (e: Exception) {
                log(TAG, "An exception was thrown when token was fetched: " + e.message)
                return ""
            }
        } else {
            log(TAG, "Unexpected response code when fetching token. Status code: " + result.statusLine.statusCode + " (" + result.statusLine.reasonPhrase + ")")
            return ""
        }
    } else {
        log(TAG, "Null response when requesting token from server.")
        return ""
    }

    // Only a non-empty token is cached and shared.
    if (BACKEND_TOKEN.length > 0) {
        // cache the token in the default prefs
        log(TAG, "Storing token in private prefs.")
        val editor = getLifePrefs(context).edit()
        editor.putString(LIFE_SERVER_TOKEN_KEY, BACKEND_TOKEN).apply()

        // Share the token with the apps in life world
        WorldNativeBridge.setTokenWithContext(BACKEND_TOKEN, context)
    }

    return BACKEND_TOKEN
}

fun registerInCloud(context: Context, bundleId: String = context.packageName, retryOnUnauthorized : Boolean = false): Boolean {
    log(TAG, "registerInCloud(context, $bundleId, $retryOnUnauthorized)")
    val baseUrl = getLifeBaseUrl(context)
    val requestUrl: String = baseUrl + "/products/standalone"
    val content = "{ \"applicationId\": \"com.renratia.tocalifeworld\", \"productId\": \"" + bundleId + "\", \"store\": \"toca\"}"
    // Exceptions thrown by the account request inside requestToken are not caught here and
    // propagate out of registerInCloud.
    var BACKEND_TOKEN = runBlocking { requestToken(context) }
    // An empty token is how requestToken reports failure, so no request is sent.
    if (BACKEND_TOKEN.length == 0) {
        Logging.log(TAG, "Failed to login to service. Have no token, aborting request.")
        return false
    }

    val post = HttpPost(requestUrl)

    // Attach the bearer token to the request:
    post.addHeader("Authorization", "Bearer " + BACKEND_TOKEN)
    log(TAG, "Using Authorization header: Bearer <redacted>")

    val postContentString = StringEntity(content, "UTF-8")
    postContentString.setContentType("application/json")
    post.setEntity(postContentString)

    try {
        Logging.log(TAG, "Executing request.")
        val result = org.apache.http.impl.client.DefaultHttpClient().execute(post)
        // If result is null, this logs "null" before the check below.
        Logging.log(TAG, "Request executed. Response: " + result?.statusLine.toString())
        if (result == null) {
            log(TAG, "Null HTTP response!?")
            return false
        }
        when (result.statusLine.statusCode) {
            200 -> {
                log(TAG, "200 from server, all is good")
                // Save the fact that the registration went through.
                getLifePrefs(context).edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
                return true
            }
            // A 401 forces a new token, then retries once with retryOnUnauthorized set to false,
            // so the call recurses at most one level.
            401 -> {
                BACKEND_TOKEN = runBlocking { requestToken(context, true) }
                log(TAG, "Unauthorized at $baseUrl. Will update token...")
                return if (retryOnUnauthorized) { registerInCloud(context, bundleId, false) } else { false }
            }
            else -> {
                // BasicResponseHandler throws on status codes of 300 and above, so this line ends
                // in the catch below and the function returns false.
                log(TAG, "Server returned ${result.statusLine.statusCode}: ${BasicResponseHandler().handleResponse(result)}")
            }
        }
    } catch (e: Exception) {
        Logging.log(TAG, "ex: ${e.message}")
        Logging.logErrorWithException(TAG, "Exception thrown while registering with IAP server", e)
    }
    return false
}
