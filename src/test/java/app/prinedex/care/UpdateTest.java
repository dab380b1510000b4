package app.prinedex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import app.prinedex.server.PrinedexServer;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final MainActivity app = App.start();
    private final PackageManager packages = app.getPackageManager();
    private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
    private File apk;
    private PrinedexServer server;

    @Before
    public void signTheInstalledApp() throws Exception {
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing();
        apk = File.createTempFile("prinedex", ".apk");
        Files.write(apk.toPath(), "an APK of version 25".getBytes());
    }

    @After
    public void stopServer() {
        server.stop();
        apk.delete();
    }

    private static SigningInfo signing() {
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] { new Signature("0a1b2c") });
        return signing;
    }

    private JSObject update(String method) throws Exception { return App.call(app, "PrinedexUpdate", method, new JSObject()); }

    /**
     * Android's part of the download: fetch the request's URI into its destination and mark it
     * done; and its package parser's, which reads this release from the file.
     */
    private void deliver(JSObject state) throws Exception {
        DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(downloads)).getRequest(state.getLong("downloadId"));
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        assertEquals(BuildConfig.PRINEDEX_API_ORIGIN + "/downloads/prinedex.apk", shadow.getUri().toString());
        File target = new File(shadow.getDestination().getPath());
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) { Files.write(target.toPath(), in.readAllBytes()); }
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadow.setBytesSoFar(target.length());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(25);
        archive.versionName = "1.13.0";
        archive.signingInfo = signing();
        shadowOf(packages).setPackageArchiveInfo(target.getCanonicalPath(), archive);
    }

    @Test
    public void downloadsVerifiesInstallsThroughTheFileProviderAndCancels() throws Exception {
        server = App.server(apk, 25);
        JSObject state = update("start");
        assertEquals("downloading", state.getString("state"));
        assertEquals("downloading", update("status").getString("state"));
        deliver(state);
        JSObject ready = update("status");
        assertEquals("ready", ready.getString("state"));
        assertFalse(ready.getBoolean("canInstall"));

        assertTrue(update("install").getBoolean("permissionRequired"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(packages).setCanRequestPackageInstalls(true);
        assertFalse(update("install").getBoolean("permissionRequired"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        Uri copy = installer.getData();
        assertEquals("content", copy.getScheme());
        assertEquals("app.prinedex.care.fileprovider", copy.getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        update("cancel");
        assertEquals("idle", update("status").getString("state"));
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(state.getLong("downloadId")))) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aReleaseThatIsNotNewerIsCurrent() throws Exception {
        server = App.server(apk, 24);
        assertEquals("current", update("start").getString("state"));
        assertEquals("idle", update("status").getString("state"));
    }

    @Test
    public void aFileWhoseHashDiffersFailsVerification() throws Exception {
        server = App.server(apk, 25);
        JSObject state = update("start");
        Files.write(apk.toPath(), "another APK of version 25".getBytes());
        deliver(state);
        JSObject failed = update("status");
        assertEquals("error", failed.getString("state"));
        assertEquals("verification", failed.getString("reason"));
    }
}
