/*
 * Runs a full-screen WebView that loads a local index.html from the app's assets under the fixed
 * HOST, and sends links to any other web host to the system browser. A window that the page opens
 * becomes a second WebView inside an overlay panel with close and print buttons. Only one overlay
 * exists at a time, and it is tracked in popup and popupKap. A JavaScript bridge lets pages save
 * downloads and start printing. The chrome client shows alert, confirm and prompt as native
 * dialogs, and file pickers return their result through onActivityResult using the shared dosyaCb
 * callback.
 */
package com.talralia.egitim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class MainActivity extends Activity {

    // Uygulama kendi sahte alan adiyla yerel index.html dosyasini yukler.
    static final String HOST = "appassets.androidplatform.net";
    /**
     * Start page; IstemciW.shouldInterceptRequest answers this address from assets/index.html
     * rather than from the network.
     */
    static final String ANA = "https://" + HOST + "/index.html";
    /**
     * Request code that onShowFileChooser passes to startActivityForResult; onActivityResult
     * checks it to tell file-picker results from other results.
     */
    static final int DOSYA_ISTEK = 41;

    private FrameLayout kok;
    private WebView web;
    /**
     * The current overlay WebView, or null. While it is non-null, back closes the overlay instead
     * of asking to exit, and yazdir has something to print.
     */
    private WebView popup;
    private LinearLayout popupKap;
    /**
     * Pending file-chooser callback, at most one at a time. The code gives each callback a value
     * once: the picked result, or null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> dosyaCb;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        kok = new FrameLayout(this);
        kok.setBackgroundColor(Color.parseColor("#0F1B2A"));
        setContentView(kok);

        web = yeniWeb(false);
        kok.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // Called after the WebView is attached; the request is intercepted for HOST, so the page
        // comes from the assets.
        web.loadUrl(ANA);
        tamEkran();
    }

    // Ana sayfa ve acilir pencereler icin ortak WebView.
    // popup=true iken genis gorunum ve yakinlastirma acilir.
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private WebView yeniWeb(boolean popup) {
        // Both the main page and the overlays are built here, so they share the same settings,
        // bridge and client classes, and differ only through the popup flag.
        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // File and content access are off, so the local page can arrive only through the
        // intercepted HOST requests.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // user-agent'a uygulama adi ve surumu eklenir
        s.setUserAgentString(s.getUserAgentString() + " AlfaApk/" + surum());
        if (popup) {
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
        } else {
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
        }
        w.setOverScrollMode(View.OVER_SCROLL_NEVER);
        w.setBackgroundColor(Color.parseColor("#0F1B2A"));
        // Each WebView gets its own Kopru under the name that the injected scripts call (kaydet,
        // yazdir); every instance works on the same activity.
        w.addJavascriptInterface(new Kopru(), "AlfaApk");
        // The flag decides what onPageFinished injects: the download hook on the main page, or the
        // window.print override in overlays.
        w.setWebViewClient(new IstemciW(popup));
        w.setWebChromeClient(new KromW());
        return w;
    }

    private String surum() {
        // Any failure while reading the package info falls back to "0", so building the user-agent
        // does not throw here.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "0"; }
    }

    // dosya secici sonucunu WebView'a ilet
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int kod, int sonuc, Intent veri) {
        // Handles only the file-picker request while a callback waits. parseResult yields null
        // when the picker is cancelled, so the page's input gets no files. Clearing dosyaCb lets
        // the next chooser start fresh.
        if (kod == DOSYA_ISTEK && dosyaCb != null) {
            dosyaCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(sonuc, veri));
            dosyaCb = null;
        } else {
            super.onActivityResult(kod, sonuc, veri);
        }
    }

    // --- acilir pencere (popup) ---

    // Acilir pencereyi ust cubuklu (kapat/yazdir) tam ekran bir panelde goster.
    private void popupAc(WebView w) {
        // Closing first destroys any earlier overlay, which keeps a single overlay WebView alive.
        popupKapat();
        popup = w;
        popupKap = new LinearLayout(this);
        popupKap.setOrientation(LinearLayout.VERTICAL);
        popupKap.setBackgroundColor(Color.WHITE);

        LinearLayout ust = new LinearLayout(this);
        ust.setOrientation(LinearLayout.HORIZONTAL);
        ust.setBackgroundColor(Color.parseColor("#12294A"));
        ust.setGravity(Gravity.CENTER_VERTICAL);
        Button kapat = new Button(this);
        kapat.setText("\u2715 Kapat");
        kapat.setOnClickListener(v -> popupKapat());
        Button yaz = new Button(this);
        yaz.setText("Yazd\u0131r / PDF");
        yaz.setOnClickListener(v -> yazdir());
        TextView baslik = new TextView(this);
        baslik.setText("  Belge");
        baslik.setTextColor(Color.WHITE);
        ust.addView(kapat);
        ust.addView(yaz);
        ust.addView(baslik);
        popupKap.addView(ust, new LinearLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the WebView fill all the space below the top bar.
        popupKap.addView(w, new LinearLayout.LayoutParams(-1, 0, 1));
        // Added after the main WebView, so the panel draws on top of it and covers it.
        kok.addView(popupKap, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Does nothing when no overlay is open, which lets popupAc, onBackPressed, onDestroy and the
     * posted closes all call it without checking first. The WebView is detached from its container
     * before it is destroyed.
     */
    private void popupKapat() {
        if (popupKap != null) {
            kok.removeView(popupKap);
            popupKap.removeAllViews();
        }
        if (popup != null) {
            popup.destroy();
            popup = null;
        }
        popupKap = null;
    }

    // acilir penceredeki belgeyi yazdir / pdf olarak kaydet (sistem yazdirma hizmeti)
    private void yazdir() {
        // Prints only the overlay document; with no overlay open, the call does nothing.
        if (popup == null) return;
        try {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // The system print dialog opens with the overlay's print adapter, and the user can
            // pick a printer or save as PDF there. Any exception becomes a toast instead of a
            // crash.
            pm.print("Belge", popup.createPrintDocumentAdapter("Belge"),
                    new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Toast.makeText(this, "Yazd\u0131rma a\u00e7\u0131lamad\u0131", Toast.LENGTH_LONG).show();
        }
    }

    // harici baglanti sistem tarayicisinda acilir
    private void disAc(Uri u) {
        try {
            // If no app can view the URI, the exception is caught and a toast is shown.
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception e) {
            Toast.makeText(this, "Ba\u011flant\u0131 a\u00e7\u0131lamad\u0131", Toast.LENGTH_LONG).show();
        }
    }

    // --- tam ekran ---

    private void tamEkran() {
        // API 30 and later hide the bars with the insets controller, and a swipe shows them only
        // briefly; older versions use the sticky immersive flags instead.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, for example after a dialog closes, so the
        // bars hide again.
        if (hasFocus) tamEkran();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the main WebView along with the activity and resumes it in onResume.
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        tamEkran();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open overlay first; only with no overlay does it ask before finishing.
        if (popup != null) {
            popupKapat();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Programdan \u00e7\u0131k\u0131ls\u0131n m\u0131?")
                .setPositiveButton("\u00c7\u0131k", (d, i) -> finish())
                .setNegativeButton("Kal", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // The overlay is torn down before the main WebView is removed and destroyed.
        popupKapat();
        if (web != null) {
            kok.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    // --- yerel dosya yukleyici + dis baglanti yakalayici ---

    private class IstemciW extends WebViewClient {
        /**
         * Chooses between overlay and main-page behaviour for navigation and page-finished
         * injection.
         */
        private final boolean popup;   // true: acilir pencere
        IstemciW(boolean popup) { this.popup = popup; }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Only HOST requests are answered here. A null path, "/" or "/index.html" gets the
            // asset stream. Any other path, such as /style.css, or a missing asset gets an empty
            // 404, so the local page can load nothing else from HOST.
            if (HOST.equals(u.getHost())) {
                String yol = u.getPath();
                if (yol == null || yol.equals("/") || yol.equals("/index.html")) {
                    try {
                        return new WebResourceResponse("text/html", "utf-8", getAssets().open("index.html"));
                    } catch (IOException e) { /* bulunamazsa 404 */ }
                }
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        new HashMap<>(), new ByteArrayInputStream(new byte[0]));
            }
            return null; // internet isteklerine dokunulmaz; normal akar
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            String s = u.getScheme();
            // http and https links to HOST load inside the WebView, while links to other hosts go
            // to disAc. Other schemes return false and are left to the WebView.
            if ("http".equals(s) || "https".equals(s)) {
                if (HOST.equals(u.getHost())) return false; // kendi varligimiz: iceride yukle
                disAc(u); // web sitesi: sistem tarayicisinda ac, uygulamadan cikma
                if (popup) kok.post(MainActivity.this::popupKapat); // ust pencere aciksa kapat
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            // Runs after every page load; INDIR_BETIK sets a window flag the first time, so
            // repeated runs on the same page do not add its listeners twice.
            if (!popup) {
                // HTML <a download> ile dosya indirmeyi yakala -> yerel kaydet
                v.evaluateJavascript(INDIR_BETIK, null);
            } else {
                // acilir pencere: window.print'i yakalayip yerel yazdirmaya baglan
                v.evaluateJavascript("window.print=function(){AlfaApk.yazdir()};", null);
            }
        }
    }

    // HTML <a download> indirmelerini yerel kaydeden betik
    private static final String INDIR_BETIK =
            "(function(){if(window.__apkIndir)return;window.__apkIndir=true;" +
            "function k(a){var u=a.href;if(!u)return false;" +
            "fetch(u).then(function(r){return r.blob()}).then(function(b){" +
            "var f=new FileReader();f.onload=function(){var s=String(f.result);" +
            "AlfaApk.kaydet(a.download||'dosya',b.type||'application/octet-stream',s.substring(s.indexOf(',')+1))};" +
            "f.readAsDataURL(b)});return true}" +
            "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;" +
            "if(a&&k(a)){e.preventDefault();e.stopPropagation()}},true);" +
            "var oc=HTMLAnchorElement.prototype.click;" +
            "HTMLAnchorElement.prototype.click=function(){if(this.hasAttribute('download')&&k(this))return;oc.call(this)};})();";

    // tarayici ayrintilari: alert/confirm/prompt + acilir pencere + dosya secici
    private class KromW extends WebChromeClient {
        // acilir pencere: WebView olusturup panele yerlestir
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // The new WebView is placed in the panel and then handed to the transport.
            // sendToTarget makes the engine load the new window's content into it, and returning
            // true reports that the window was created.
            WebView yeni = yeniWeb(true);
            popupAc(yeni);
            WebView.WebViewTransport tasima = (WebView.WebViewTransport) resultMsg.obj;
            tasima.setWebView(yeni);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * The close is posted so that the WebView is destroyed after this callback has returned,
         * not while it is still running.
         */
        @Override
        public void onCloseWindow(WebView w) {
            // sayfa kendini kapattiginda (window.close) ust pencereyi kapat
            kok.post(MainActivity.this::popupKapat);
        }

        // sayfadan gelen alert() diyalogu
        @Override
        public boolean onJsAlert(WebView v, String url, String mesaj, JsResult sonuc) {
            // Returning true means the app handles the alert itself, so the result must be
            // settled: OK confirms it and dismissing cancels it.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(mesaj)
                    .setPositiveButton("Tamam", (d, i) -> sonuc.confirm())
                    .setOnCancelListener(d -> sonuc.cancel())
                    .show();
            return true;
        }

        // sayfadan gelen confirm() diyalogu
        @Override
        public boolean onJsConfirm(WebView v, String url, String mesaj, JsResult sonuc) {
            // OK gives the page true; Vazgeç, back or tapping outside the dialog gives false.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(mesaj)
                    .setPositiveButton("Tamam", (d, i) -> sonuc.confirm())
                    .setNegativeButton("Vazge\u00e7", (d, i) -> sonuc.cancel())
                    .setOnCancelListener(d -> sonuc.cancel())
                    .show();
            return true;
        }

        // sayfadan gelen prompt() diyalogu (giris kutusu)
        @Override
        public boolean onJsPrompt(WebView v, String url, String mesaj, String def, JsPromptResult sonuc) {
            // The edit box starts with the page's default text. OK returns whatever is typed, and
            // any cancel returns null to the page.
            final EditText giris = new EditText(MainActivity.this);
            if (def != null) giris.setText(def);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(mesaj)
                    .setView(giris)
                    .setPositiveButton("Tamam", (d, i) -> sonuc.confirm(giris.getText().toString()))
                    .setNegativeButton("Vazge\u00e7", (d, i) -> sonuc.cancel())
                    .setOnCancelListener(d -> sonuc.cancel())
                    .show();
            return true;
        }

        // dosya yukle <input type=file> secicisi
        @Override
        @SuppressWarnings("deprecation")
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // An earlier pending callback gets null before it is replaced, so its input is not
            // left waiting.
            if (dosyaCb != null) dosyaCb.onReceiveValue(null);
            dosyaCb = cb;
            try {
                // If no activity can handle the picker intent, the callback is dropped and false
                // tells the WebView that no chooser was shown.
                startActivityForResult(p.createIntent(), DOSYA_ISTEK);
                return true;
            } catch (ActivityNotFoundException e) {
                dosyaCb = null;
                return false;
            }
        }
    }

    // --- js kopru: indirilen dosyayi yerele yaz + yazdir ---
    private class Kopru {
        /**
         * Called on the bridge thread, not the UI thread, so both toasts go through runOnUiThread.
         * The base64 value is the data-URL body after its comma, as sent by INDIR_BETIK. Any
         * failure, including a bad base64 string, shows the failure toast.
         */
        @JavascriptInterface
        public void kaydet(String ad, String tip, String base64) {
            try {
                byte[] veri = Base64.decode(base64, Base64.DEFAULT);
                // Each of \ / : * ? " < > | becomes an underscore; for example, "a/b:c.txt"
                // becomes "a_b_c.txt".
                String temiz = ad.replaceAll("[\\\\/:*?\"<>|]", "_");
                String yer;
                // API 29 and later insert a MediaStore Downloads entry, and a null insert result
                // is turned into an exception. Older versions write into the app's own external
                // Downloads folder and report that folder's path.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, temiz);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, tip);
                    v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (u == null) throw new IOException("kayit");
                    OutputStream os = getContentResolver().openOutputStream(u);
                    os.write(veri);
                    os.close();
                    yer = "\u0130ndirilenler";
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // The mkdirs result is ignored because a folder that already exists is fine
                    // here.
                    if (dir != null) //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    File f = new File(dir, temiz);
                    FileOutputStream os = new FileOutputStream(f);
                    os.write(veri);
                    os.close();
                    yer = f.getParent();
                }
                final String mesaj = temiz + " kaydedildi (" + yer + ")";
                runOnUiThread(() -> Toast.makeText(MainActivity.this, mesaj, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Dosya kaydedilemedi", Toast.LENGTH_LONG).show());
            }
        }

        /**
         * Bridge calls arrive off the UI thread, so this hops to it before touching the overlay
         * WebView and PrintManager.
         */
        @JavascriptInterface
        public void yazdir() {
            runOnUiThread(MainActivity.this::yazdir);
        }
    }
}
