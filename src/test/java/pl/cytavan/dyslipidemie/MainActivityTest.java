/*
 * Robolectric tests run MainActivity through its full setup and then check the WebView
 * configuration, the splash timing, link routing, the back-key dialog, stored values and PDF
 * opening. JUnit makes a new test instance for each test, so the field initializers give every
 * test a fresh activity, while start() builds a second one to check what survives a restart. The
 * JavaScript bridge is taken from the WebView's shadow under the name "AndroidInterface", and
 * tests call its methods directly, as page script would. Launched intents are read from the shadow
 * activity's queue, and checkActivities(true) makes any unresolvable intent fail to start.
 */
package pl.cytavan.dyslipidemie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/www/start-mobile.html";

    private final MainActivity activity = start();
    private final WebView web = activity.findViewById(R.id.web);

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity.AndroidJS bridge(MainActivity a) {
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.web));
        return (MainActivity.AndroidJS) web.getJavascriptInterface("AndroidInterface");
    }

    @Test
    public void startShowsSplashOverWebViewLoadingStartPage() throws Exception {
        // Opening the asset throws if the start page is not bundled, which fails the test before
        // any view checks.
        activity.getAssets().open("www/start-mobile.html").close();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(bridge(activity));
        // The long-click listener must return true, so long presses are consumed rather than
        // passed on to the WebView.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    }

    @Test
    public void splashGoesAt900MsAfterPageFinished() {
        View splash = activity.findViewById(R.id.splash);
        shadowOf(web).getWebViewClient().onPageFinished(web, START);
        // Idling 899 ms and then 1 ms more pins the hide delay at exactly 900 ms after
        // onPageFinished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(899));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void assetLinksStayOtherLinksGoToAnotherApp() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = "file:///android_asset/www/index-mobile.html";
        // An asset URL returns true and is loaded in this WebView, and no outside activity is
        // started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, page));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(web, "https://example.org/");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());

        // From here, no app resolves the https intent, so starting it fails; the WebView must stay
        // on the last asset page and the failure must not escape.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "https://example.org/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Asserts that onKeyDown consumes the back key and that the shown dialog carries the
     * confirmation message.
     */
    private AlertDialog pressBack() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Czy na pewno zamknąć aplikację?", shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void backAsksBeforeClosing() {
        pressBack().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any posted work from the click before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        pressBack().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptanceOutlastsRestart() {
        assertFalse(bridge(activity).wasAccepted());
        bridge(activity).accept();
        assertTrue(bridge(activity).wasAccepted());
        // A newly built activity still reports acceptance, so the flag is persisted outside the
        // activity instance.
        assertTrue(bridge(start()).wasAccepted());
    }

    @Test
    public void storedValuesOutlastRestartAndSpareAcceptance() {
        bridge(activity).setCookie("ldl", "130");
        MainActivity again = start();
        assertEquals("130", bridge(again).getCookie("ldl"));
        // A key that was never stored reads back as an empty string, not null.
        assertEquals("", bridge(again).getCookie("hdl"));
        // Writing a value under "accept" does not set acceptance, so the flag is kept apart from
        // stored values.
        bridge(again).setCookie("accept", "true");
        assertFalse(bridge(again).wasAccepted());
    }

    @Test
    public void openPdfStartsViewerOnCopyOfBundledPdf() throws Exception {
        bridge(activity).openPdf("www/ulotka.pdf");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        try (InputStream in = activity.getAssets().open("www/ulotka.pdf")) {
            // The intent points at a file on disk whose bytes must equal the bundled asset.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(started.getData().getPath())));
        }
    }

    @Test
    public void openPdfWithoutViewerOrAssetStartsNothing() {
        // A missing asset starts nothing.
        bridge(activity).openPdf("www/brak.pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no PDF viewer available, opening an existing PDF starts nothing and throws nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).openPdf("www/ulotka.pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
