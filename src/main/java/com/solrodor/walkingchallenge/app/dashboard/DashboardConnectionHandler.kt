package com.solrodor.walkingchallenge.app.dashboard

import android.util.Log

import com.solrodor.services.WebsocketService

/**
 * Told by the WebsocketService when the message socket of the dashboard opens or closes.
 */
object DashboardConnectionHandler : WebsocketService.ConnectionHandler {

    private val TAG: String = DashboardConnectionHandler::class.java.simpleName

    override fun onConnected() {
        Log.d(TAG, "message socket connected")
    }

    override fun onDisconnected() {
        Log.d(TAG, "message socket disconnected")
    }
}
