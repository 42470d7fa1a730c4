package com.ixvafen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

/**
 * Native light/dark appearance for IxvaFen inside the installed app.
 *
 * One stored preference drives:
 *   1. the Android Views (window + decor area, the live web page, and the system bars),
 *   2. the activity's AppCompat day/night mode,
 *   3. the trusted page, via an `ixvafen:appearance` CustomEvent dispatched whenever
 *      the value changes.
 *
 * Defaults to "system" and survives app restarts via SharedPreferences.
 */
final class AppearanceController {

    /**
     * The three preference values, compared exactly after trimming: " dark " is accepted, but
     * "Dark" normalises to null.
     */
    static final String SYSTEM = "system";
    static final String LIGHT = "light";
    static final String DARK = "dark";

    static final String PREFS = "ib_appearance";
    static final String KEY_PREFERENCE = "preference";
    static final String TAG = "IxvaFen";

    // Window, bar and WebView background for each resolved mode.
    static final int LIGHT_BACKGROUND = 0xFFF9F5EE;
    static final int DARK_BACKGROUND = 0xFF171613;

    static final String QA_HOST = "127.0.0.1";
    static final int QA_PORT = 3012;

    private final MainActivity activity;

    private WebView webView;
    private String preference;

    // Last day/night mode written to AppCompatDelegate, so repeated applyDayNight()
    // calls don't needlessly recreate the activity.
    private int lastAppliedNightMode = Integer.MIN_VALUE;

    AppearanceController(MainActivity activity) {
        this.activity = activity;
        this.preference = readStoredPreference(activity);
    }

    // ── Pure rules ────────────────────────────────────────────────────────────────

    /** A supported preference value, or null when the input is not one. */
    static String normalizePreference(String preference) {
        if (preference == null) return null;
        String value = preference.trim();
        if (value.equals(SYSTEM) || value.equals(LIGHT) || value.equals(DARK)) return value;
        return null;
    }

    /** Resolves a preference against the system mode; unknown values fall back to system. */
    static String resolve(String preference, boolean systemDark) {
        String normalized = normalizePreference(preference);
        if (DARK.equals(normalized)) return DARK;
        if (LIGHT.equals(normalized)) return LIGHT;
        // Both "system" and any unrecognised or null value follow the system flag.
        return systemDark ? DARK : LIGHT;
    }

    /** The snapshot exposed to the page: both the chosen preference and the resolved mode. */
    static String snapshotJson(String preference, boolean systemDark) {
        String normalized = normalizePreference(preference);
        // An unknown stored value is reported to the page as "system", so the preference field is
        // always one of the three values.
        if (normalized == null) normalized = SYSTEM;
        // No escaping is needed: both fields can only be the fixed literals above.
        return "{\"preference\":\"" + normalized + "\",\"resolved\":\""
                + resolve(normalized, systemDark) + "\"}";
    }

    /** Trusted app authority: HTTPS IxvaFen production hosts only. */
    static boolean isProductionAuthority(String scheme, String host, int port) {
        if (scheme == null || host == null) return false;
        if (!"https".equalsIgnoreCase(scheme)) return false;
        host = host.toLowerCase(Locale.ROOT);
        // Only scheme and host decide, and any port is accepted. The leading dot keeps a host such
        // as "notixvafen.com" out, while subdomains at any depth match.
        return host.equals("ixvafen.com") || host.endsWith(".ixvafen.com");
    }

    /** Local QA authority: plain HTTP on the loopback QA host and port. */
    static boolean isQaAuthority(String scheme, String host, int port) {
        return "http".equalsIgnoreCase(scheme)
                && QA_HOST.equals(host)
                && port == QA_PORT;
    }

    static boolean isProductionOrigin(Uri uri) {
        return uri != null && isProductionAuthority(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    static boolean isQaOrigin(Uri uri) {
        return uri != null && isQaAuthority(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    static boolean isTrustedOrigin(Uri uri, boolean qaAllowed) {
        if (isProductionOrigin(uri)) return true;
        return qaAllowed && isQaOrigin(uri);
    }

    static boolean isTrustedUrl(String url, boolean qaAllowed) {
        if (url == null) return false;
        try {
            return isTrustedOrigin(Uri.parse(url), qaAllowed);
        } catch (Exception e) {
            return false;
        }
    }

    // ── Persistence ───────────────────────────────────────────────────────────────

    /** Stored preference; missing, corrupt or unreadable storage resolves to system. */
    static String readStoredPreference(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A stored value that doesn't normalise reads back as system, never null.
            String value = normalizePreference(prefs.getString(KEY_PREFERENCE, null));
            return value == null ? SYSTEM : value;
        } catch (Exception e) {
            Log.w(TAG, "could not read appearance preference", e);
            return SYSTEM;
        }
    }

    // ── Live state ────────────────────────────────────────────────────────────────

    String getPreference() {
        return preference;
    }

    boolean isSystemDark() {
        try {
            // Resources.getSystem() gives the device configuration rather than the activity's, so
            // the local night mode forced by applyDayNight() doesn't feed back into what "system"
            // resolves to.
            Configuration configuration = Resources.getSystem().getConfiguration();
            return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            // If the configuration can't be read, the system is treated as light.
            return false;
        }
    }

    boolean isDark() {
        return DARK.equals(resolve(preference, isSystemDark()));
    }

    /**
     * The current JSON snapshot for the page bridge: the stored preference and the mode
     * it resolves to against the current system mode.
     */
    String snapshotJson() {
        return snapshotJson(preference, isSystemDark());
    }

    // ── Application ───────────────────────────────────────────────────────────────

    /** The AppCompatDelegate night modes for a preference: explicit light/dark, or follow the system. */
    static int nightModeFor(String preference) {
        String normalized = normalizePreference(preference);
        if (DARK.equals(normalized)) return androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;
        if (LIGHT.equals(normalized)) return androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
        return androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    /**
     * Applies the preference's night mode to the activity's AppCompat delegate and
     * refreshes the WebView's configuration. Safe to call from any thread.
     */
    void applyDayNight() {
        // This re-posts itself to the main thread, because the delegate and the views are only
        // touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(this::applyDayNight);
            return;
        }

        int nightMode = nightModeFor(preference);
        // The guard starts at Integer.MIN_VALUE, so the first call always writes a mode. The
        // WebView refresh below runs on every call, even when the mode is unchanged.
        if (nightMode != lastAppliedNightMode) {
            lastAppliedNightMode = nightMode;
            try {
                activity.getDelegate().setLocalNightMode(nightMode);
            } catch (Exception e) {
                // Reset the guard so the mode is retried on the next call.
                lastAppliedNightMode = Integer.MIN_VALUE;
                Log.w(TAG, "could not apply native day/night mode", e);
            }
        }
        refreshWebViewConfiguration();
        logNativeThemeState("applyDayNight");
    }

    private void refreshWebViewConfiguration() {
        if (webView == null) return;
        try {
            // The WebView receives a copy of the activity's current configuration, including its
            // uiMode night bits.
            webView.dispatchConfigurationChanged(new Configuration(
                    activity.getResources().getConfiguration()));
        } catch (Exception e) {
            Log.w(TAG, "could not refresh WebView configuration", e);
        }
    }

    /** Registers the WebView so the page background follows the theme. */
    void attachWebView(WebView webView) {
        // The field is set before apply() so that this WebView's background is coloured too. No
        // page event is dispatched from here.
        this.webView = webView;
        apply();
        logNativeThemeState("attachWebView");
    }

    /**
     * Normalises and persists a preference, applies the night mode and the view
     * backgrounds, and redispatches the bridge.
     * Returns the stored value, or null when the input was not a valid preference.
     */
    String setPreference(String preference) {
        String normalized = normalizePreference(preference);
        // Invalid input leaves both the live and the stored preference untouched.
        if (normalized == null) return null;
        // The live value changes before persisting, so a storage failure still changes the
        // appearance for this session.
        this.preference = normalized;
        try {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_PREFERENCE, normalized).apply();
        } catch (Exception e) {
            Log.w(TAG, "could not persist appearance preference", e);
        }
        // The night mode is applied first, then the view colours, then the page event. The
        // dispatched snapshot is built when its posted task runs, so it carries this value.
        applyDayNight();
        apply();
        dispatch();
        logNativeThemeState("setPreference");
        Log.i(TAG, "appearance preference set: " + normalized);
        return normalized;
    }

    /**
     * Mirrors the resolved mode into every Android view: window background, system-bar
     * colours, the app content background, the live WebView background and both bar icon
     * sets. Idempotent; safe to call from any thread.
     */
    void apply() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(this::apply);
            return;
        }
        // The mode is resolved afresh on each call, so "system" picks up the current device mode.
        boolean dark = isDark();
        int background = dark ? DARK_BACKGROUND : LIGHT_BACKGROUND;
        try {
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                WindowInsetsControllerCompat insetsController =
                        WindowCompat.getInsetsController(window, decorView);
                insetsController.setAppearanceLightStatusBars(!dark);
                insetsController.setAppearanceLightNavigationBars(!dark);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // Bar colours are only written below Android 15.
                    window.setStatusBarColor(background);
                    window.setNavigationBarColor(background);
                }
                // The decor view, content root and WebView all get the same colour.
                decorView.setBackgroundColor(background);
            }
            View contentRoot = activity.findViewById(android.R.id.content);
            if (contentRoot != null) contentRoot.setBackgroundColor(background);
            if (webView != null) webView.setBackgroundColor(background);
        } catch (Exception e) {
            Log.w(TAG, "could not apply appearance", e);
        }
        logNativeThemeState("apply");
    }

    /** Hook for live system theme changes: delegate day/night plus all app-owned surfaces. */
    void onSystemChanged() {
        // The same order as setPreference(): night mode, then view colours, then the page event.
        applyDayNight();
        apply();
        dispatch();
        logNativeThemeState("onSystemChanged");
    }

    private static String boolName(Boolean value) {
        return value == null ? "n/a" : (value ? "true" : "false");
    }

    private static String nightModeName(int mode) {
        if (mode == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES) return "yes";
        if (mode == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO) return "no";
        if (mode == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) return "follow";
        return "other";
    }

    private static String nightFlagName(Configuration configuration) {
        if (configuration == null) return "n/a";
        int night = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (night == Configuration.UI_MODE_NIGHT_YES) return "dark";
        if (night == Configuration.UI_MODE_NIGHT_NO) return "light";
        return "undef";
    }

    private static Boolean isLightThemeOf(Resources.Theme theme) {
        // isLightTheme is only read from API 29. Older versions, an unresolved attribute or a
        // failure give null, which prints as "n/a".
        if (theme == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            TypedValue value = new TypedValue();
            if (!theme.resolveAttribute(android.R.attr.isLightTheme, value, true)) return null;
            return value.data != 0;
        } catch (Exception e) {
            return null;
        }
    }

    private static String colorName(View view) {
        if (view == null) return "n/a";
        Drawable background = view.getBackground();
        if (background == null) return "none";
        if (background instanceof ColorDrawable) {
            // The colour is printed as eight hex digits with alpha first, e.g. "#FF000000" for
            // opaque black.
            return String.format(Locale.ROOT, "#%08X", ((ColorDrawable) background).getColor());
        }
        return background.getClass().getSimpleName();
    }

    // ── Page bridge ───────────────────────────────────────────────────────────────

    /** Pushes the snapshot into the page as a `ixvafen:appearance` CustomEvent. */
    void dispatch() {
        // The WebView is captured at call time, so a later attachWebView() doesn't change where
        // this event goes.
        WebView target = webView;
        if (target == null) return;
        target.post(() -> {
            // This is checked when the task runs, against the URL loaded at that moment. QA
            // origins are never allowed here; only HTTPS production hosts receive the event.
            if (!isTrustedUrl(target.getUrl(), false)) return;
            String script = "window.dispatchEvent(new CustomEvent('ixvafen:appearance',"
                    + "{detail:" + snapshotJson() + "}))";
            try {
                target.evaluateJavascript(script, null);
            } catch (Exception e) {
                Log.w(TAG, "could not dispatch appearance event", e);
            }
        });
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────────
    // Diagnostics hook; logs nothing in this build.

    void logNativeThemeState(String reason) {
    }
}
