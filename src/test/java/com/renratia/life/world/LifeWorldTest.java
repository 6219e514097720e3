/*
 * Exercises the Life account layer. It covers APIKt's token and cloud-registration calls against a
 * local server on port 8080, WorldNativeBridge's lookups of other installed Life apps through
 * their content providers, and StandaloneRedeemActivity's result per platform. Other apps are
 * faked by installing package records whose provider authority is the package name plus
 * .LifeContentProvider, signed either like this app or differently. Tests that need the network
 * call startLife first, and the @After method stops whichever server was started.
 */
package com.renratia.life.world;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaMainActivity;
import com.renratia.stubs.lifeprovider.LifeContentProvider;
import com.renratia.stubs.lifeserver.LifeServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import kotlinx.coroutines.experimental.CommonPool;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifeWorldTest {
    private static final String OTHER = "com.other.life";
    private static final String THIRD = "com.third.life";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final WorldNativeBridge bridge = WorldNativeBridge.INSTANCE;
    /**
     * Each test starts at most one of these two servers.
     */
    private LifeServer life;
    private HttpServer plain;

    @After
    public void stop() {
        if (life != null) life.stop();
        // stop(0) closes the plain server without waiting for open exchanges.
        if (plain != null) plain.stop(0);
    }

    private void startLife() throws Exception {
        try {
            // A busy port becomes an AssertionError, so it reads as a setup failure rather than as
            // an error in the code under test.
            life = LifeServer.start(8080);
        } catch (BindException e) {
            throw new AssertionError("127.0.0.1:8080, the lifeserver_url setting, is taken", e);
        }
    }

    private SharedPreferences prefs() {
        return APIKt.getLifePrefs(ctx);
    }

    private static Signature[] sig(String hex) {
        return new Signature[] {new Signature(hex)};
    }

    /** Installs another Life app with its provider, signed like us or not. */
    private LifeContentProvider installLifeApp(String packageName, boolean sameSignature) {
        // This app's signature is set to 0a0b on each install; a same-signature app gets 0a0b too,
        // any other app gets 0c0d.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = sig("0a0b");
        PackageInfo pack = new PackageInfo();
        pack.packageName = packageName;
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = packageName;
        ProviderInfo provider = new ProviderInfo();
        // For OTHER this gives the authority com.other.life.LifeContentProvider, which the token
        // queries below address.
        provider.authority = packageName + ".LifeContentProvider";
        provider.packageName = packageName;
        provider.name = LifeContentProvider.class.getName();
        provider.applicationInfo = pack.applicationInfo;
        pack.providers = new ProviderInfo[] {provider};
        pack.signatures = sig(sameSignature ? "0a0b" : "0c0d");
        shadowOf(ctx.getPackageManager()).installPackage(pack);
        // The provider is created under that authority, so resolver calls reach this object, and
        // the caller can change its fields.
        return Robolectric.buildContentProvider(LifeContentProvider.class).create(provider.authority).get();
    }

    private String providerToken() {
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://" + OTHER + ".LifeContentProvider/token"), null, null, null, null)) {
            // The token is the first column of the first row the provider returns.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void requestTokenCreatesAnAccountSavesAndSharesItThenReusesIt() throws Exception {
        startLife();
        installLifeApp(OTHER, true);
        // From an empty store a token is expected to be created, saved under lifeserver_token and
        // written to the other app's provider, and the second call must return the same token.
        String token = APIKt.requestToken(ctx, false);
        assertFalse(token.isEmpty());
        assertEquals(token, prefs().getString("lifeserver_token", ""));
        assertEquals(token, providerToken());
        assertEquals(token, APIKt.requestToken(ctx, false));
    }

    @Test
    public void registerInCloudRenewsAnUnknownTokenAndRetriesOnlyWhenAsked() throws Exception {
        startLife();
        // With retry true, an unknown token is expected to be replaced and registration to
        // succeed; with retry false, the token is still replaced but the call reports failure and
        // leaves the flag false.
        prefs().edit().putString("lifeserver_token", "stale").commit();
        assertTrue(APIKt.registerInCloud(ctx, ctx.getPackageName(), true));
        assertNotEquals("stale", prefs().getString("lifeserver_token", ""));
        assertTrue(prefs().getBoolean("lifeserver_hasregistered_on_server", false));

        prefs().edit().putString("lifeserver_token", "stale").putBoolean("lifeserver_hasregistered_on_server", false).commit();
        assertFalse(APIKt.registerInCloud(ctx, ctx.getPackageName(), false));
        assertNotEquals("stale", prefs().getString("lifeserver_token", ""));
        assertFalse(prefs().getBoolean("lifeserver_hasregistered_on_server", false));
    }

    @Test
    public void nonJsonAccountAnswerGivesNoTokenAndNoRegistration() throws Exception {
        final List<String> paths = new CopyOnWriteArrayList<>();
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // Every request gets status 200 and the four bytes nope; the recorded paths show which
        // calls were made.
        plain.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("nope".getBytes());
            ex.close();
        });
        plain.start();
        assertEquals("", APIKt.requestToken(ctx, false));
        assertEquals("", prefs().getString("lifeserver_token", ""));
        assertFalse(APIKt.registerInCloud(ctx, ctx.getPackageName(), true));
        // Two requests in all, neither to /products/standalone: without a token, registration goes
        // no further.
        assertFalse(paths.contains("/products/standalone"));
        assertEquals(2, paths.size());
    }

    @Test
    public void appStatusNamesTheInstalledAppsWithTheirRedeemStatus() {
        // UnityPlayer.currentActivity is set before the bridge is called.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        installLifeApp(OTHER, true);
        assertEquals("{}", bridge.appStatus(""));
        // An empty argument gives {}, and packages that are not installed are left out of the map.
        assertEquals("{\"" + OTHER + "\":\"simple\"}", bridge.appStatus("[\"" + OTHER + "\", \"com.not.installed\"]"));
    }

    @Test
    public void tokenIsTakenOnlyFromAProviderWithOurSignature() {
        installLifeApp(OTHER, false);
        ContentValues values = new ContentValues();
        values.put("token", "shared");
        // The provider holds shared, but with a different signature the bridge returns an empty
        // string; giving OTHER this app's signature makes the same token readable.
        ctx.getContentResolver().update(Uri.parse("content://" + OTHER + ".LifeContentProvider/token"), values, "", new String[0]);
        assertEquals("", bridge.getTokenWithContext(ctx));
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(OTHER).signatures = sig("0a0b");
        assertEquals("shared", bridge.getTokenWithContext(ctx));
    }

    @Test
    public void simpleRedeemAnswersTheAppsRegisterStatusAndRedeemAllAsksOnlySimpleRedeemApps() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        installLifeApp(OTHER, true);
        LifeContentProvider third = installLifeApp(THIRD, true);
        // THIRD is reported unregistered, so its simpleRedeem is expected to be false;
        // redeemStatus full then takes it out of the simple-redeem group.
        third.registered = false;
        assertTrue(bridge.simpleRedeem(OTHER));
        assertFalse(bridge.simpleRedeem(THIRD));
        third.redeemStatus = "full";
        // The log is cleared so that only the queries from redeemAllSimpleRedeems are checked: a
        // /register query for OTHER and only a /redeem query for THIRD.
        ShadowLog.reset();
        bridge.redeemAllSimpleRedeems();
        List<String> asked = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LifeContentProvider")) asked.add(l.msg);
        assertTrue(asked.contains("query content://" + OTHER + ".LifeContentProvider/register"));
        assertTrue(asked.contains("query content://" + THIRD + ".LifeContentProvider/redeem"));
        assertFalse(asked.contains("query content://" + THIRD + ".LifeContentProvider/register"));
    }

    @Test
    public void obscureDeviceIdIsTheSha1OfTheAndroidId() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected string is fixed for this ANDROID_ID, so any change in how the id is turned
        // into the result fails here.
        assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", APIKt.obscureDeviceId(ctx));
    }

    @Test
    public void registerRunsOnceAndLaunchRedeemHearsTheOtherAppsResult() throws Exception {
        startLife();
        Activity activity = Robolectric.setupActivity(RenraTiaMainActivity.class);
        UnityPlayer.currentActivity = activity;
        bridge.register();
        // The flag is polled every 100 ms up to 100 times, about 10 s, because register may finish
        // after it returns.
        for (int i = 0; i < 100 && !prefs().getBoolean("lifeserver_hasregistered_on_server", false); i++) Thread.sleep(100);
        assertTrue(prefs().getBoolean("lifeserver_hasregistered_on_server", false));
        ShadowLog.reset();
        // A second register is expected to log the already-registered message first.
        bridge.register();
        assertTrue(ShadowLog.getLogsForTag("WorldNativeBridge").get(0).msg.startsWith("App has already registered"));

        installLifeApp(OTHER, true);
        // The other app gets an activity named OTHER.StandaloneRedeemActivity, so launchRedeem has
        // a target to start for a result.
        ActivityInfo redeem = new ActivityInfo();
        redeem.name = OTHER + ".StandaloneRedeemActivity";
        redeem.packageName = OTHER;
        redeem.applicationInfo = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(OTHER).applicationInfo;
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(OTHER).activities = new ActivityInfo[] {redeem};
        bridge.launchRedeem(OTHER);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(redeem.name, started.getComponent().getClassName());
        // The bridge is expected to stay subscribed to the bus while it waits, and to unsubscribe
        // once the result arrives, here code 200 with status ok.
        assertTrue(EventBus.getDefault().isRegistered(bridge));
        shadowOf(activity).receiveResult(started, 200, new Intent().putExtra("status", "ok"));
        assertFalse(EventBus.getDefault().isRegistered(bridge));
    }

    /** Runs the activity with CommonPool work queued and run here, the platform set after its init. */
    private String redeem(TocaConfiguration.Platform platform) throws Exception {
        startLife();
        final List<Runnable> queue = new ArrayList<>();
        // CommonPool's private _pool is swapped for an executor that only queues tasks, so
        // coroutine work runs on this thread when the loop drains the queue; finally sets the
        // field back to null.
        Field pool = CommonPool.class.getDeclaredField("_pool");
        pool.setAccessible(true);
        pool.set(null, (Executor) queue::add);
        try {
            ActivityController<StandaloneRedeemActivity> c = Robolectric.buildActivity(StandaloneRedeemActivity.class).setup();
            // The platform is set after setup; init in finally resets the configuration for later
            // tests.
            TocaConfiguration.platform = platform;
            // Up to 50 rounds; each runs every queued task, including tasks those tasks enqueue,
            // then idles the main looper, and the loop stops once the activity is finishing.
            for (int i = 0; i < 50 && !c.get().isFinishing(); i++) {
                while (!queue.isEmpty()) queue.remove(0).run();
                ShadowLooper.idleMainLooper();
            }
            // If the activity set no result within the 50 rounds, getResultIntent is null and this
            // throws.
            return shadowOf(c.get()).getResultIntent().getStringExtra("status");
        } finally {
            pool.set(null, null);
            TocaConfiguration.init(ctx);
        }
    }

    @Test
    public void standaloneRedeemRegistersOnKindle() throws Exception {
        // On Kindle the redeem is expected to register and report ok.
        assertEquals("ok", redeem(TocaConfiguration.Platform.Kindle));
        assertTrue(prefs().getBoolean("lifeserver_hasregistered_on_server", false));
    }

    @Test
    public void standaloneRedeemFailsOnGooglePlayAsTheLicenceIsRefused() throws Exception {
        // On GooglePlay the licence check refuses, so the result is failed and no registration
        // flag is set.
        assertEquals("failed", redeem(TocaConfiguration.Platform.GooglePlay));
        assertFalse(prefs().getBoolean("lifeserver_hasregistered_on_server", false));
    }
}
