package com.aldefen.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a classroom server page ("extra_url") in a WebView. The activation page scans the
 * credentials QR with the camera and hands the payload back through the AndroidActivation bridge;
 * the activity then finishes with RESULT_OK and the "activation_payload" extra.
 */
public class TeacherWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The activation page needs the camera to scan the credentials QR.
                request.grant(request.getResources());
            }
        });
        webView.addJavascriptInterface(new ActivationBridge(), "AndroidActivation");
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }

    /** Called from the activation page's JavaScript with the scanned credentials. */
    public class ActivationBridge {
        @JavascriptInterface
        public void submitPayload(String payload) {
            setResult(RESULT_OK, new Intent().putExtra("activation_payload", payload));
            finish();
        }
    }
}
