/*
 * Drives MainActivity through launch, shared text, sign-in redirects and outbound navigation,
 * always checking the last URL the WebView loaded or the activity the app started. The controller
 * is kept in a field so that later intents arrive through newIntent, as they do for an activity
 * that is already running.
 */
package com.ixvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.ixvafen.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Set;

/** Start, share text, sign-in return and the Custom Tab, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://www.ixvafen.com";

    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        Device.install();
        controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * newIntent delivers the intent to the running activity, and idling runs whatever it posts.
     */
    private void deliver(Intent intent) {
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loadedUrl() {
        return shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheSitePublishesTheShortcutAndInstallsTheBridge() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        // A plain launch loads the site root, publishes one dynamic shortcut with both
        // share-target categories, and registers the page bridge and the OAuthTab plugin.
        assertEquals(SITE, loadedUrl());
        List<ShortcutInfo> shortcuts =
                activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Make a Bento", shortcuts.get(0).getShortLabel().toString());
        assertEquals(Set.of("com.ixvafen.app.SHARE_TARGET_TEXT", "com.ixvafen.app.SHARE_TARGET_IMAGE"),
                shortcuts.get(0).getCategories());
        WebView webView = activity.getBridge().getWebView();
        assertTrue(((ShadowWebView) shadowOf(webView)).getJavascriptInterface("IxvaFenNative")
                instanceof ImageBridge);
        assertNotNull(activity.getBridge().getPlugin("OAuthTab"));
    }

    @Test
    public void sharedTextOpensShareOnceAndBlankTextIsIgnored() {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "  a b&c  "));
        // The text is trimmed and percent-encoded, so spaces become %20 and & becomes %26.
        assertEquals(SITE + "/share?text=a%20b%26c", loadedUrl());

        // An intent relaunched from recents and a blank text are both ignored, so the earlier
        // share URL stays loaded.
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " x ")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        assertEquals(SITE + "/share?text=a%20b%26c", loadedUrl());

        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "next"));
        assertEquals(SITE + "/share?text=next", loadedUrl());
    }

    @Test
    public void signInReturnRedeemsEachCodeOnceAndReportsErrorsOnTheLoginPage() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixvafen.app://auth?code=C-1"));
        start(view);
        // A returned code goes to the site's auth callback with next set to /dashboard.
        assertEquals(SITE + "/auth/callback?next=%2Fdashboard&code=C-1", loadedUrl());

        // The error case is tried from the login page, where the app reports it by loading login
        // with auth_error=oauth.
        controller.get().getBridge().getWebView().loadUrl(SITE + "/login");
        deliver(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.ixvafen.app://auth?error=access_denied")));
        assertEquals(SITE + "/login?auth_error=oauth", loadedUrl());

        // A code already redeemed, an opaque URI and a code containing a space are each dropped,
        // so the login error page remains the last load.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixvafen.app://auth?code=C-1")));
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixvafen.app:opaque?code=C-2")));
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixvafen.app://auth?code=bad%20code")));
        assertEquals(SITE + "/login?auth_error=oauth", loadedUrl());
    }

    @Test
    public void signInUrlsOpenInACustomTabPinnedToChrome() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebView webView = activity.getBridge().getWebView();
        Plugin plugin = activity.getBridge().getPlugin("OAuthTab").getInstance();
        Uri signIn = Uri.parse("https://abc.supabase.co/auth/v1/authorize?provider=google");

        // With no Custom Tabs provider installed, the plugin leaves the sign-in URL to the
        // WebView.
        assertNull(plugin.shouldOverrideLoad(signIn));

        // With two providers installed, the tab still goes to Chrome, and the WebView client
        // reports the load as taken.
        Device.addCustomTabsProvider("org.example.browser");
        Device.addCustomTabsProvider("com.android.chrome");
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, signIn.toString()));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(signIn, tab.getData());
        assertEquals("com.android.chrome", tab.getPackage());

        // Only the authorize endpoint and the exact Google accounts host are taken; other paths on
        // the same host and lookalike hosts are left alone.
        assertNull(plugin.shouldOverrideLoad(Uri.parse("https://abc.supabase.co/rest/v1/items")));
        assertNull(plugin.shouldOverrideLoad(Uri.parse("https://accounts.google.com.evil.example/")));
        assertEquals(Boolean.TRUE, plugin.shouldOverrideLoad(Uri.parse("https://accounts.google.com/o")));
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
