/*
 * A started, unbound service with a main-thread timer. On each tick the receiver from the start
 * intent gets result code 0 and a "data" string made of ping and the time in milliseconds.
 */
package com.galdalio.clash.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver

/**
 * While the connection lasts, reports to the "receiver" it was started with every PING_PERIOD ms.
 */
class ConnectionService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var receiver: ResultReceiver? = null

    private val ping = object : Runnable {
        override fun run() {
            receiver?.send(0, Bundle().apply { putString("data", "ping " + System.currentTimeMillis()) })
            handler.postDelayed(this, PING_PERIOD)
        }
    }

    companion object {
        const val PING_PERIOD = 60000L
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        receiver = intent?.getParcelableExtra("receiver")
        // Removing the pending ping first stops a repeated start from running two ping chains. The
        // first ping comes a full period after the start, not at once.
        handler.removeCallbacks(ping)
        handler.postDelayed(ping, PING_PERIOD)
        // If the system kills the service, it is not restarted, and the pings stop.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(ping)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
