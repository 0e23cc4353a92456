package com.talralia.egitim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private FrameLayout kok;
    private WebView web;

    @Before
    public void kur() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        kok = (FrameLayout) ((FrameLayout) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) kok.getChildAt(0);
    }

    // WebView'in verecegi istek: yalnizca adresi var
    private static WebResourceRequest istek(String adres) {
        Uri u = Uri.parse(adres);
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> u);
    }

    @Test
    public void baslangicSayfayiYukler() throws Exception {
        assertEquals(1, kok.getChildCount());
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(web.getSettings().getUserAgentString().endsWith(" AlfaApk/1.0"));

        WebViewClient c = shadowOf(web).getWebViewClient();
        byte[] sayfa = Files.readAllBytes(Paths.get("src/main/assets/index.html"));
        for (String yol : new String[]{"/index.html", "/"}) {
            WebResourceResponse r = c.shouldInterceptRequest(web, istek("https://appassets.androidplatform.net" + yol));
            assertEquals("text/html", r.getMimeType());
            assertArrayEquals(sayfa, r.getData().readAllBytes());
        }
        assertEquals(404, c.shouldInterceptRequest(web, istek("https://appassets.androidplatform.net/yok.js")).getStatusCode());
        assertNull(c.shouldInterceptRequest(web, istek("https://www.meb.gov.tr/")));
    }
}
