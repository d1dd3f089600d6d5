/*
 * Seeds the local model from a theme archive bundled as a raw resource. The archive is unpacked
 * into the cache directory, then theme.json and event.json there are parsed and stored through the
 * DAOs. The event is made current and the theme's image properties are pointed at the unpacked
 * images. Each step relies on files the unzip step left behind, so the order matters.
 */
package com.solrodor.helpers

import android.content.Context
import com.google.api.client.util.IOUtils
import com.solrodor.model.Event
import com.solrodor.model.ModelManager
import com.solrodor.model.Theme
import com.solrodor.model.rest.RestTheme
import com.solrodor.services.EventService
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import kotlin.reflect.KMutableProperty1

class ZipThemeSeeder(private val context: Context) {

    private val outputPath = context.cacheDir.absolutePath
    private val model = ModelManager.getInstance(context).model
    private val gson = ModelManager.getInstance(context).rest.gson

    /**
     * Returns true only when both the theme and the event were parsed and stored; any IOException
     * yields false.
     */
    fun seedToModel(id: Int = com.solrodor.walkingchallenge.app.R.raw.theme) : Boolean {
        var theme: Theme? = null
        var event: Event? = null

        try {
            val zipData = context.resources.openRawResource(id)

            val tmpFile = File.createTempFile("theme", ".zip")
            FileOutputStream(tmpFile).use { IOUtils.copy(zipData, it) }

            tmpFile.unzip(File(outputPath))
            // Only the temp copy of the archive is removed; the unpacked files must stay, because
            // the image URLs set later point at them.
            tmpFile.delete()

            theme = processJsonFile("theme.json") {
                gson.fromJson(it, RestTheme.Wrapper::class.java).theme.also { theme ->
                    model.themeDao.create(theme)
                }
            }

            // If event.json is missing, FileReader throws and the method returns false, but the
            // theme created just before stays stored.
            event = processJsonFile("event.json") {
                gson.fromJson(it, EventWrapper::class.java).event.also { event ->
                    event.priority = NO_DYNAMIC_UPDATE
                    model.eventDao.create(event)
                }
            }

            event?.let {
                EventService(context).makeCurrent(it)
            }

            theme?.let {
                updateImageUrls(it)
            }
        } catch (e: IOException) {
            return false
        }

        return theme != null && event != null
    }

    /**
     * The reader is closed by use after the persister returns, so the DAO write happens while the
     * file is still open.
     */
    private fun <T : Any> processJsonFile(fileName: String, persister: (FileReader) -> T): T {
        val jsonFilePath = "${outputPath}/${fileName}"
        return FileReader(jsonFilePath).use(persister)
    }

    private fun updateImageUrls(theme: Theme) {
        for ((property, fileName) in URL_ATTRIBUTES) {
            // All four properties are set before the single update call, so one database write
            // persists them together.
            property.set(theme, "file:///${outputPath}/${fileName}")
        }
        model.themeDao.update(theme)
    }

    data class EventWrapper(var event: Event)

    companion object {
        private const val NO_DYNAMIC_UPDATE = 0

        val URL_ATTRIBUTES: Map<KMutableProperty1<Theme, String>, String> = mapOf(
            Theme::logoImageProperty to "logo_image.png",
            Theme::scanButtonImageProperty to "scan_button_image.png",
            Theme::braceletImageProperty to "bracelet_image.png",
            Theme::brandingFooterImageProperty to "branding_footer_image.png"
        )
    }
}
