/*
 * Tests the activity's metrics calls and its stat-file parser under Robolectric.
 */
package net.purereason.kylon

import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import methods.CallResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  // Kinds 9 and 10: metrics are collected on the executor, then delivered on the main looper.
  @Test fun metricsCallsReplyOnTheMainThread() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val replies = HashMap<String, Any?>()
    for (action in listOf("info", "sample", "unknown")) {
      // Each reply is stored under its action. A success arrives as a one-item list, and an
      // unknown action must still reply, with null.
      activity.onMetricsCall(action, CallResult { replies[action] = it })
    }
    // The executor is private, so it is read by reflection. Shutting it down and waiting lets the
    // three queued jobs finish in order.
    val executor = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }
    (executor.get(activity) as ExecutorService).run { shutdown(); awaitTermination(10, TimeUnit.SECONDS) }
    shadowOf(Looper.getMainLooper()).idle()

    // At least coreCount and totalRamBytes must be present; other keys are allowed.
    val info = (replies["info"] as List<*>).single() as Map<*, *>
    assertTrue(info.keys.containsAll(listOf("coreCount", "totalRamBytes")))
    assertTrue(((replies["sample"] as List<*>).single() as Map<*, *>).containsKey("cpuUs"))
    assertTrue(replies.containsKey("unknown"))
    assertNull(replies["unknown"])
  }

  // The command name may hold spaces and ")", so fields are counted after its last ")".
  @Test fun readCpuTimeUsCountsFieldsAfterTheCommandName() {
    val file = java.io.File.createTempFile("stat", "")
    // The "c)" inside the command name shows why counting starts after the last parenthesis rather
    // than the first. The fields after it are S, 1 to 10, 150 and 250, so (150 + 250) × 10 000 = 4
    // 000 000.
    file.writeText("42 (a b) c) S 1 2 3 4 5 6 7 8 9 10 150 250 0 0")
    assertEquals(4_000_000L, MainActivity.readCpuTimeUs(file))
    // Nothing follows the ")", so index 11 is out of range and the result is null.
    file.writeText("42 (a)")
    assertNull(MainActivity.readCpuTimeUs(file))
  }
}
