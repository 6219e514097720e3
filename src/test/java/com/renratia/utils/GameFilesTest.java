/*
 * Checks under Robolectric how game files are found: CachedFileStreamNativeBridge.ReadFile serves
 * bytes from the app's assets, or from the assets/ folder of a main expansion .obb zip once one
 * exists on external storage. It also checks that FileManager copies an asset folder into internal
 * storage and how TerriblyHackyFixes.findThalesExpansionFile picks among .obb locations. setUp
 * clears the static state of the bridge and FileStorage before every test, so a lookup made in one
 * test cannot decide the next. Files are created on Robolectric's external storage, which is
 * marked mounted first.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.renratia.plugins.jarfilereader.CachedFileStreamNativeBridge;
import com.renratia.plugins.jarfilereader.FileStorage;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    /**
     * Path relative to the assets folder; ReadFile's output is compared with this file read
     * straight from src/main/assets.
     */
    private static final String FONT = "fonts/vag_rounded_bold.ttf";
    private Activity activity;
    private File ext;
    private String obbName;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // The second test shows that ReadFile reaches the package manager through this field, so
        // it must point at a live activity.
        UnityPlayer.currentActivity = activity;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        String pkg = activity.getPackageName();
        // Same main.<versionCode>.<package>.obb pattern the code searches for; with version code 1
        // and package p it gives main.1.p.obb.
        obbName = "main." + activity.getPackageManager().getPackageInfo(pkg, 0).versionCode + "." + pkg + ".obb";
        // These statics outlive a test, so they are reset here; otherwise a path or instance found
        // by an earlier test would carry over.
        setStaticField(CachedFileStreamNativeBridge.class, "_shouldCheckForExpansionFile", true);
        setStaticField(CachedFileStreamNativeBridge.class, "_expansionPath", null);
        setStaticField(FileStorage.class, "instance", null);
    }

    private static byte[] font() throws Exception {
        // Resolved against the working directory of the test run, one level below the folder that
        // holds src.
        return Files.readAllBytes(Paths.get("../src/main/assets", FONT));
    }

    /**
     * Creates any missing parent folders and returns the same file, so the result can go straight
     * into createNewFile or a stream.
     */
    private static File parent(File file) {
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * The zip holds one entry under assets/, yet it is read as data/level.txt, so the assets/
     * prefix is added when ReadFile looks inside the obb.
     */
    private void writeObb() throws Exception {
        File obb = parent(new File(ext, "Android/obb/" + activity.getPackageName() + "/" + obbName));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/data/level.txt"));
            zip.write("level 1".getBytes("UTF-8"));
        }
    }

    @Test
    public void readFileTakesTheObbWhenPresentElseTheAssets() throws Exception {
        assertArrayEquals(font(), CachedFileStreamNativeBridge.ReadFile(FONT));
        // A jar:file: URL into an apk is accepted too, and only the part after !/assets/ is used
        // as the asset path.
        assertArrayEquals(font(), CachedFileStreamNativeBridge.ReadFile("jar:file:///data/app/com.renratia/base.apk!/assets/" + FONT));
        // A missing asset gives null, not an exception.
        assertNull(CachedFileStreamNativeBridge.ReadFile("fonts/missing.ttf"));
        writeObb();
        assertArrayEquals("level 1".getBytes("UTF-8"), CachedFileStreamNativeBridge.ReadFile("data/level.txt"));
        // FONT exists in the assets but not in the obb, and still gives null: once the obb is
        // present it replaces the assets instead of being tried first.
        assertNull(CachedFileStreamNativeBridge.ReadFile(FONT));
    }

    @Test
    public void aSecondFirstReadWaitsForTheObbLookup() throws Exception {
        writeObb();
        CountDownLatch lookingUp = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        UnityPlayer.currentActivity = new Activity() {
            @Override
            public PackageManager getPackageManager() {
                // Only the first call blocks; after the countdown the count is zero, so later
                // calls pass straight through.
                if (lookingUp.getCount() > 0) {
                    lookingUp.countDown();
                    try {
                        // The wait is bounded: if the second read waits on the first one's lookup,
                        // it cannot count down, and after 500 ms the first thread goes on, so the
                        // threads never deadlock.
                        secondDone.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return activity.getPackageManager();
            }

            @Override
            public String getPackageName() {
                return activity.getPackageName();
            }
        };
        FutureTask<byte[]> first = new FutureTask<>(() -> CachedFileStreamNativeBridge.ReadFile("data/level.txt"));
        FutureTask<byte[]> second = new FutureTask<>(() -> {
            try {
                return CachedFileStreamNativeBridge.ReadFile("data/level.txt");
            } finally {
                // Counts down even when ReadFile throws, so the first thread is released either
                // way.
                secondDone.countDown();
            }
        });
        new Thread(first).start();
        // The second read starts only once the first is inside the lookup, which is the overlap
        // under test; both must return the obb contents.
        lookingUp.await();
        new Thread(second).start();
        assertArrayEquals("level 1".getBytes("UTF-8"), first.get());
        assertArrayEquals("level 1".getBytes("UTF-8"), second.get());
    }

    @Test
    public void copyAssetToInternalStorageCopiesAFolder() throws Exception {
        // The leading and trailing slashes are not kept in the target: the font lands at
        // filesDir/fonts/.
        assertTrue(FileManager.copyAssetToInternalStorage("/fonts/"));
        assertArrayEquals(font(), Files.readAllBytes(new File(activity.getFilesDir(), FONT).toPath()));
    }

    @Test
    public void findThalesExpansionFileTakesTheFirstListedPlace() throws Exception {
        // With no file in any place the answer is an empty string, not null.
        assertEquals("", TerriblyHackyFixes.findThalesExpansionFile(activity));
        // The thales/ file is created first, yet the Android/obb/thales/content/ file is returned,
        // so the order of places in the search decides, not the order of creation; the canonical
        // path is compared.
        assertTrue(parent(new File(ext, "thales/" + obbName)).createNewFile());
        File first = parent(new File(ext, "Android/obb/thales/content/" + activity.getPackageName() + "/" + obbName));
        assertTrue(first.createNewFile());
        assertEquals(first.getCanonicalPath(), TerriblyHackyFixes.findThalesExpansionFile(activity));
    }
}
