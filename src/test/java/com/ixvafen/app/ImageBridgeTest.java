/*
 * Drives ImageBridge through a real MainActivity under Robolectric and reaches it the way the page
 * would, as the object the WebView holds under the name IxvaFenNative. Each test starts the
 * activity with an intent, idles the main looper so queued work runs, and then checks what the
 * bridge returns, what the WebView loaded or evaluated, and what was stored. The appearance and
 * trust rules are also checked directly on AppearanceController's static helpers.
 */
package com.ixvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixvafen.stubs.Device;
import com.ixvafen.stubs.ShadowCredentialManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/** The page bridge: shared images, appearance and Google sign-in, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImageBridgeTest {

    private static final String SITE = "https://www.ixvafen.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Device.install must run before the activity is built, and the looper is idled after setup so
     * the first page load and other posted work have happened before any assertion.
     */
    private MainActivity start(Intent intent) {
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class))
                .setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView shadow(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    /**
     * The bridge is fetched from the WebView's registered interfaces rather than from the
     * activity, so the test uses the same object the page would call.
     */
    private static ImageBridge page(MainActivity activity) {
        return (ImageBridge) shadow(activity).getJavascriptInterface("IxvaFenNative");
    }

    @Test
    public void sharedImagesReachTheTrustedPageOnce() throws Exception {
        // The file only needs a .png name and a few bytes: Device's provider guesses the type from
        // the name, giving image/png, and serves the bytes unchanged.
        File image = folder.newFile("photo.png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2});
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Device.share(image)));

        // A shared image makes the app open the dashboard with a sharedImage flag, which the page
        // answers by calling takeSharedImages.
        assertEquals(SITE + "/dashboard?sharedImage=1", shadow(activity).getLastLoadedUrl());
        String expected = "data:image/png;base64,"
                + Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP);
        // The expected JSON escapes each slash as \/ because that is how the array's text form
        // writes them, so the raw data URL is adjusted to match.
        assertEquals("[\"" + expected.replace("/", "\\/") + "\"]", page(activity).takeSharedImages());
        // takeSharedImages empties the pending list as it copies it, so a second call gets an
        // empty array.
        assertEquals("[]", page(activity).takeSharedImages());
    }

    @Test
    public void unacceptableSharedImagesAreConsumedAndLoadNothing() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/photo.png"));
        MainActivity activity = start(share);

        assertEquals(SITE, shadow(activity).getLastLoadedUrl());
        assertNull(activity.getIntent().getAction());

        // Registering a provider owned by the app's own package makes the resolved ProviderInfo's
        // package match getPackageName, so a URI with that authority is refused.
        ProviderInfo own = new ProviderInfo();
        own.authority = "com.ixvafen.app.files";
        own.packageName = "com.ixvafen.app";
        own.name = "Files";
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(own);
        assertFalse(ImageBridge.isAcceptableSharedUri(activity,
                Uri.parse("content://com.ixvafen.app.files/a.png")));
        // An empty authority is refused before any provider lookup happens.
        assertFalse(ImageBridge.isAcceptableSharedUri(activity, Uri.parse("content:///a.png")));
        // No provider resolves for this authority, and a null ProviderInfo counts as another
        // app's, so the URI is accepted.
        assertTrue(ImageBridge.isAcceptableSharedUri(activity,
                Uri.parse("content://com.example.gallery/a.png")));
    }

    @Test
    public void theTrustedPageSetsAnAppearanceThatPersists() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebView webView = activity.getBridge().getWebView();

        assertEquals("{\"preference\":\"dark\",\"resolved\":\"dark\"}",
                page(activity).setAppearance("dark"));
        // Idling lets the queued night-mode change and background updates run before they are
        // checked.
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.getDelegate().getLocalNightMode());
        int dark = AppearanceController.DARK_BACKGROUND;
        assertEquals(dark, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(dark, shadowOf(webView).getBackgroundColor());
        assertEquals("window.dispatchEvent(new CustomEvent('ixvafen:appearance',"
                + "{detail:{\"preference\":\"dark\",\"resolved\":\"dark\"}}))",
                shadow(activity).getLastEvaluatedJavascript());

        // Preferences are matched case-sensitively, so "Dark" is rejected and the stored dark
        // value stays as it was.
        assertNull(page(activity).setAppearance("Dark"));
        assertEquals("{\"preference\":\"dark\",\"resolved\":\"dark\"}", page(activity).getAppearance());

        // A fresh activity reads the stored preference, which shows that the setting persists
        // across launches.
        MainActivity restarted = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("{\"preference\":\"dark\",\"resolved\":\"dark\"}", page(restarted).getAppearance());

        // After the WebView moves to a host that only begins with the site's name, isTrustedPage
        // fails, so both calls return null and nothing is stored.
        webView.loadUrl("https://www.ixvafen.com.evil.example/");
        assertNull(page(activity).getAppearance());
        assertNull(page(activity).setAppearance("light"));
        assertEquals("dark", AppearanceController.readStoredPreference(activity));
    }

    @Test
    public void appearanceRules() {
        assertEquals("dark", AppearanceController.normalizePreference(" dark "));
        assertNull(AppearanceController.normalizePreference("Dark"));
        // "system" follows the device's dark flag, while an explicit preference ignores it; an
        // unknown value such as "sepia" resolves to light, and the snapshot reports it as
        // "system".
        assertEquals("dark", AppearanceController.resolve("system", true));
        assertEquals("light", AppearanceController.resolve("light", true));
        assertEquals("light", AppearanceController.resolve("sepia", false));
        assertEquals("{\"preference\":\"system\",\"resolved\":\"dark\"}",
                AppearanceController.snapshotJson("sepia", true));

        // Trust requires https and the site's domain or a subdomain of it, with any letter case
        // and any port; a name that merely ends in the domain text is refused.
        assertTrue(AppearanceController.isTrustedUrl("https://ixvafen.com/", false));
        assertTrue(AppearanceController.isTrustedUrl("https://a.b.IXVAFEN.com:8443/x", false));
        assertFalse(AppearanceController.isTrustedUrl("http://www.ixvafen.com/", false));
        assertFalse(AppearanceController.isTrustedUrl("https://notixvafen.com/", false));
        assertFalse(AppearanceController.isTrustedUrl(null, true));
        assertTrue(AppearanceController.isTrustedUrl("http://127.0.0.1:3012/", true));
        assertFalse(AppearanceController.isTrustedUrl("http://127.0.0.1:3012/", false));
        assertFalse(AppearanceController.isTrustedUrl("http://127.0.0.1:3013/", true));
    }

    @Test
    public void googleSignInAnswersThePageWithATokenOrAnError() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        String event = "window.dispatchEvent(new CustomEvent('ixvafen:google-sign-in',{detail:";

        // With no account added, the credential shadow fails, and the page receives a no_account
        // error with a null token.
        page(activity).signInWithGoogle("1-abc.apps.googleusercontent.com", "n");
        idle();
        assertEquals(event + "{idToken:null,error:\"no_account\"}}))",
                shadow(activity).getLastEvaluatedJavascript());

        // A client ID that is not a Google client ID ends in an invalid error.
        page(activity).signInWithGoogle("1-abc.example.com", "n");
        idle();
        assertEquals(event + "{idToken:null,error:\"invalid\"}}))",
                shadow(activity).getLastEvaluatedJavascript());

        // Once an account exists, the shadow returns an unsigned JWT naming that email, and its
        // second dot-separated part is the base64url payload decoded below.
        ShadowCredentialManager.addAccount("ana@example.com");
        page(activity).signInWithGoogle("1-abc.apps.googleusercontent.com", "n");
        idle();
        String script = shadow(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(event + "{idToken:\"") && script.endsWith("\",error:null}}))"));
        String token = script.substring(event.length() + 10, script.length() - 18);
        assertTrue(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)).contains("ana@example.com"));
    }
}
