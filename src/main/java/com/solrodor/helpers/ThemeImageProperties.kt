package com.solrodor.helpers

import com.solrodor.model.Theme

// The theme image fields that ZipThemeSeeder points at the unpacked files, as non-null properties

var Theme.logoImageProperty: String
    get() = logoUrl ?: ""
    set(value) { logoUrl = value }

var Theme.scanButtonImageProperty: String
    get() = scanButtonImage ?: ""
    set(value) { scanButtonImage = value }

var Theme.braceletImageProperty: String
    get() = braceletImage ?: ""
    set(value) { braceletImage = value }

var Theme.brandingFooterImageProperty: String
    get() = brandingFooterImage ?: ""
    set(value) { brandingFooterImage = value }
