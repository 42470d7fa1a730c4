package com.ixvafen.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The page's way into the app: one object, {@code IxvaFenNative}, on the WebView. It hands over
 * shared images, reads and sets the appearance and starts native Google sign-in, and answers
 * only while the WebView shows a trusted page.
 */
final class ImageBridge {

    static final String NAME = "IxvaFenNative";

    private static final String TAG = "IxvaFen";

    private final Activity activity;
    private final WebView webView;
    private final AppearanceController appearance;

    // Shared images waiting for the page; guarded by this.
    private final List<Uri> pending = new ArrayList<>();

    private ImageBridge(Activity activity, WebView webView, AppearanceController appearance) {
        this.activity = activity;
        this.webView = webView;
        this.appearance = appearance;
    }

    static ImageBridge install(Activity activity, WebView webView,
                               AppearanceController appearance) {
        ImageBridge bridge = new ImageBridge(activity, webView, appearance);
        webView.addJavascriptInterface(bridge, NAME);
        return bridge;
    }

    /** A content:// URI from another app's provider; file:// and the app's own authority are not. */
    static boolean isAcceptableSharedUri(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || TextUtils.isEmpty(uri.getAuthority())) {
            return false;
        }
        ProviderInfo provider = context.getPackageManager()
                .resolveContentProvider(uri.getAuthority(), 0);
        return provider == null || !context.getPackageName().equals(provider.packageName);
    }

    /** Keeps the URIs as the pending shared images, replacing any the page has not taken. */
    synchronized void acceptSharedImages(List<Uri> uris) {
        pending.clear();
        pending.addAll(uris);
    }

    // ── Page methods ──────────────────────────────────────────────────────────────

    /** The pending images as a JSON array of data: URLs, given once; null for an untrusted page. */
    @JavascriptInterface
    public String takeSharedImages() {
        if (!Boolean.TRUE.equals(onUiThread(this::isTrustedPage))) return null;
        List<Uri> uris;
        synchronized (this) {
            uris = new ArrayList<>(pending);
            pending.clear();
        }
        JSONArray images = new JSONArray();
        ContentResolver resolver = activity.getContentResolver();
        for (Uri uri : uris) {
            try (InputStream in = resolver.openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                String type = resolver.getType(uri);
                images.put("data:" + (type == null ? "application/octet-stream" : type)
                        + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                Log.w(TAG, "could not read shared image " + uri, e);
            }
        }
        return images.toString();
    }

    /** The appearance snapshot; null for an untrusted page. */
    @JavascriptInterface
    public String getAppearance() {
        return onUiThread(() -> isTrustedPage() ? appearance.snapshotJson() : null);
    }

    /** Sets "system", "light" or "dark"; the new snapshot, or null when invalid or untrusted. */
    @JavascriptInterface
    public String setAppearance(String preference) {
        return onUiThread(() -> isTrustedPage() && appearance.setPreference(preference) != null
                ? appearance.snapshotJson() : null);
    }

    /** Native Google sign-in; the outcome comes as an `ixvafen:google-sign-in` CustomEvent. */
    @JavascriptInterface
    public void signInWithGoogle(String webClientId, String nonce) {
        onUiThread(() -> {
            if (isTrustedPage()) {
                GoogleSignIn.start(activity, webClientId, nonce, this::dispatchSignIn);
            }
            return null;
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    /** Main thread only: whether the WebView's current page may use the bridge. */
    private boolean isTrustedPage() {
        return AppearanceController.isTrustedUrl(webView.getUrl(), BuildConfig.APPEARANCE_QA);
    }

    private void dispatchSignIn(String idToken, String error) {
        String script = "window.dispatchEvent(new CustomEvent('ixvafen:google-sign-in',"
                + "{detail:{idToken:" + json(idToken) + ",error:" + json(error) + "}}))";
        webView.post(() -> {
            if (isTrustedPage()) webView.evaluateJavascript(script, null);
        });
    }

    private static String json(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    /** Runs the task on the main thread (page calls arrive on a WebView thread) and waits. */
    private <T> T onUiThread(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        activity.runOnUiThread(future);
        try {
            return future.get();
        } catch (Exception e) {
            Log.w(TAG, "page bridge call failed", e);
            return null;
        }
    }
}
