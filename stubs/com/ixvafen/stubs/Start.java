/*
 * The host that `mvn test-compile exec:exec@start` runs (see README.md): it stands in for the
 * Android device and the user. It starts MainActivity under Robolectric the way the launcher or
 * another app does, with the intent given on the command line, plays the page's part where asked,
 * runs the main looper and prints what the app did.
 *
 * Options: --action A, --data URI, --text T, --type MIME, --stream FILE (offered as another app's
 * content URI; repeat it with SEND_MULTIPLE), --account EMAIL (a Google account on the device),
 * --navigate URL (the page follows a link), --page METHOD[=ARG,...] (the page calls IxvaFenNative).
 */
package com.ixvafen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixvafen.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintingWebView.class)
public class Start {

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the options travel as a property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String[]> options = new ArrayList<>();
        String[] args = System.getProperty("start.args").split("\n");
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.add(new String[] {args[i].replaceFirst("^--", ""), args[i + 1]});
        }

        Device.install();
        Device.addCustomTabsProvider("com.android.chrome");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<Uri> streams = new ArrayList<>();
        for (String[] option : options) {
            String value = option[1];
            switch (option[0]) {
                case "action":
                    intent.removeCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setAction(value.contains(".") ? value : "android.intent.action." + value);
                    break;
                case "data": intent.setData(Uri.parse(value)); break;
                case "text": intent.putExtra(Intent.EXTRA_TEXT, value); break;
                case "type": intent.setType(value); break;
                case "stream": streams.add(Device.share(new File(value))); break;
                case "account": ShadowCredentialManager.addAccount(value); break;
                default: break;
            }
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else if (!streams.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }
        if (intent.getData() != null && intent.getType() != null) {
            intent.setDataAndType(intent.getData(), intent.getType());
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        System.out.println("start: " + intent);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.getBridge().getWebView();
        report();

        for (String[] option : options) {
            if (option[0].equals("navigate")) {
                boolean taken = webView.getWebViewClient().shouldOverrideUrlLoading(webView, option[1]);
                System.out.println("navigate: " + option[1] + (taken ? " (taken by the app)" : ""));
                if (!taken) webView.loadUrl(option[1]);
            } else if (option[0].equals("page")) {
                String[] call = option[1].split("=", 2);
                Object[] arguments = call.length > 1 ? call[1].split(",", -1) : new Object[0];
                Object bridge = ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("IxvaFenNative");
                Method method = Arrays.stream(bridge.getClass().getMethods())
                        .filter(m -> m.getName().equals(call[0])).findFirst().orElseThrow();
                method.setAccessible(true);
                System.out.println("page: IxvaFenNative." + call[0] + Arrays.toString(arguments)
                        + " -> " + method.invoke(bridge, arguments));
            }
            report();
        }

        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            System.out.println("shortcut: " + shortcut.getId() + " \"" + shortcut.getShortLabel()
                    + "\" " + shortcut.getCategories());
        }
    }

    /** Runs the main looper and prints each activity the app started. */
    private void report() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " " + started.getData());
        }
    }

    /** The device's WebView, printing each page it loads and each script it evaluates. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {

        @Override
        @Implementation
        protected void loadUrl(String url) {
            System.out.println("loaded: " + url);
            super.loadUrl(url);
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("evaluated: " + script);
            super.evaluateJavascript(script, callback);
        }
    }
}
