/*
 * Inflates the branding footer and styles its image from the current theme. It loads a remote
 * image, adds a click listener and sets the first background colour, each only when the theme has
 * the matching value. When the fragment has no host activity, the inflated layout is returned
 * without any of this.
 */
package com.solrodor.walkingchallenge.app.branding

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.solrodor.helpers.ImageHelper
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.R

class BrandingFooterFragment : Fragment() {

    companion object {
        private val TAG: String = BrandingFooterFragment::class.java.getSimpleName()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_branding_footer, container, false)

        // Without an activity there is no context for the theme service or the click listener, so
        // the layout comes back unstyled.
        val activity = activity ?: return view
        val context: Context = activity

        val themeService = ThemeService(context)
        val theme = themeService.currentTheme
        val footerImageView = view.findViewById<ImageView>(R.id.footerImage)

        if (!theme.brandingFooterImage.isNullOrBlank()) {
            ImageHelper.loadImagefromUrl(context, theme.brandingFooterImageURL, footerImageView)
        }

        if (!theme.brandingFooterUrl.isNullOrBlank()) {
            footerImageView.setOnClickListener(BrandingFooterClickListener(activity, theme))
        }

        val bgColors = theme.brandingBackGroundColorList
        // An empty colour list keeps the layout's own background, and only the first colour in the
        // list is ever used.
        if (bgColors.count() > 0) {
            footerImageView.setBackgroundColor(bgColors[0])
        }

        return view
    }

}
