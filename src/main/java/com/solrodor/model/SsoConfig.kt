/*
 * ORMLite entity for one SSO login configuration. Its generated local id is the key, and the link
 * to its theme is held as a foreign reference.
 */
package com.solrodor.model

import com.j256.ormlite.field.DatabaseField
import java.util.Date

class SsoConfig {
    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var title: String? = null

    @DatabaseField
    var ssoConfigType: String? = null

    @DatabaseField
    var clientIdentifier: String? = null

    @DatabaseField
    var issuerUri: String? = null

    @DatabaseField
    var redirectUri: String? = null

    @DatabaseField
    var endSessionRedirectUri: String? = null

    @DatabaseField
    var scopes: String? = null

    @DatabaseField
    var isExclusive: String? = null

    @DatabaseField
    var updatedAt: Date? = null

    /**
     * With foreignAutoRefresh, reading a config also loads the referenced theme's fields, not just
     * its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var theme: Theme? = null
}
