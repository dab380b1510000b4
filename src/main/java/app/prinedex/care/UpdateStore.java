/*
 * Runs the app's self-update: it fetches a release manifest from the API origin, downloads the APK
 * through DownloadManager into app-specific external storage, verifies it, and builds an install
 * intent served through FileProvider. All progress is one JSON object kept under "download" in
 * private SharedPreferences. start, enqueue, status, installer and cancel read and rewrite it and
 * are synchronized on the class, so their state changes never interleave. A download moves through
 * downloading or paused to ready, error or installed, and installer only proceeds once status
 * reports ready and verify passes again.
 */
package app.prinedex.care;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateStore {
    static final String ORIGIN = BuildConfig.PRINEDEX_API_ORIGIN;
    /**
     * Manifest size cap of 100 MiB, which is 104,857,600 bytes.
     */
    static final long MAX_BYTES = 100L * 1024L * 1024L;
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("prinedex_update", Context.MODE_PRIVATE); }
    /**
     * Stored JSON that fails to parse becomes an empty object, which status then reports as idle.
     */
    static JSONObject read(Context c) { try { return new JSONObject(prefs(c).getString("download", "{}")); } catch (JSONException error) { return new JSONObject(); } }
    /**
     * commit writes synchronously, and a failed save throws, so callers never carry on from
     * unsaved state.
     */
    static void write(Context c, JSONObject state) { if (!prefs(c).edit().putString("download", state.toString()).commit()) throw new IllegalStateException("Update state not saved"); }
    static long version(PackageInfo p) { return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode; }
    static PackageInfo installed(Context c) throws Exception { return c.getPackageManager().getPackageInfo(c.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }

    static void validateManifest(JSONObject value) throws JSONException {
        // Integer fields are checked by comparing getDouble with getLong, so a versionCode of 3.5
        // (double 3.5 versus long 3) is rejected. versionName must look like 1.2.3, sha256 must be
        // 64 lowercase hex digits, and bytes must lie between 1 and MAX_BYTES.
        if (!"app.prinedex.care".equals(value.optString("packageId")) || !"/downloads/prinedex.apk".equals(value.optString("downloadPath")) || !value.optString("versionName").matches("\\d+\\.\\d+\\.\\d+") || !value.optString("sha256").matches("[a-f0-9]{64}") || value.getDouble("versionCode") != value.getLong("versionCode") || value.getLong("versionCode") < 1 || value.getDouble("bytes") != value.getLong("bytes") || value.getLong("bytes") < 1 || value.getLong("bytes") > MAX_BYTES) throw new IllegalArgumentException("Invalid update manifest");
    }
    static JSONObject manifest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(ORIGIN + "/api/app/release").openConnection();
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "Prinedex-Android-Updater/1.0"); connection.setRequestProperty("DNT", "1");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update server unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
            // The cap is checked before each write: after 16,000 bytes, a further read of 500
            // throws instead of growing the buffer.
            try (InputStream input = connection.getInputStream()) { for (int read; (read=input.read(buffer)) != -1;) { if (output.size() + read > 16384) throw new IOException("Manifest too large"); output.write(buffer,0,read);} }
            JSONObject value = new JSONObject(output.toString("UTF-8")); validateManifest(value); return value;
        } finally { connection.disconnect(); }
    }

    static File directory(Context c) throws IOException { File base=c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if(base==null) throw new IOException("Update storage unavailable"); File file=new File(base,"updates"); if(!file.isDirectory()&&!file.mkdirs()) throw new IOException("Update storage unavailable"); return file; }
    /**
     * The name must match the generated pattern, and the canonical parent must equal the updates
     * directory, so the file always sits directly inside it.
     */
    static File file(Context c, JSONObject item) throws Exception { String name=item.getString("file"); if(!name.matches("prinedex-\\d+-[a-f0-9]{64}\\.apk")) throw new IOException("Invalid update file"); File root=directory(c),file=new File(root,name).getCanonicalFile(); if(!file.getParentFile().equals(root.getCanonicalFile())) throw new IOException("Invalid update path"); return file; }
    /**
     * An existing download that is not in error is reused while status reports downloading, paused
     * or ready. Otherwise, including when status now says installed, a fresh manifest is fetched
     * and enqueued.
     */
    static synchronized JSONObject start(Context c,String language) throws Exception { JSONObject current=read(c); if(current.has("downloadId")&&!"error".equals(current.optString("state"))){ JSONObject status=status(c); if(Arrays.asList("downloading","paused","ready").contains(status.optString("state"))) return status; } return enqueue(c,manifest(),language); }
    static synchronized JSONObject enqueue(Context c,JSONObject release,String language) throws Exception {
        // A release no newer than the installed app returns "current" and leaves stored state
        // alone. A newer one first cancels any earlier download and its installer cache.
        validateManifest(release); if(release.getLong("versionCode")<=version(installed(c))) return new JSONObject().put("state","current"); cancel(c);
        // For versionCode 42 the name is prinedex-42- followed by the hash and .apk, which matches
        // the pattern that file checks. The state copies every manifest field and adds file and
        // state.
        String fileName="prinedex-"+release.getLong("versionCode")+"-"+release.getString("sha256")+".apk"; JSONObject state=new JSONObject(release.toString()).put("file",fileName).put("state","downloading");
        File target=file(c,state); if(target.exists()&&!target.delete()) throw new IOException("Old update file cannot be removed");
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(ORIGIN+"/downloads/prinedex.apk")).setDestinationInExternalFilesDir(c,Environment.DIRECTORY_DOWNLOADS,"updates/"+fileName).setTitle("Prinedex "+release.getString("versionName")).setDescription("kk".equals(language)?"Қолданба жаңартуы":"Обновление приложения").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setAllowedOverRoaming(false); request.addRequestHeader("DNT","1"); request.addRequestHeader("User-Agent","Prinedex-Android-Updater/1.0");
        // If saving the state fails, the queued download is removed, so DownloadManager holds no
        // download that the stored state does not know about.
        DownloadManager manager=c.getSystemService(DownloadManager.class); long id=manager.enqueue(request); state.put("downloadId",id); try{write(c,state);}catch(RuntimeException error){manager.remove(id);throw error;} return status(c);
    }
    /**
     * Masking with 255 formats each byte as unsigned, so -1 becomes "ff".
     */
    static String digest(File file) throws Exception { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream input=new FileInputStream(file)){ byte[] buffer=new byte[65536]; for(int read; (read=input.read(buffer))!=-1;) digest.update(buffer,0,read); } StringBuilder hex=new StringBuilder(); for(byte value:digest.digest()) hex.append(String.format(Locale.ROOT,"%02x",value&255)); return hex.toString(); }
    /**
     * Builds the set of signer strings, using signingInfo from API 28 and the older signatures
     * array before that.
     */
    static Set<String> certificates(PackageInfo p){ Set<String> out=new HashSet<>(); Signature[] values=Build.VERSION.SDK_INT>=28&&p.signingInfo!=null?p.signingInfo.getApkContentsSigners():p.signatures; if(values!=null) for(Signature value:values) out.add(value.toCharsString()); return out; }
    /**
     * The checks run in order: exact size, then SHA-256, then the archive's package name,
     * versionCode and versionName against the manifest. The archive must also be newer than the
     * installed app and have a non-empty signer set equal to the installed app's set. Any failure
     * throws SecurityException.
     */
    static void verify(Context c,JSONObject state) throws Exception { validateManifest(state); File file=file(c,state); if(!file.isFile()||file.length()!=state.getLong("bytes")||!state.getString("sha256").equals(digest(file))) throw new SecurityException("APK checksum mismatch"); PackageInfo apk=c.getPackageManager().getPackageArchiveInfo(file.getPath(),Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES), installed=installed(c); if(apk==null||!c.getPackageName().equals(apk.packageName)||version(apk)!=state.getLong("versionCode")||!state.getString("versionName").equals(apk.versionName)||version(apk)<=version(installed)||certificates(apk).isEmpty()||!certificates(installed).equals(certificates(apk))) throw new SecurityException("APK identity or signature mismatch"); }

    /**
     * With no downloadId the state is idle. If the installed version has reached the stored
     * versionCode, the download and installer cache are cleared and installed is saved. An error
     * state stays as it is. A missing download row gives a download error. Receiving more bytes
     * than the manifest states removes the download and gives a verification error. A successful
     * download must pass verify before it becomes ready; canInstall is always true below API 26.
     * Any other status is saved as paused or downloading.
     */
    static synchronized JSONObject status(Context c) throws Exception { JSONObject state=read(c); if(!state.has("downloadId")) return new JSONObject().put("state","idle"); if(version(installed(c))>=state.getLong("versionCode")){ String installedVersion=installed(c).versionName; c.getSystemService(DownloadManager.class).remove(state.getLong("downloadId")); clearInstallerCache(c, state); state=new JSONObject().put("state","installed").put("versionName",installedVersion); write(c,state); return state; } if("error".equals(state.optString("state"))) return state; try(Cursor cursor=c.getSystemService(DownloadManager.class).query(new DownloadManager.Query().setFilterById(state.getLong("downloadId")))){ if(cursor==null||!cursor.moveToFirst()) return error(c,state,"download"); int status=cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); state.put("received",Math.max(0,cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))); state.put("total",state.getLong("bytes")); if(state.getLong("received")>state.getLong("bytes")) { c.getSystemService(DownloadManager.class).remove(state.getLong("downloadId")); return error(c,state,"verification"); } if(status==DownloadManager.STATUS_FAILED) return error(c,state,"download"); if(status==DownloadManager.STATUS_SUCCESSFUL){ try{ verify(c,state); state.put("state","ready"); state.put("canInstall",Build.VERSION.SDK_INT<26||c.getPackageManager().canRequestPackageInstalls()); }catch(Exception invalid){ return error(c,state,"verification"); } } else state.put("state",status==DownloadManager.STATUS_PAUSED?"paused":"downloading"); write(c,state); return state; } }
    /**
     * Records the reason and saves it, so later status calls keep returning this error.
     */
    private static JSONObject error(Context c,JSONObject state,String reason) throws JSONException { state.put("state","error").put("reason",reason); write(c,state); return state; }

    /**
     * The verified APK is copied to a .part file in the cache, and the copy is hashed again before
     * being renamed to its final name. The intent therefore serves a file that matches the
     * manifest, through the packageName.fileprovider authority, with read permission granted.
     */
    static synchronized Intent installer(Context c) throws Exception { JSONObject state=status(c); if(!"ready".equals(state.optString("state"))) throw new IllegalStateException("Update not ready"); verify(c,state); File dir=new File(c.getCacheDir(),"prinedex-updates"); if(!dir.isDirectory()&&!dir.mkdirs()) throw new IOException("Installer cache unavailable"); File target=new File(dir,state.getString("file")), temp=new File(dir,state.getString("file")+".part"); try(InputStream input=new FileInputStream(file(c,state)); OutputStream output=new FileOutputStream(temp)){ byte[] buffer=new byte[65536]; for(int read; (read=input.read(buffer))!=-1;) output.write(buffer,0,read);} if(temp.length()!=state.getLong("bytes")||!state.getString("sha256").equals(digest(temp))) { temp.delete(); throw new SecurityException("Installer copy checksum mismatch"); } if(target.exists()&&!target.delete()) throw new IOException("Installer cache unavailable"); if(!temp.renameTo(target)) throw new IOException("Installer cache unavailable"); Uri uri=FileProvider.getUriForFile(c,c.getPackageName()+".fileprovider",target); return new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }
    private static void clearInstallerCache(Context c, JSONObject state) throws IOException {
        String fileName = state.optString("file");
        // Names that do not match the generated pattern are skipped, so nothing outside the known
        // file names is deleted.
        if (!fileName.matches("prinedex-\\d+-[a-f0-9]{64}\\.apk")) return;
        File dir = new File(c.getCacheDir(), "prinedex-updates").getCanonicalFile();
        for (String suffix : new String[]{"", ".part"}) {
            File file = new File(dir, fileName + suffix).getCanonicalFile();
            // Only files whose canonical parent is the cache directory are deleted.
            if (file.getParentFile().equals(dir)) file.delete();
        }
    }
    /**
     * Removes the DownloadManager entry and the cached installer copies, then drops the stored
     * state so that status reports idle.
     */
    static synchronized void cancel(Context c) throws Exception { JSONObject state=read(c); if(state.has("downloadId")) c.getSystemService(DownloadManager.class).remove(state.getLong("downloadId")); clearInstallerCache(c,state); prefs(c).edit().remove("download").commit(); }
    private UpdateStore() {}
}
