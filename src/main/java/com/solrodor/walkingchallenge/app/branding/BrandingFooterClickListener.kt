/*
 * Click listener that starts WebViewActivity with the theme's branding footer URL and its title. A
 * null title becomes an empty string, while the URL is passed as the theme holds it.
 */
package com.solrodor.walkingchallenge.app.branding

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View

import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.Theme

/**
 * Opens the theme's branding footer link in the web view.
 */
class BrandingFooterClickListener(private val activity: FragmentActivity, private val theme: Theme) : View.OnClickListener {

    override fun onClick(view: View?) {
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("Title", theme.brandingFooterUrlTitle ?: "")
        intent.putExtra("ContentUrl", theme.brandingFooterUrl)
        activity.startActivity(intent)
    }
}
