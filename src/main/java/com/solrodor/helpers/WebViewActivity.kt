package com.solrodor.helpers

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import com.solrodor.walkingchallenge.app.R

/**
 * Shows a web page: the extras "Title" (the screen title) and "ContentUrl" (the page).
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        title = intent.getStringExtra("Title")
        val webView = findViewById<WebView>(R.id.webView)
        intent.getStringExtra("ContentUrl")?.let { webView.loadUrl(it) }
    }
}
