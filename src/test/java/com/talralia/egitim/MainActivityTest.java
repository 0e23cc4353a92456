/*
 * Drives MainActivity under Robolectric and checks its behaviour through the views and WebView
 * callbacks it installs. Before each test, kur builds the activity and picks out the main WebView.
 * Tests then call the activity's WebViewClient and WebChromeClient the way a real WebView would,
 * and read the effects back through shadows: loaded URLs, started intents, toasts, dialogs and
 * content-resolver inserts. The helpers istek, popupAc and kopru stand in for the WebView side,
 * and bekle drains the main looper so that work the activity posts has run before anything is
 * asserted.
 */
package com.talralia.egitim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * kur sets these again before every test. Child 0 of kok is always the main WebView, and child
     * 1 exists only while a popup panel is open.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private FrameLayout kok;
    private WebView web;

    @Before
    public void kur() {
        // setup() runs create, start and resume, so views are attached and the WebView has already
        // received onResume, which yasamDongusuWebViewaUlasir depends on.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        // The casts assume the content frame holds one FrameLayout whose first child is the
        // WebView, so changing the activity's layout breaks every test here.
        kok = (FrameLayout) ((FrameLayout) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) kok.getChildAt(0);
    }

    // WebView'in verecegi istek: yalnizca adresi var
    private static WebResourceRequest istek(String adres) {
        Uri u = Uri.parse(adres);
        // The handler ignores which method is invoked and always returns u, so only getUrl gives a
        // usable value, and any caller that needs another return type gets a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> u);
    }

    @Test
    public void baslangicSayfayiYukler() throws Exception {
        assertEquals(1, kok.getChildCount());
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        // A nonzero result of the mask means the activity set the keep-screen-on window flag.
        assertNotEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(web.getSettings().getUserAgentString().endsWith(" AlfaApk/1.0"));

        WebViewClient c = shadowOf(web).getWebViewClient();
        // The path is relative, so the test has to run with the module directory as its working
        // directory.
        byte[] sayfa = Files.readAllBytes(Paths.get("src/main/assets/index.html"));
        // Both the explicit index path and the bare root must be served the same asset bytes.
        for (String yol : new String[]{"/index.html", "/"}) {
            WebResourceResponse r = c.shouldInterceptRequest(web, istek("https://appassets.androidplatform.net" + yol));
            assertEquals("text/html", r.getMimeType());
            assertArrayEquals(sayfa, r.getData().readAllBytes());
        }
        // A missing file under the app's own host gets a 404 response, while a foreign host
        // returns null, which lets the WebView load that page itself.
        assertEquals(404, c.shouldInterceptRequest(web, istek("https://appassets.androidplatform.net/yok.js")).getStatusCode());
        assertNull(c.shouldInterceptRequest(web, istek("https://www.meb.gov.tr/")));
    }

    private static void bekle() {
        // idle() runs every task that is due on the main looper, including removals and toasts the
        // activity posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // sayfanin window.open'i: yeni WebView tasima ile doner
    private WebView popupAc() {
        // onCreateWindow expects msg.obj to be a WebViewTransport. The activity puts the new
        // WebView into it and sends the message, and the test then reads the view back from t. The
        // arguments mean not a dialog and user-initiated.
        Message m = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport t = web.new WebViewTransport();
        m.obj = t;
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, m));
        assertEquals(2, kok.getChildCount());
        return t.getWebView();
    }

    private ViewGroup ustCubuk() {
        // The popup panel is child 1 of kok. Its child 0 is this bar and its child 1 is the popup
        // WebView.
        return (ViewGroup) ((ViewGroup) kok.getChildAt(1)).getChildAt(0);
    }

    private void kopru(String ad, Object... degerler) throws Exception {
        // Every public method with a matching name is invoked with the same arguments, so an
        // overload with a different parameter list would throw IllegalArgumentException. bekle
        // then runs whatever the bridge method posted to the main thread.
        Object k = shadowOf(web).getJavascriptInterface("AlfaApk");
        for (Method m : k.getClass().getMethods()) {
            if (m.getName().equals(ad)) {
                m.setAccessible(true);
                m.invoke(k, degerler);
            }
        }
        bekle();
    }

    private static AlertDialog diyalog(String mesaj) {
        // This throws a NullPointerException if no dialog has been shown yet.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(mesaj, shadowOf(d).getMessage().toString());
        return d;
    }

    private static void tikla(AlertDialog d, int dugme) {
        d.getButton(dugme).performClick();
        bekle();
    }

    @Test
    public void disBaglantiTarayicidaAcilir() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Returning true means the WebView must not load the external link, and an ACTION_VIEW
        // intent is started for it instead.
        assertTrue(c.shouldOverrideUrlLoading(web, istek("https://www.meb.gov.tr/")));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://www.meb.gov.tr/"), i.getData());
        assertFalse(c.shouldOverrideUrlLoading(web, istek("https://appassets.androidplatform.net/index.html")));
        // A mailto link is left to the WebView as well.
        assertFalse(c.shouldOverrideUrlLoading(web, istek("mailto:ogretmen@okul.tr")));
        assertFalse(act.isFinishing());

        // acilir pencereden: tarayici acilir, pencere kapanir
        WebView p = popupAc();
        // Inside a popup, the link opens externally and the popup panel is removed by posted work,
        // which is why bekle comes before the count check.
        assertTrue(shadowOf(p).getWebViewClient().shouldOverrideUrlLoading(p, istek("http://okul.tr/")));
        bekle();
        assertEquals(1, kok.getChildCount());

        // tarayici yok
        shadowOf(act.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web, istek("https://www.meb.gov.tr/")));
        assertEquals("Ba\u011flant\u0131 a\u00e7\u0131lamad\u0131", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupPanelindeAcilirVeKapanir() {
        WebView p = popupAc();
        assertSame(p, ((ViewGroup) kok.getChildAt(1)).getChildAt(1));
        assertEquals("\u2715 Kapat", ((TextView) ustCubuk().getChildAt(0)).getText().toString());
        assertEquals("Yazd\u0131r / PDF", ((TextView) ustCubuk().getChildAt(1)).getText().toString());
        // trim is needed because the title text carries padding.
        assertEquals("Belge", ((TextView) ustCubuk().getChildAt(2)).getText().toString().trim());

        // The close button removes the panel and destroys the popup synchronously, so no bekle is
        // needed here.
        ustCubuk().getChildAt(0).performClick();
        assertEquals(1, kok.getChildCount());
        assertTrue(shadowOf(p).wasDestroyCalled());

        p = popupAc();
        // A close request from the page is posted, so the looper must run before the count drops
        // back to one.
        shadowOf(p).getWebChromeClient().onCloseWindow(p);
        bekle();
        assertEquals(1, kok.getChildCount());

        popupAc();
        // Back with a popup open closes the popup instead of showing the exit dialog, and the null
        // check proves no dialog was created.
        act.onBackPressed();
        assertEquals(1, kok.getChildCount());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void yazdirmaPrintManagereGider() throws Exception {
        WebView p = popupAc();
        // After a popup page loads, the injected script replaces window.print so that printing
        // goes through the bridge's yazdir.
        shadowOf(p).getWebViewClient().onPageFinished(p, "about:blank");
        assertEquals("window.print=function(){AlfaApk.yazdir()};", shadowOf(p).getLastEvaluatedJavascript());
        // After the main page loads, the injected script hands downloads to the bridge's kaydet.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/index.html");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("AlfaApk.kaydet("));

        // With the print service present, the print button produces no failure toast.
        ustCubuk().getChildAt(1).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());

        ((ShadowContextImpl) Shadow.extract(act.getBaseContext())).removeSystemService(Context.PRINT_SERVICE);
        kopru("yazdir");
        assertEquals("Yazd\u0131rma a\u00e7\u0131lamad\u0131", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indirilenDosyaKaydedilir() throws Exception {
        String veri = Base64.encodeToString("merhaba".getBytes(), Base64.DEFAULT);
        // The slash and colon in the name are each replaced with an underscore, so
        // "ders/1:not.txt" becomes "ders_1_not.txt". The file goes into a MediaStore insert under
        // the Download relative path.
        kopru("kaydet", "ders/1:not.txt", "text/plain", veri);
        ContentValues v = shadowOf(act.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("ders_1_not.txt", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("ders_1_not.txt kaydedildi (\u0130ndirilenler)", ShadowToast.getTextOfLatestToast());

        // A single "A" is not valid Base64, so decoding throws and the failure toast appears
        // instead of an insert.
        kopru("kaydet", "bozuk.txt", "text/plain", "A");
        assertEquals("Dosya kaydedilemedi", ShadowToast.getTextOfLatestToast());

        // SDK 29 alti: uygulamanin Download klasorune yazilir
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK 28 takes the older branch that writes directly into the app's external
        // Download directory. The finally block restores the real value even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            kopru("kaydet", "eski.txt", "text/plain", veri);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File f = new File(act.getExternalFilesDir("Download"), "eski.txt");
        assertEquals("merhaba", new String(Files.readAllBytes(f.toPath())));
        // The toast for this branch names the parent directory instead of the MediaStore label.
        assertEquals("eski.txt kaydedildi (" + f.getParent() + ")", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sayfaDiyaloglari() {
        WebChromeClient k = shadowOf(web).getWebChromeClient();
        // The receiver does nothing because the JsResult shadow itself records whether it was
        // confirmed or cancelled.
        JsResult.ResultReceiver alici = r -> { };

        JsResult uyari = new JsResult(alici);
        // Returning true means the activity shows its own dialog, and the positive button confirms
        // the result.
        assertTrue(k.onJsAlert(web, "", "Kaydedildi", uyari));
        tikla(diyalog("Kaydedildi"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(uyari.getResult());

        JsResult onay = new JsResult(alici);
        assertTrue(k.onJsConfirm(web, "", "Silinsin mi?", onay));
        tikla(diyalog("Silinsin mi?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(onay).wasCancelled());

        JsPromptResult giris = new JsPromptResult(alici);
        assertTrue(k.onJsPrompt(web, "", "Dosya ad\u0131", "notlar.txt", giris));
        AlertDialog d = diyalog("Dosya ad\u0131");
        // The prompt dialog's view is an EditText prefilled with the default value. The positive
        // button passes the edited text to the result.
        EditText e = (EditText) shadowOf(d).getView();
        assertEquals("notlar.txt", e.getText().toString());
        e.setText("odev.txt");
        tikla(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("odev.txt", giris.getStringResult());
        assertTrue(giris.getResult());

        // geri tusuyla kapatilan diyalog iptal eder
        JsResult iptal = new JsResult(alici);
        k.onJsConfirm(web, "", "Emin misiniz?", iptal);
        // cancel() acts like a back-key dismissal. The activity's cancel handling cancels the
        // result once the looper runs.
        diyalog("Emin misiniz?").cancel();
        bekle();
        assertTrue(shadowOf(iptal).wasCancelled());
    }

    @Test
    public void dosyaSeciciSonucuDondurur() {
        WebChromeClient k = shadowOf(web).getWebChromeClient();
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"text/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("text/*"); }
        };
        // robolectric'in WebView saglayicisi yok: secici sonucunu telefondaki gibi cozen yerine gecer
        Object statik = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (x, m, a) -> a[0].equals(Activity.RESULT_OK) ? new Uri[]{((Intent) a[1]).getData()} : null);
        // Every method of the provider proxy returns statik, so the statics lookup succeeds.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (x, m, a) -> statik));
        List<Uri[]> ilk = new ArrayList<>();
        List<Uri[]> ikinci = new ArrayList<>();
        assertTrue(k.onShowFileChooser(web, ilk::add, p));
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // The activity launches the chooser with request code 41, and receiveResult below must use
        // the same pending intent.
        assertEquals(41, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());

        // A second chooser while one is pending cancels the first callback with a single null and
        // replaces it.
        assertTrue(k.onShowFileChooser(web, ikinci::add, p));
        assertEquals(1, ilk.size());
        assertNull(ilk.get(0));

        Uri u = Uri.parse("content://dosyalar/1");
        // receiveResult reaches onActivityResult, which completes only the newest callback.
        // Clearing sProviderInstance keeps the fake provider out of later tests.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        assertArrayEquals(new Uri[]{u}, ikinci.get(0));

        shadowOf(act.getApplication()).checkActivities(true);
        // When no activity can handle the chooser intent, onShowFileChooser returns false.
        assertFalse(k.onShowFileChooser(web, ilk::add, p));
    }

    @Test
    public void geriTusuCikisiSorar() {
        // With no popup open, back asks for confirmation. The negative button keeps the activity
        // and the positive button finishes it.
        act.onBackPressed();
        tikla(diyalog("Programdan \u00e7\u0131k\u0131ls\u0131n m\u0131?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        act.onBackPressed();
        tikla(diyalog("Programdan \u00e7\u0131k\u0131ls\u0131n m\u0131?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void yasamDongusuWebViewaUlasir() {
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Pause is forwarded to the WebView, and stop plus destroy destroys it and removes it from
        // kok, leaving no children.
        ctl.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        ctl.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(0, kok.getChildCount());
    }
}
