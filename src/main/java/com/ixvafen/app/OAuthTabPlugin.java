package com.ixvafen.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Hand sign-in URLs (Supabase auth endpoints and Google's account host) to a
 * Custom Tab instead of letting the WebView navigate to them.
 *
 * If no Custom Tabs provider exists or the launch fails, returning null
 * leaves the load to Capacitor's default handling.
 */
@CapacitorPlugin(name = "OAuthTab")
public class OAuthTabPlugin extends Plugin {

    private static final String TAG = "IxvaFen";

    /**
     * null leaves the load to Capacitor's default handling; true marks it as handled, so the
     * WebView does not load it.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if (!isSignInUrl(url)) {
            return null;
        }

        String provider = customTabsProvider();
        if (provider == null) {
            Log.w(TAG, "no Custom Tabs provider, falling back to the default browser");
            return null;
        }

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        try {
            CustomTabsIntent tab = new CustomTabsIntent.Builder().setShowTitle(true).build();
            // Pinning the package sends the tab to the chosen provider rather than to whatever
            // handler the system resolves.
            tab.intent.setPackage(provider);
            tab.launchUrl(activity, url);
            Log.w(TAG, "sign-in handed to Custom Tab: " + provider);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Custom Tab launch failed, falling back: " + e.getMessage());
            return null;
        }
    }

        private static boolean isSignInUrl(Uri url) {
        String scheme = url.getScheme();
        // The prefix check admits both http and https.
        if (scheme == null || !scheme.startsWith("http")) {
            return false;
        }
        String host = url.getHost();
        if (host == null) {
            return false;
        }
        // Hosts are compared in lower case because DNS names are case-insensitive.
        host = host.toLowerCase();
        String path = url.getPath() == null ? "" : url.getPath();

        // Supabase auth endpoints.
        if (host.endsWith(".supabase.co") && path.startsWith("/auth/v1/")) {
            return true;
        }
        // Google's account chooser. Exact host, since a suffix check on
        // "google.com" would also have to admit "google.com.attacker.example".
        return host.equals("accounts.google.com");
    }

    /**
     * Prefer Chrome, fall back to the first other Custom Tabs provider.
     */
    private String customTabsProvider() {
        // These are the packages that expose the Custom Tabs service.
        Intent service = new Intent("android.support.customtabs.action.CustomTabsService");
        List<ResolveInfo> candidates = getContext().getPackageManager()
                .queryIntentServices(service, 0);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        for (ResolveInfo info : candidates) {
            if ("com.android.chrome".equals(info.serviceInfo.packageName)) {
                return "com.android.chrome";
            }
        }
        // No Chrome is present, so take the first provider in the order the package manager
        // returns.
        return candidates.get(0).serviceInfo.packageName;
    }
}
