/*
 * Counts connection time in seconds on a background Timer and reports each tick. onStartCommand
 * reads a starting count from TIME_EXTRA and schedules a TimeTask. Every second the task
 * increments the count, stores it in CONNECTION_TIMER and broadcasts it as TIMER_UPDATED with the
 * same extra. onDestroy cancels the Timer, which ends every scheduled tick.
 */
package com.selrabex.jimbo2023.app.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import storage.AppContainer

import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

import java.util.Timer
import java.util.TimerTask

class ConnectionTimerService : Service() {
    /**
     * One Timer thread runs every task for this service, and it cannot schedule again after
     * onDestroy cancels it.
     */
    private val timer = Timer()
    private var task: TimeTask? = null

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val time = intent.getIntExtra(TIME_EXTRA, 0)
        // The first run happens at once and reports time + 1, e.g. TIME_EXTRA 10 broadcasts 11,
        // 12, ... once every 1000 ms. A new start command replaces the running task.
        task?.cancel()
        task = TimeTask(time)
        timer.scheduleAtFixedRate(task!!, 0, 1000)
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    inner class TimeTask(private var time: Int) : TimerTask() {
        /**
         * Runs on the Timer's own thread, not the main thread.
         */
        override fun run() {
            val intent = Intent(TIMER_UPDATED)
            intent.putExtra(TIME_EXTRA, ++time)

            AppPreferences.Key.CONNECTION_TIMER.setInt(time)
            Log.d("timer", "ConnectionTimerService onStartCommand")
            sendBroadcast(intent)
        }
    }

    companion object {
        const val TIMER_UPDATED = "vpn.imevpn.vpnable.gem.timerUpdated"
        const val TIME_EXTRA = "vpn.imevpn.vpnable.gem.timeExtra"
    }
}
