/*
 * Keeps at most one WebSocket. connect builds the URL from the REST base and opens it with a
 * Listener, whose OkHttp callbacks post to the main thread before touching any state. Every posted
 * callback first checks that its socket is still the current one, so events from a socket that
 * disconnect dropped, or that a newer one replaced, are ignored. Incoming text is parsed, stored
 * in the message table and then shown. getInstance sets the fragment manager, so it must be called
 * before any message can appear.
 */
package com.solrodor.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentManager
import android.util.Log
import com.google.gson.JsonParseException
import com.solrodor.helpers.Dialogs
import com.solrodor.model.HekaBackend
import com.solrodor.model.Message
import com.solrodor.model.ModelManager
import java.sql.SQLException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live messages from the server. While connected, each pushed message is stored and shown in a
 * dialog on the fragment manager of the screen that asked last. One per Application; the
 * connection handler hears of connects and disconnects on the main thread.
 */
class WebsocketService private constructor(private val context: Context) {

    interface ConnectionHandler {
        fun onConnected()
        fun onDisconnected()
    }

    private var fragmentManager: FragmentManager? = null
    private var connectionHandler: ConnectionHandler? = null
    private var socket: WebSocket? = null
    private val client = OkHttpClient()
    private val mainThread = Handler(Looper.getMainLooper())

    fun setConnectionHandler(handler: ConnectionHandler) {
        connectionHandler = handler
    }

    fun connect() {
        // A second call while a socket exists, whether open or still connecting, does nothing.
        if (socket != null) return
        // same backend setting as REST: http -> ws, https -> wss
        val url = HekaBackend.DEFAULT.restUrl().replaceFirst("http", "ws") + "/messages"
        Log.v(TAG, "connecting to $url")
        socket = client.newWebSocket(Request.Builder().url(url).build(), Listener())
    }

    fun disconnect() {
        fragmentManager = null
        val open = socket ?: return
        // The socket is cleared before close, so the later onClosed finds a different socket in
        // lost and does not report the disconnect a second time.
        socket = null
        // 1000 is the WebSocket normal-closure code.
        open.close(1000, null)
        connectionHandler?.onDisconnected()
    }

    private inner class Listener : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            mainThread.post { if (webSocket === socket) connectionHandler?.onConnected() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            mainThread.post { if (webSocket === socket) received(text) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainThread.post { lost(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e(TAG, "websocket failed", t)
            mainThread.post { lost(webSocket) }
        }
    }

    private fun lost(webSocket: WebSocket) {
        if (webSocket === socket) {
            socket = null
            connectionHandler?.onDisconnected()
        }
    }

    private fun received(text: String) {
        val message = try {
            // A parse error, a null wrapper or a wrapper without a message all end here, with
            // nothing stored or shown.
            ModelManager.getInstance(context).rest.gson.fromJson(text, MessageWrapper::class.java)?.message
        } catch (e: JsonParseException) {
            Log.e(TAG, "message could not be read: $text", e)
            null
        } ?: return

        try {
            // A failed insert is only logged, and the dialog is still shown.
            ModelManager.getInstance(context).model.messageDao.create(message)
        } catch (e: SQLException) {
            Log.e(TAG, "message could not be stored", e)
        }

        val manager = fragmentManager
        // Once the activity has saved its state, a fragment commit would throw. The dialog is
        // therefore skipped, while the message stays stored.
        if (manager != null && !manager.isStateSaved) {
            Dialogs.OkDialog()
                    .setMessage(title = message.title, message = message.body)
                    .show(manager, "MESSAGE")
        }
    }

    private class MessageWrapper(val message: Message?)

    companion object {
        private const val TAG = "WebsocketService"
        private var instance: WebsocketService? = null

        fun getInstance(context: Context, fragmentManager: FragmentManager): WebsocketService {
            val application = context.applicationContext
            var service = instance
            // A context from another Application replaces the instance; the same Application
            // reuses it.
            if (service == null || service.context !== application) {
                service = WebsocketService(application)
                instance = service
            }
            service.fragmentManager = fragmentManager
            return service
        }
    }
}
