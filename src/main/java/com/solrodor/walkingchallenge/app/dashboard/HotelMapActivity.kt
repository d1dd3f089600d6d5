package com.solrodor.walkingchallenge.app.dashboard

import android.support.v7.app.AppCompatActivity

/**
 * Target of the hotel map menu item, which the theme never shows.
 */
class HotelMapActivity : AppCompatActivity()
