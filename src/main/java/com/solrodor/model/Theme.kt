/*
 * Holds one app theme stored as an ORMLite row and turns its raw string columns into values the UI
 * can use. Colors, comma-separated lists, enum sets and URLs are kept as text and parsed again on
 * every getter call, so nothing is cached and each read reflects the current field value. Colors
 * go through makeColorId with a hard-coded fallback, and list fields are split on commas and
 * trimmed. The URL getters and custom menus go through makeURL, which fills in defaults and
 * prefixes paths starting with "/" with HekaBackend.DEFAULT.restUrl(). Several flags and texts are
 * constant getters rather than stored columns.
 */
package com.solrodor.model

import android.graphics.Color
import com.google.gson.annotations.SerializedName
import com.solrodor.services.device.StepSource
import com.solrodor.services.user.UserAttribute
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

class Theme {

    @DatabaseField
    var installedAt: Date? = null
    @DatabaseField
    var updatedAt: Date? = null

    /**
     * ORMLite assigns this key on insert; it is separate from id, which holds whatever value is
     * stored in that column.
     */
    @DatabaseField(generatedId = true)
    var localId: Int = 0
    @DatabaseField
    var id: Int = 0

    @DatabaseField
    private var primaryColor: String? = null
    @DatabaseField
    private var primaryReverseColor: String? = null
    @DatabaseField
    private var secondaryColor: String? = null
    @DatabaseField
    private var secondaryReverseColor: String? = null
    /**
     * Each color getter falls back to its literal when the stored string is null or empty, then
     * parses the result with Color.parseColor, which takes forms such as "#RRGGBB" or "#AARRGGBB".
     */
    val primaryColorId: Int
        get() = makeColorId(primaryColor, "#4E4A76")
    val secondaryColorId: Int
        get() = makeColorId(secondaryColor, "#5eb0cc")
    val primaryReverseColorId: Int
        get() = makeColorId(primaryReverseColor, "#FFFFFF")
    val secondaryReverseColorId: Int
        get() = makeColorId(secondaryReverseColor, "#FFFFFF")

    /**
     * Constant texts and flags that are not stored in the table.
     */
    val activationText: String
        get() = "Thank you for registering. To enter your private group Challenge, please enter the activation code provided by your Challenge administrator and then select the ‘Activate’ button."
    val activationCode: String?
        get() = null

    // user groups, comma separated
    @DatabaseField
    var userGroups: String? = null
    val userGroupList: List<String>
        get() {
            val list = ArrayList<String>()
            userGroups?.let { str ->
                if (!str.isEmpty()) {
                    // Splitting on "," and dropping trailing empty tokens turns "a, b,," into
                    // ["a", "b"], but an inner gap such as "a,,b" still yields an empty entry;
                    // trimming removes spaces and control characters.
                    str.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { list.add(it.trim { it <= ' ' }) }
                }
            }
            return list
        }

    @DatabaseField
    var groupTitleLabel: String? = null

    @DatabaseField
    var logoUrl: String? = null

    @DatabaseField
    var eventSwitchMode: String? = null

    @DatabaseField
    var showLeaderboard: Boolean = false
    fun showPersonalEmailRequest(): Boolean = true

    fun offlineTicketScan(): Boolean = true
    @DatabaseField
    var allowEventSwitch: Boolean = false

    // custom labels, comma separated
    @DatabaseField
    var customLabels: String? = null

    // hides specific user profile fields
    @DatabaseField
    private var hiddenUserAttributes: String? = null
    /**
     * A null column yields the shared default set, while an empty string splits to a single empty
     * token that is then dropped, giving an empty set, so "" means hide nothing.
     */
    val hiddenUserAttributeSet: Set<UserAttribute>
        get() {
            if (hiddenUserAttributes == null) {
                return DEFAULT_HIDDEN_USER_ATTRIBUTES;
            } else {
                val set = HashSet<UserAttribute>()
                // Each token is upper-cased before valueOf, so " jobtitle" matches JOBTITLE;
                // tokens with no matching constant, including empty inner tokens, throw
                // IllegalArgumentException and are skipped.
                hiddenUserAttributes!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { token ->
                    try {
                        set.add(UserAttribute.valueOf(token.trim { it <= ' ' }.toUpperCase()))
                    } catch (e: IllegalArgumentException) {
                        // unknown values are skipped
                    }
                }
                return set
            }
        }

    companion object {
        /**
         * The default sets returned by the getters are these same instances on every call.
         */
        private val DEFAULT_HIDDEN_USER_ATTRIBUTES = hashSetOf(
            UserAttribute.GROUP, UserAttribute.JOBTITLE, UserAttribute.COMPANYNAME, UserAttribute.COUNTRY)

        private val DEFAULT_STEP_SOURCES = hashSetOf(
            StepSource.SPARKBAND, StepSource.PHONE, StepSource.FITBIT, StepSource.GARMIN, StepSource.GOOGLEFIT)
    }

    @DatabaseField
    var stepSources: String? = null
    val stepSourceSet: Set<StepSource>
        get() {
            // Unlike hiddenUserAttributeSet, both null and "" fall back to DEFAULT_STEP_SOURCES
            // here, so an empty column still enables every default source.
            if (isEmpty(stepSources)) {
                return DEFAULT_STEP_SOURCES;
            } else {
                val set = HashSet<StepSource>()
                stepSources!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { token ->
                    try {
                        set.add(StepSource.valueOf(token.trim { it <= ' ' }.toUpperCase()))
                    } catch (e: IllegalArgumentException) {
                        // unknown values are skipped
                    }
                }
                return set
            }
        }

    /**
     * Parsed the same way as userGroupList: null or "" gives an empty list.
     */
    val customLabelList: List<String>
        get() {
            val labels = ArrayList<String>()
            customLabels?.let { str ->
                if (!str.isEmpty()) {
                    str.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { labels.add(it.trim { it <= ' ' }) }
                }
            }
            return labels
        }

    @DatabaseField
    var brandingBackgroundColors: String? = null

    @DatabaseField
    var showBrandingHeaderOnDashboard: Boolean = false

    @DatabaseField
    var scanUsesTextInput: Boolean = false

    @DatabaseField
    var scanButtonImage: String? = null // image of scan button

    @DatabaseField
    var scanTitle: String? = null

    @DatabaseField
    var scanInstructions: String? = null

    @DatabaseField
    var braceletImage: String? = null

    @DatabaseField
    var braceletTitle: String? = null

    @DatabaseField
    var brandingFooterImage: String? = null

    @DatabaseField
    var termsUrl: String? = null
        get() = field ?: "/terms"

    @DatabaseField
    var privacyUrl: String? = null
        get() = field ?: "/privacy"

    @DatabaseField
    private var faqUrl: String? = null
        get() = field ?: "/faq"
    @DatabaseField
    private var feedbackUrl: String? = null
        get() = field ?: "/feedback"

    @DatabaseField
    var twitterButtonImage: String? = null
    @DatabaseField
    var twitterTicketCode: String? = null

    @DatabaseField
    var meditationText: String? = null

    @DatabaseField
    var meditationTicketCode: String? = null

    @DatabaseField
    var brandingFooterUrl: String? = null

    @DatabaseField
    var brandingFooterUrlTitle: String? = null

    @DatabaseField
    private var customMenu1: String? = null
    @DatabaseField
    private var customMenu2: String? = null

    val customMenu1Pair: Pair<String, URL>?
        get() = makeCustomMenuPair(customMenu1)

    val customMenu2Pair: Pair<String, URL>?
        get() = makeCustomMenuPair(customMenu2)

    // menu entry given as "title,url"
    private fun makeCustomMenuPair(menuCsv: String?): Pair<String, URL>? {
        // Expects exactly "title,url". For example "Help, /help" gives ("Help", restUrl +
        // "/help"), while a URL containing a comma yields more than two parts and returns null, as
        // does any URL that makeURL rejects.
        return if (isEmpty(menuCsv)) {
            null
        } else {
            // Trailing empty tokens are dropped, so "Help,/help," still counts as two parts.
            val parts = menuCsv!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size == 2) {
                val url = makeURL(parts[1].trim { it <= ' ' }, null)
                if (url != null) {
                    Pair(parts[0].trim { it <= ' ' }, url)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    fun showAllSetScreen(): Boolean = false

    val allSetParagraph1: String
        get() = "You're all set. Next step is to pair your tracker"

    val allSetParagraph2: String
        get() = ""

    val allSetParagraph3: String
        get() = ""

    fun showGiveAwayEntries(): Boolean = true

    fun showHotelSteps(): Boolean = false

    @SerializedName("sso_configs")
    var ssoConfigList: ArrayList<SsoConfig>? = null

    /**
     * ORMLite fills this collection from SsoConfig rows that refer to this theme when the theme is
     * read through a DAO, and its setter is private.
     */
    @SerializedName("sso_config_collection")
    @ForeignCollectionField
    var ssoConfigs: ForeignCollection<SsoConfig>? = null
        private set

    val brandingBackGroundColorList: List<Int>
        get() {
            val list = ArrayList<Int>()
            brandingBackgroundColors?.let { colors ->
                if (!colors.isEmpty()) {
                    // Each token becomes one color, and a blank token such as the middle one in
                    // "#000000, ,#FF0000" trims to "" and becomes white.
                    colors.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { list.add(makeColorId(it.trim { it <= ' ' }, "#FFFFFF")) }
                }
            }
            return list
        }

    /**
     * Empty or null input is replaced by defaultValue before parsing, so only a non-empty stored
     * string reaches parseColor as is.
     */
    private fun makeColorId(colorString: String?, defaultValue: String): Int {
        val color = if (isEmpty(colorString)) defaultValue else colorString!!
        return Color.parseColor(color)
    }

    /**
     * Treats only null and zero length as empty, so a string of spaces counts as present.
     */
    private fun isEmpty(string: String?): Boolean {
        return string == null || string.length == 0
    }

    /**
     * The default passed here is used only when the string given to makeURL is null or empty.
     */
    val termsURL: URL?
        get() = makeURL(termsUrl, "/terms")

    val privacyURL: URL?
        get() = makeURL(privacyUrl, "/privacy")

    val faqURL: URL?
        get() = makeURL(faqUrl, "/walkfaq")

    val feedbackURL: URL?
        get() = makeURL(feedbackUrl, "/walkfeedback")

    val brandingImageURL: URL?
        get() = makeURL(logoUrl, null)
    val scanButtonImageURL: URL?
        get() = makeURL(scanButtonImage, null)

    val twitterButtonImageURL: URL?
        get() = makeURL(twitterButtonImage, null)

    val braceletImageURL: URL?
        get() = makeURL(braceletImage, null)

    val brandingFooterImageURL: URL?
        get() = makeURL(brandingFooterImage, null)

    /**
     * With no usable string and a null default it returns null; otherwise it resolves the string
     * or the default into an absolute URL.
     */
    private fun makeURL(urlString: String?, defaultValue: String?): URL? {
        var urlString = urlString
        if (isEmpty(urlString)) {
            if (defaultValue == null) {
                return null
            } else {
                urlString = defaultValue
            }
        }
        // Relative paths are turned into absolute ones, so "/terms" becomes restUrl() followed by
        // "/terms".
        if (urlString!!.startsWith("/")) {
            urlString = HekaBackend.DEFAULT.restUrl() + urlString
        }
        // When parsing fails, the call is retried with the default as both arguments, and a null
        // default makes that retry return null.
        try {
            return URL(urlString)
        } catch (exc: MalformedURLException) {
            // Raises AssertionError when the string that failed is the default itself.
            if (urlString == defaultValue) { // try default as url and avoid recursion
                throw AssertionError("makeURL should not have failed")
            } else {
                return makeURL(defaultValue, defaultValue)
            }
        }
    }

}
