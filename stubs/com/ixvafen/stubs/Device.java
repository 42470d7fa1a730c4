/*
 * Stand-in for the device around the app under Robolectric: an installed WebView provider (Capacitor
 * checks its version), a Custom Tabs provider app, and another app whose content provider offers
 * local files to the app as content:// URIs.
 */
package com.ixvafen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class Device {

    /** The other app that offers files, and its provider's authority. */
    public static final String FILES = "com.example.files";

    private Device() {}

    /** Installs the WebView provider; call before the activity starts. */
    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Installs an app that serves Custom Tabs. */
    public static void addCustomTabsProvider(String packageName) {
        ShadowPackageManager packages = packageManager();
        ComponentName service = new ComponentName(packageName, packageName + ".CustomTabsService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** Offers a local file to the app as the other app's content:// URI. */
    public static Uri share(File file) {
        if (RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(FILES, 0) == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = FILES;
            info.packageName = FILES;
            info.name = Files.class.getName();
            packageManager().addOrUpdateProvider(info);
            Robolectric.buildContentProvider(Files.class).create(info);
        }
        return new Uri.Builder().scheme("content").authority(FILES)
                .path(file.getAbsolutePath()).build();
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** The other app's provider: the URI's path names the file. */
    public static class Files extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
