/*
 * Answers metrics calls by running a TaskDispatcher on one background thread, so calls run one at
 * a time in arrival order. It also parses CPU time from a stat file.
 */
package net.purereason.kylon

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.tasks.TaskDispatcher
import java.io.File
import java.util.concurrent.Executors
import methods.CallResult

class MainActivity : Activity() {
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  private val executor = Executors.newSingleThreadExecutor()

  // Metrics are collected off the main thread; the reply is posted back to mainHandler.
  fun onMetricsCall(action: String?, result: CallResult) {
    executor.execute(TaskDispatcher(action, this, result, 9))
  }

  companion object {
    // utime + stime, fields 14 and 15 of a /proc stat file, in 10 ms clock ticks, as microseconds.
    // Fields are counted after the ")" that closes the command name, which may hold spaces.
    fun readCpuTimeUs(file: File): Long? = try {
      // For "42 (a b) c) S 1 2 3 4 5 6 7 8 9 10 150 250 0 0", the fields after the last ")" start
      // at S. Indices 11 and 12 then hold 150 and 250, giving 400 × 10 000 = 4 000 000.
      val fields = file.readText().substringAfterLast(')').trim().split(' ')
      (fields[11].toLong() + fields[12].toLong()) * 10_000L
    } catch (e: Exception) {
      // A file too short to reach index 12, or a non-numeric field, lands here and gives null.
      null
    }
  }
}
