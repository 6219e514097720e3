// Stand-in for the APK expansion zip library's APKExpansionSupport: not served by any registry.
// Opens main.<version>.<pkg>.obb and patch.<version>.<pkg>.obb from <external storage>/Android/obb/<pkg>/.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    /**
     * The main file's zip with the patch file added when patchVersion > 0 and it exists; null when
     * the main file does not exist (the callers check for null).
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (!main.exists()) {
            return null;
        }
        ZipResourceFile zip = new ZipResourceFile(main.getPath());
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        if (patchVersion > 0 && patch.exists()) {
            zip.addPatchFile(patch.getPath());
        }
        return zip;
    }
}
