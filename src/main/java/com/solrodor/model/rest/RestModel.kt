/*
 * Builds the app's REST layer. A single Gson instance handles snake_case names, dates and skipped
 * fields, and it serves as the Retrofit converter. One OkHttp client sends the user agent header
 * and stores cookies in a persistent store. All service interfaces are created from one adapter,
 * so they share the client, converter and endpoint. The cookie manager lives in the companion, so
 * every instance shares it; forgetCookies replaces it and the jar picks up the new one on its next
 * call.
 */
package com.solrodor.model.rest

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.solrodor.model.HekaBackend
import com.jakewharton.retrofit.Ok3Client
import java.lang.reflect.Type
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import org.joda.time.format.DateTimeFormat
import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.converter.GsonConverter

class RestModel(private val context: Context) {

    /**
     * Field names map to lowercase underscore keys, so logoImageProperty is read from and written
     * as logo_image_property.
     */
    val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .registerTypeAdapter(Date::class.java, DateDeserializer())
            .registerTypeAdapter(Date::class.java, DateSerializer())
            .addSerializationExclusionStrategy(object : ExclusionStrategy {
                // This is registered only for serialization, so fields marked SkipSerialization
                // are left out of outgoing JSON but are still filled when JSON is read.
                override fun shouldSkipField(f: FieldAttributes): Boolean {
                    return f.getAnnotation(SkipSerialization::class.java) != null
                }

                override fun shouldSkipClass(clazz: Class<*>): Boolean {
                    return false
                }
            })
            .create()

    val restSession: RestSession
    val restUser: RestUser
    val restStepsBlock: RestStepsBlock
    val restStepsConsolidation : RestStepsConsolidation
    val restDevice: RestDevice
    val restPasswordReset: RestPasswordReset
    val restAnalyzeQR: RestAnalyzeQR
    val restRanking: RestRanking
    val restGroupRanking: RestGroupRanking
    val restStat: RestStat
    val restGarmin: RestGarmin
    val restTicket: RestTicket
    val restMessage: RestMessage
    val restTheme: RestTheme
    val restEvent: RestEvent

    init {
        // Must run before any request, since the cookie jar unwraps cookieManager with !! and
        // would throw on null.
        initCookies()

        Log.v(TAG, "User Agent = $USER_AGENT")
        // Sends the app's user agent with every request
        val requestInterceptor = { request: RequestInterceptor.RequestFacade ->
            request.addHeader("User-Agent", USER_AGENT)
        }
        // The jar asks the manager held at each call, so one that forgetCookies builds is used too.
        val client = OkHttpClient.Builder()
                .cookieJar(JavaNetCookieJar(object : CookieHandler() {
                    override fun get(uri: URI, headers: Map<String, List<String>>) = cookieManager!!.get(uri, headers)
                    override fun put(uri: URI, headers: Map<String, List<String>>) = cookieManager!!.put(uri, headers)
                }))
                .build()

        // The endpoint is read once here from HekaBackend.DEFAULT, so the base URL is fixed for
        // the life of this instance.
        val restAdapter = RestAdapter.Builder()
                .setClient(Ok3Client(client))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(HekaBackend.DEFAULT.restUrl())
                .setConverter(GsonConverter(gson))
                .setRequestInterceptor(RequestInterceptor(requestInterceptor))
                .build()


        // Each service is a Retrofit proxy for its interface, built from the same adapter and
        // therefore using the same client and cookie jar.
        restSession = restAdapter.create(RestSession::class.java)
        restUser = restAdapter.create(RestUser::class.java)
        restStepsBlock = restAdapter.create(RestStepsBlock::class.java)
        restStepsConsolidation = restAdapter.create(RestStepsConsolidation::class.java)
        restDevice = restAdapter.create(RestDevice::class.java)
        restPasswordReset = restAdapter.create(RestPasswordReset::class.java)
        restAnalyzeQR = restAdapter.create(RestAnalyzeQR::class.java)
        restRanking = restAdapter.create(RestRanking::class.java)
        restGroupRanking = restAdapter.create(RestGroupRanking::class.java)
        restStat = restAdapter.create(RestStat::class.java)
        restGarmin = restAdapter.create(RestGarmin::class.java)
        restTicket = restAdapter.create(RestTicket::class.java)
        restMessage = restAdapter.create(RestMessage::class.java)
        restTheme = restAdapter.create(RestTheme::class.java)
        restEvent = restAdapter.create(RestEvent::class.java)
    }

    fun forgetCookies() {
        // the store keeps its cookies across restarts, so they are removed first
        cookieManager?.cookieStore?.removeAll()
        // Clearing the field makes initCookies build a new manager, even though a default
        // CookieHandler is already set.
        cookieManager = null
        initCookies()
    }

    private fun initCookies() {
        // A new manager with a fresh PersistentCookieStore is built only when none exists or the
        // process-wide default handler is unset. It then also becomes that default handler.
        if (cookieManager == null || CookieHandler.getDefault() == null) {
            val cookieStore = PersistentCookieStore(context)
            cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL)
            CookieHandler.setDefault(cookieManager)
        }
    }

    /**
     * The Z pattern letter reads the offset at the end of the string. For example,
     * 2019-08-28T10:00:00.000Z is taken as 10:00 UTC.
     */
    class DateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(element: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): Date {
            val dateStr = element.asString
            return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parseDateTime(dateStr)
                    .toDate()
        }
    }

    /**
     * The output is always UTC with a literal Z, so a Date at 12:00 in UTC+2 is written as
     * ...T10:00:00.000Z. A new formatter is built on each call, so no formatter state is shared
     * between threads.
     */
    class DateSerializer : JsonSerializer<Date> {
        override fun serialize(date: Date, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return JsonPrimitive(sdf.format(date))
        }
    }

    /**
     * Runtime retention is needed so that getAnnotation in the exclusion strategy can see the
     * marker.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SkipSerialization

    companion object {

        /**
         * Held in the companion, so every RestModel and the cookie jar of each instance reach the
         * same manager.
         */
        private var cookieManager: CookieManager? = null // Only one instance of this object

        private var TAG = RestModel::class.java.simpleName

        /**
         * Built once from device fields, giving a string such as .../5.5.0 (<manufacturer>
         * <model>; android <release>).
         */
        @JvmField
        val USER_AGENT = "com.solrodor.walkingchallenge.cirse/2019082803/5.5.0 (" +
                Build.MANUFACTURER + " " + Build.MODEL + "; " +
                "android " + Build.VERSION.RELEASE + ")"
    }
}
