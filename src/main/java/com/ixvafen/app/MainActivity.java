package com.ixvafen.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Native shell for the web app.
 *
 *  1. AUTH. Sign-in runs in a Custom Tab ({@link OAuthTabPlugin}) and returns
 *     through the app's own scheme. A valid code is handed to the web app's
 *     /auth/callback, at most once per code.
 *
 *  2. APPEARANCE. Day/night and the chosen palette are applied to the
 *     window and the web content through AppearanceController.
 *
 *  3. SHARE TARGET. Long-pressing the icon offers "提炼成便当" (Make a
 *     bento), and the app accepts shares from other apps. Text opens
 *     /share, images become compose-box attachments via {@link ImageBridge}.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "IxvaFen";

    private static final String SITE = "https://www.ixvafen.com";
    private static final String AUTH_SCHEME = "com.ixvafen.app";

    private static final String PREFS = "ib_shell";
    private static final String KEY_LAST_CODE = "last_redeemed_code";

    private AppearanceController appearance;
    private ImageBridge imageBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Night mode must be applied before super.onCreate, or the
        // Activity inflates against the wrong resource set.
        appearance = new AppearanceController(this);
        appearance.applyDayNight();

        // Register the sign-in plugin before the bridge boots in super.onCreate.
        registerPlugin(OAuthTabPlugin.class);

        super.onCreate(savedInstanceState);

        fitSystemBars();
        appearance.apply();
        preferHighRefreshRate();
        publishShareShortcut();

        // Without a WebView, imageBridge stays null and shared images are dropped in
        // handleShareIntent.
        if (getBridge() != null && getBridge().getWebView() != null) {
            appearance.attachWebView(getBridge().getWebView());
            imageBridge = ImageBridge.install(this, getBridge().getWebView(), appearance);
        }

        // This handles a cold start; while the Activity is alive, later intents arrive through
        // onNewIntent.
        handleIntent(getIntent());
    }

    /**
     * Inset the web content out of the system bars, the display cutout
     * and the keyboard by padding the content view.
     */
    private void fitSystemBars() {
        // The window must own its insets so that it can consume them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        final View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
            androidx.core.graphics.Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            androidx.core.graphics.Insets ime = windowInsets.getInsets(
                    WindowInsetsCompat.Type.ime());
            // The bottom takes the larger of the bar and keyboard insets rather than their sum.
            // With a 48 px nav bar and a 900 px keyboard the padding is 900; with the keyboard
            // hidden it is 48.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Claim the insets so they cannot also be applied deeper in
            // the tree and counted twice.
            return WindowInsetsCompat.CONSUMED;
        });
        // Request a dispatch now, so the padding is applied without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Ask for the panel's highest refresh rate at the current resolution.
     */
    @SuppressWarnings("deprecation")
    private void preferHighRefreshRate() {
        // The rate is only a preference: any failure here is logged and the Activity carries on at
        // the default rate.
        try {
            android.view.Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (display == null) return;

            // Only consider modes with the current physical size, so we stay
            // at the same resolution and move only the rate.
            android.view.Display.Mode current = display.getMode();
            final StringBuilder supported = new StringBuilder();
            // Starting from the current mode means that, with no faster mode at this size, the
            // window simply asks for the mode it already has.
            android.view.Display.Mode best = current;
            for (android.view.Display.Mode mode : display.getSupportedModes()) {
                // Every mode is listed, including those at other sizes, so the log shows the full
                // set, for example "1@60 2@120".
                supported.append(mode.getModeId())
                        .append('@').append(Math.round(mode.getRefreshRate())).append(' ');
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && mode.getRefreshRate() > best.getRefreshRate() + 0.5f) {
                    best = mode;
                }
            }

            android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.preferredDisplayModeId = best.getModeId();
            attrs.preferredRefreshRate = best.getRefreshRate();
            getWindow().setAttributes(attrs);

            // The frame-rate category calls exist only from API 35.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // API 35: tell the system this surface wants the highest rate
                // rather than waiting to be inferred as interactive.
                getWindow().getDecorView().setRequestedFrameRate(
                        View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().setRequestedFrameRate(
                            View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
                }
            }

            Log.i(TAG, "refresh: current mode " + current.getModeId() + "@"
                    + Math.round(current.getRefreshRate()) + "Hz, supported ["
                    + supported.toString().trim() + "], requested " + best.getModeId()
                    + "@" + Math.round(best.getRefreshRate()) + "Hz");
        } catch (Exception e) {
            Log.w(TAG, "could not request high refresh rate", e);
        }
    }

    /**
     * Publish the "提炼成便当" launcher shortcut.
     */
    private void publishShareShortcut() {
        try {
            java.util.Set<String> categories = new java.util.HashSet<>();
            categories.add("com.ixvafen.app.SHARE_TARGET_TEXT");
            categories.add("com.ixvafen.app.SHARE_TARGET_IMAGE");

            String language = java.util.Locale.getDefault().getLanguage();
            // The label follows the locale at publish time, and it is republished on every
            // onCreate.
            boolean chinese = language.startsWith("zh");

            // A fixed id means each launch replaces the same dynamic shortcut rather than adding
            // another.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, "share_to_bento")
                    .setShortLabel(chinese ? "提炼成便当" : "Make a Bento")
                    .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                    .setCategories(categories)
                    .setLongLived(true)
                    .setIntent(new Intent(Intent.ACTION_SEND).setClass(this, MainActivity.class))
                    .build();
            ShortcutManagerCompat.pushDynamicShortcut(this, shortcut);
        } catch (Exception e) {
            Log.w(TAG, "could not publish share shortcut", e);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keep getIntent() pointing at the newest intent, so consume() clears the one actually
        // handled.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Flush the WebView's cookies so they persist even if the process
     * is killed while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appearance != null) {
            // The system theme may have changed while the Activity was paused.
            appearance.onSystemChanged();
        }
    }

    /**
     * System dark/light switches arrive here; reapply the appearance.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appearance != null) {
            appearance.onSystemChanged();
            appearance.logNativeThemeState("onConfigurationChanged");
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null
                // Launched from history (recents): the intent is still the
                // original VIEW/SEND with its payload. Handling it again would
                // repeat the sign-in or the share.
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            handleShareIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            handleAuthIntent(intent);
        }
    }

    /** Text becomes `/share?text=`, images become compose-box attachments. */
    private void handleShareIntent(Intent intent) {
        String type = intent.getType();

        // An image type takes this branch even if EXTRA_TEXT is also present, and that text is
        // ignored.
        if (type != null && type.startsWith("image/")) {
            // The intent is returned without being consumed here.
            if (imageBridge == null) {
                return;
            }
            // Only pass on URIs that ImageBridge accepts.
            List<Uri> accepted = new ArrayList<>();
            for (Uri uri : sharedStreams(intent)) {
                if (ImageBridge.isAcceptableSharedUri(this, uri)) {
                    accepted.add(uri);
                }
            }
            if (accepted.isEmpty()) {
                Log.w(TAG, "ignoring shared image(s) with unacceptable uri");
                // It is consumed even when every URI is rejected, so the same share is not
                // retried.
                consume(intent);
                return;
            }
            imageBridge.acceptSharedImages(accepted);
            // Images carry no text for /share?text=, so open the dashboard.
            consume(intent);
            navigate(SITE + "/dashboard?sharedImage=1");
            return;
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Whitespace-only text is ignored and the intent is left as it is.
        if (text == null || text.trim().isEmpty()) {
            return;
        }

        // Hand over the trimmed text and let /share?text= decide what it
        // carries.
        String carried = text.trim();
            consume(intent);
        // Uri.encode percent-encodes the text, so "a b&c" becomes "a%20b%26c" and cannot split the
        // query.
        navigate(SITE + "/share?text=" + Uri.encode(carried));
    }

    /**
     * Sign-in return through the app's scheme: a valid, not yet redeemed
     * code goes to the web app's callback; an error is logged and, on the
     * login page, reported there.
     */
    private void handleAuthIntent(Intent intent) {
        Uri data = intent.getData();
        // Other VIEW links are ignored and left unconsumed. The scheme is compared without regard
        // to case.
        if (data == null || !AUTH_SCHEME.equalsIgnoreCase(data.getScheme())) {
            return;
        }
        // getQueryParameter throws on an opaque URI such as "com.ixvafen.app:foo", so it must
        // be rejected first.
        if (!data.isHierarchical()) {
            Log.w(TAG, "ignoring opaque deep link");
            return;
        }

        String code = data.getQueryParameter("code");
        // error_description is preferred, and the bare error is used only when the description is
        // missing or empty.
        String error = data.getQueryParameter("error_description");
        if (error == null || error.isEmpty()) {
            error = data.getQueryParameter("error");
        }

        // A code that fails the character check falls through to the error branch, just like a
        // missing code.
        if (isAuthCode(code)) {
            // A replayed code leaves the intent unconsumed and navigates nowhere.
            if (claim(code)) {
                consume(intent);
                // next is already encoded ("%2F" is "/"). A valid code contains only unreserved
                // characters, so Uri.encode leaves it unchanged.
                navigate(SITE + "/auth/callback?next=%2Fdashboard&code=" + Uri.encode(code));
            }
            return;
        }

        // Every other return through the scheme is consumed, whether or not it carries an error.
        consume(intent);
        if (error != null && !error.isEmpty()) {
            Log.w(TAG, "OAuth deep link returned an error: " + error);
            if (onLoginPage()) {
                navigate(SITE + "/login?auth_error=oauth");
            }
        } else {
            Log.w(TAG, "ignoring deep link with no code and no error");
        }
    }

    /**
     * Shared streams are delivered either as EXTRA_STREAM (one uri, a
     * string, or a list) or as ClipData. The extra is checked first and
     * the clip only when the extra yields nothing.
     */
    private static List<Uri> sharedStreams(Intent intent) {
        List<Uri> uris = new ArrayList<>();

        try {
            // Reading the extras unparcels them, and that can throw a RuntimeException on
            // malformed payloads.
            Object extra = intent.getExtras() == null
                    ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
            if (extra instanceof Uri) {
                uris.add((Uri) extra);
            } else if (extra instanceof String) {
                uris.add(Uri.parse((String) extra));
            } else if (extra instanceof List) {
                for (Object item : (List<?>) extra) {
                    if (item instanceof Uri) {
                        uris.add((Uri) item);
                    } else if (item instanceof String) {
                        uris.add(Uri.parse((String) item));
                    }
                }
            }
        } catch (RuntimeException e) {
            // If the extras cannot be read, the ClipData fallback below
            // still applies.
            Log.w(TAG, "could not read EXTRA_STREAM, falling back to ClipData", e);
        }

        // ClipData is read only when EXTRA_STREAM produced no URIs, so the two sources are never
        // merged.
        if (uris.isEmpty() && intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri uri = intent.getClipData().getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }

        return uris;
    }

    /**
     * Clear a handled intent's payload so it is not handled a second time.
     */
    private void consume(Intent intent) {
        // Action, data, text and stream are cleared; the MIME type is kept.
        intent.setAction(null);
        intent.setData(null);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_STREAM);
        setIntent(intent);
    }

    /**
     * Whether the WebView is currently showing the login page.
     */
    private boolean onLoginPage() {
        if (getBridge() == null || getBridge().getWebView() == null) return false;
        String url = getBridge().getWebView().getUrl();
        return url != null && url.contains("/login");
    }

    /** Refuses a code that was already redeemed, remembers it otherwise. */
    private boolean claim(String code) {
        // Only the most recent code is kept. After A, then B, a second A is accepted again.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (code.equals(prefs.getString(KEY_LAST_CODE, null))) {
            Log.w(TAG, "ignoring replayed auth code");
            return false;
        }
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // repeat in the same process is already refused.
        prefs.edit().putString(KEY_LAST_CODE, code).apply();
        return true;
    }

    private void navigate(final String target) {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        // loadUrl is only safe on the UI thread.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
    }

    private static boolean isAuthCode(String code) {
        // Allowed are 1 to 512 characters, each one an RFC 3986 unreserved character.
        if (code == null || code.isEmpty() || code.length() > 512) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~';
            if (!safe) {
                return false;
            }
        }
        return true;
    }
}
