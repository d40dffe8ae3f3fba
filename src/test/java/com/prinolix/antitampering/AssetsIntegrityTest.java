/*
 * Robolectric tests for AssetsIntegrity.check. The first www/ path it opens is learned from the
 * FileNotFoundException raised against the test application's own assets. That path is then
 * planted with wrong content in a one-entry APK, and check must report tampering for it and leave
 * no stream open.
 */
package com.prinolix.antitampering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AssetsIntegrityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The path under www/ that check() opens first, as the missing-file message names it. */
    private static String firstCheckedPath() {
        // The test application's assets are expected to lack the checked file, so check fails on
        // its first open and the message carries that path.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        return assertThrows(FileNotFoundException.class, () -> AssetsIntegrity.check(assets)).getMessage();
    }

    @Test
    public void missingAssetLetsFileNotFoundThrough() {
        String path = firstCheckedPath();
        // A bare "www/" would mean no file name, so the length check rules it out.
        assertTrue(path, path.startsWith("www/") && path.length() > "www/".length());
    }

    @Test
    public void tamperedAssetIsNamed() throws Exception {
        String path = firstCheckedPath();
        File apk = folder.newFile("tampered.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // APK assets live under assets/, so this entry shows up to AssetManager as the same
            // www/ path check opens first.
            zip.putNextEntry(new ZipEntry("assets/" + path));
            zip.write("not the original".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.prinolix.antitampering.tampered";
        info.sourceDir = apk.getAbsolutePath();
        info.publicSourceDir = apk.getAbsolutePath();
        // The Resources built from this ApplicationInfo read assets from the temporary APK, not
        // from the test application.
        AssetManager assets = RuntimeEnvironment.getApplication().getPackageManager()
                .getResourcesForApplication(info).getAssets();
        // every stream that AssetManager opens adds one to mNumRefs, and closing it takes that off
        int refs = ReflectionHelpers.getField(assets, "mNumRefs");

        Exception e = assertThrows(Exception.class, () -> AssetsIntegrity.check(assets));
        // The message drops the www/ prefix, so "www/index.html" would be reported as "Content of
        // index.html has been tampered".
        assertEquals("Content of " + path.substring("www/".length()) + " has been tampered", e.getMessage());
        // An unchanged count shows check closed every stream it opened, even though it exited by
        // throwing.
        assertEquals("asset streams left open", refs, (int) ReflectionHelpers.getField(assets, "mNumRefs"));
    }
}
