/*
 * Shows the about page. The title comes from the intent's "title" extra, the back button finishes
 * the screen, and a WebView loads about.html from the app's assets.
 */
package com.norrerix.yd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 关于：显示随程序安装的 assets/about.html；标题是主菜单传来的 "title"
 */
public class AboutYd extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.aboutyd);
        ((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/about.html");
    }
}
