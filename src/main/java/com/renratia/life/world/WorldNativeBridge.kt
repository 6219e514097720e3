/*
 * Connects the Unity game to other installed apps that expose a content provider whose authority
 * contains CONTENT_PROVIDER_NAME, querying their redeem, register and token paths through the
 * content resolver. A token is read from the Life preferences. When none is stored there, it is
 * read from the first same-signature provider that returns one. Setting a token writes it locally
 * and then pushes it to each same-signature provider. Redeeming either queries a provider silently
 * or starts another app's StandaloneRedeemActivity, after subscribing this object on the default
 * EventBus so onActivityResult can log the outcome and unsubscribe.
 */
package com.renratia.life.world

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Process

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.runBlocking

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the EventBus registration in launchStandaloneApp and the unregister in
 * onActivityResult act on the same subscriber instance.
 */
object WorldNativeBridge {
  val TAG = WorldNativeBridge::class.java.simpleName

  /**
   * Provider authorities are matched against this name as substrings. The setter is private, so
   * only this object can change it.
   */
  var CONTENT_PROVIDER_NAME = "LifeContentProvider"
    private set

  private fun launchStandaloneApp(bundleid: String) {
    log(TAG, "launchStandaloneApp($bundleid)")

    val activity = UnityPlayer.currentActivity
    // activities is null when the package declares none, hence the empty-array fallback.
    // getPackageInfo throws NameNotFoundException if bundleid is not installed.
    val activityInfos = activity.packageManager.getPackageInfo(
        bundleid,
        PackageManager.GET_ACTIVITIES).activities ?: emptyArray()
    var info : ActivityInfo? = null
    for (activityInfo in activityInfos) {
      // Matching is by suffix, so the activity class may live in any package, and the first match
      // wins.
      if (activityInfo.name.endsWith("StandaloneRedeemActivity")) {
        info = activityInfo
        break
      }
    }

    if (info != null) {
      log(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")
      val componentName = ComponentName(info.applicationInfo.packageName, info.name)
      // ACTION_MAIN with the LAUNCHER category plus an explicit component targets exactly the
      // activity found above.
      val startIntent = Intent(Intent.ACTION_MAIN)
      startIntent.addCategory(Intent.CATEGORY_LAUNCHER)
      startIntent.component = componentName

      // EventBus throws if the same subscriber registers twice, so repeated launches check first.
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this)
      }

      log(TAG, "launchStandaloneApp -> Will start activity from pid: ${Process.myPid()}")

      // Started for a result so the outcome can come back; onActivityResult below logs the request
      // and result codes.
      activity.startActivityForResult(startIntent, 100)
    }
  }

  private fun contentProviderRedeem(bundleId: String): Boolean {
    log(TAG, "contentProviderRedeem($bundleId)")
    val activity = UnityPlayer.currentActivity
    val packages = activity.packageManager.getInstalledPackages(
        PackageManager.GET_PROVIDERS)
    // The first provider that answers decides the result; failing providers are skipped.
    packages.mapNotNull { pack -> pack.providers }.forEach { providers ->
      providers.filter { pi -> pi.authority?.contains("$bundleId.$CONTENT_PROVIDER_NAME") ?: false }.forEach { pi ->
        try {
          log(TAG, "Found a content provider (${pi.authority}. Will launch silent redeem flow.")
          // This return inside the nested forEach lambdas returns from contentProviderRedeem
          // itself. A null cursor or a cursor with no rows gives false.
          return getBooleanValue(activity.contentResolver.query(Uri.parse("content://${pi.authority}/register"), null, null, null,
              null), false)
        } catch (e: Exception) {
        }
      }
    }
    return false
  }

  fun register() {
    // Only Google Play and Kindle builds register; on other platforms the call does nothing.
    if (TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay ||
        TocaConfiguration.platform == TocaConfiguration.Platform.Kindle) {
      val activity = UnityPlayer.currentActivity

      val prefs = getLifePrefs(activity)

      val hasRegistered = prefs.getBoolean("lifeserver_hasregistered_on_server", false)

      if (hasRegistered) {
        log(TAG, "App has already registered on server, will not register on server again")
      } else {
        // Runs on CommonPool, so the caller of register() is not blocked. runBlocking makes that
        // background task wait for the suspending requestToken before checking the result.
        async(CommonPool) {
          val token = runBlocking { requestToken(activity) }
          if (token.isEmpty()) {
            Logging.logWarning(
                TAG, "register() -> Cannot register, failed to get valid token. Token was empty.")
          } else {
            log(TAG,
                "register() -> Registering Standalone ${activity.packageName} on Life api")
            // The registration result is only logged, not stored or returned.
            val result = registerInCloud(activity, retryOnUnauthorized = true)
            log(
                TAG,
                "register() -> Using science to measure the success rate on API registration -> $result")
          }
        }
      }
    }
  }

  fun simpleRedeem(bundleId: String): Boolean {
    log(TAG, "simpleRedeem($bundleId)")
    return contentProviderRedeem(bundleId)
  }

  fun launchRedeem(bundleId: String) {
    log(TAG, "launchRedeem($bundleId)")
    launchStandaloneApp(bundleId)
  }

  // Uses the current Unity activity as context.
  fun getToken(): String {
    return getTokenWithContext(UnityPlayer.currentActivity)
  }

  /**
   * EventBus calls this for each posted OnActivityResultEvent while this object is subscribed.
   * Unregistering here makes the subscription last for one result per launchStandaloneApp call.
   */
  @Subscribe
  fun onActivityResult(event: Events.OnActivityResultEvent) {
    log(
        TAG,
        "Received result from activity: Requestcode: ${event.requestCode}, Resultcode: ${event.resultCode}")
    EventBus.getDefault().unregister(this)
  }

  private fun hasSameSignature(context: Context, packageName: String?): Boolean {
    if (packageName == null) {
      return false
    }
    // True only when both packages are signed with matching certificates. A null package name
    // counts as a mismatch.
    return context.packageManager.checkSignatures(context.packageName, packageName) ==
        PackageManager.SIGNATURE_MATCH
  }

  private fun getStringValue(cursor: Cursor?, default: String): String {
    // Reads column 0 of the first row, or default for a cursor with no rows, and closes the cursor
    // in both cases. A null cursor also yields default.
    cursor?.apply {
      return if (moveToFirst()) {
        getString(0)
      } else {
        default
      }.also { close() }
    }
    return default
  }

  private fun getBooleanValue(cursor: Cursor?, default: Boolean): Boolean {
    cursor?.apply {
      return if (moveToFirst()) {
        // Only an integer of exactly 1 counts as true, so 0, 2 or -1 all give false.
        getInt(0) == 1
      } else {
        default
      }.also { close() }
    }
    return default
  }

  fun redeemAllSimpleRedeems() {
    log(TAG, "redeemAllSimpleRedeems()")
    val activity = UnityPlayer.currentActivity

    val simpleList = mutableListOf<String>()
    val packages = activity.packageManager.getInstalledPackages(
        PackageManager.GET_PROVIDERS)
    // map is used only to fill simpleList; its result is discarded.
    packages.mapNotNull { pack -> pack.providers }.map { providers ->
          providers.filter { pi -> pi.authority?.contains(".$CONTENT_PROVIDER_NAME") ?: false }.map { pi ->
            try {
              log(TAG, "redeemAllSimpleRedeems() -> Found a content provider (${pi.authority}. Will launch silent redeem flow.")
              val redeemStatus = pi.authority?.let {
                getStringValue(activity.contentResolver.query(
                    Uri.parse("content://$it/redeem"), null,
                    null, null, null), "")
              }
              // Only the exact status "simple" queues the authority. An empty string from a cursor
              // with no rows, or null from a null authority, is logged and skipped.
              when (redeemStatus) {
                "simple" -> simpleList.add(pi.authority)
                else -> log(TAG, "redeemAllSimpleRedeems() -> Cannot simple redeem ${pi.authority}. Redeem status: $redeemStatus")
              }
            } catch (e: Exception) {
              Unit
            }
          }
        }

    log(TAG, "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $simpleList")
    // A second pass re-reads the installed packages and queries /register only on the authorities
    // collected above.
    activity.packageManager.getInstalledPackages(
        PackageManager.GET_PROVIDERS).mapNotNull { pack -> pack.providers }.forEach { providers ->
            providers.filter { pi -> pi?.let {
              simpleList.contains(it.authority)
            } ?: false }.forEach { pi ->
              try {
                log(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${pi.authority}.")
                // Redeem again
                val redeem = getBooleanValue(activity.contentResolver.query(Uri.parse("content://${pi.authority}/register"),
                    null, null, null, null), false)
                log(TAG, "redeemAllSimpleRedeems() -> Is good? $redeem")
              } catch (e: Exception) {
                Unit
              }
            }
      }
  }

  fun getTokenWithContext(context: Context = UnityPlayer.currentActivity): String {
    log(TAG, "getToken()")
    val prefs = getLifePrefs(context)
    val localToken = prefs.getString("lifeserver_token", "")

    if (localToken.isNotEmpty()) {
      return prefs.getString("lifeserver_token", "")
    }
    // Otherwise take the first non-empty token offered by another app's Life content provider.
    return try {
      val packages = context.packageManager.getInstalledPackages(
          PackageManager.GET_PROVIDERS)
      // Yields one entry per package with providers: the token from its first matching
      // same-signature provider, or "" when none matches or the query throws.
      val tokens = packages.mapNotNull { pack -> pack.providers }.map { providers ->
        log(TAG, "Will check providerinfos for legit contentprovider..")
        try {
          providers.firstOrNull { pi ->
            (pi?.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) &&
                hasSameSignature(context, pi?.packageName)
          }?.let { pi ->
            log(TAG, "Fetching token from ${pi.authority}")
            getStringValue(context.contentResolver.query(Uri.parse("content://${pi.authority}/token"), null, null, null, null),
                "")
          } ?: ""
        } catch (e: Exception) {
          ""
        }
      }
      // first throws NoSuchElementException when every entry is empty or no package has providers,
      // and the outer catch turns that into "". For example, entries ["", "abc", "def"] give
      // "abc".
      tokens.first { p -> p.isNotEmpty() }
    } catch (e: Exception) {
      log(TAG, "getToken() -> Failed to get propagated token.")
      ""
    }
  }

  fun setToken(token: String) {
    log(TAG, "setToken()")
    val activity = UnityPlayer.currentActivity

    setTokenWithContext(token, activity)
  }

  fun setTokenWithContext(token: String, context: Context)  {
    log(TAG, "setToken()")

    // The local copy is saved before propagation starts, so getTokenWithContext can return it even
    // when every provider update fails.
    getLifePrefs(context)
        .edit()
        .putString("lifeserver_token", token)
        .apply()

    val packages = context.packageManager.getInstalledPackages(
        PackageManager.GET_PROVIDERS)
    packages.mapNotNull { pack -> pack.providers }.forEach { providers ->
      providers.filter { pi ->
        (pi.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) &&
            hasSameSignature(context, pi.packageName)
      }.forEach { pi ->
        try {
          log(TAG, "Propagating token to provider Auth: ${pi.authority}, Name: ${pi.name}, Package: ${pi.packageName}")
          // Each same-signature provider receives an update on its /token path carrying one
          // "token" value. A failure is logged for that provider and the loop continues.
          context.contentResolver.update(Uri.parse("content://${pi.authority}/token"), ContentValues(1).apply {
            put("token", token)
          }, "", emptyArray())
        } catch (e: Exception) {
          Logging.logError(TAG, "Failed to update token for provider with authority: ${pi.authority}, name: ${pi.name}, package: ${pi.packageName}: ${e.message}")
        }
      }
    }
  }

  /**
   * Takes a JSON array string of package names and returns a JSON object string mapping each
   * installed one to its provider's redeem status.
   */
  fun appStatus(bundleIds: String): String {
    log(TAG, "appStatus($bundleIds)")
    return try {
      if (bundleIds.isEmpty()) {
        "{}"
      } else {
        val installedgames = JSONArray(bundleIds)
        val nowInstalled = mutableListOf<String>()
        for (i in 0 until installedgames.length()) {
          // The cast throws if an element isn't a string, and JSONArray throws on malformed input.
          // Both cases end in the outer catch, which returns "{}".
          nowInstalled.add(installedgames.get(i) as String)
        }

        val activity = UnityPlayer.currentActivity
        val pm = activity.packageManager
        val packages = pm.getInstalledApplications(
            PackageManager.GET_META_DATA)
        // Keeps only requested packages that are installed, so uninstalled ones are left out of
        // the result rather than mapped to "".
        val lifeGames = packages.filter { info -> nowInstalled.contains(info.packageName) }.map { appinfo ->
          appinfo.packageName
        }
        log(TAG, "appStatus() -> found ${lifeGames.size} installed apps")
        if (lifeGames.isEmpty()) {
          "{}"
        } else {
          val statuses = lifeGames.map { bundleId ->
            try {
              val redeemStatus = getStringValue(activity.contentResolver.query(Uri.parse("content://$bundleId.${CONTENT_PROVIDER_NAME}/redeem"), null,
                  null, null, null), "")
              Pair(bundleId, redeemStatus) }
            catch (e: Exception) {
              Pair(bundleId, "")
            }
          }
          // For example, statuses [(a.b, simple), (c.d, "")] give {"a.b":"simple","c.d":""}.
          val json = JSONObject(statuses.toMap())
          json.toString()
        }
      }
    } catch (e: Exception) {
      Logging.logErrorWithException(TAG, "Exception thrown when getting app status for $bundleIds. Ex: ${e.message}", e)
      "{}"
    }

  }
}
