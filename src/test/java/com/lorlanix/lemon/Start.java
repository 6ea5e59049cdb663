/*
 * The app's start under Robolectric, its host here: MainActivity is created, started and resumed
 * as Android would, the WebView finishes its first page, and what the page got is printed. The
 * README's start command runs it; the test run leaves it out.
 */
package com.lorlanix.lemon;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = Page.view(activity);
        Page page = Page.of(activity);
        String url = page.getLastLoadedUrl();
        WebResourceResponse served = page.getWebViewClient()
                .shouldInterceptRequest(view, Page.request(url, true, "GET"));
        System.out.println("Loaded: " + url);
        System.out.println("Served (" + served.getMimeType() + "):");
        System.out.println(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("The page received:");
        for (String message : page.received()) System.out.println("  " + message);
    }
}
