/*
 * Tests state-changing jobs run through TaskDispatcher with kinds 0, 3, 4, 6 and 19. It covers
 * session labels and publishing, setting and reporting the collection flag through ResultSource,
 * push re-registration with its saved file, and queue tracking from snapshots. Every job runs
 * synchronously, so its effects are checked right after run.
 */
package app.tasks

import async.ResultSource
import core.AppInstance
import crashplugin.CrashlyticsPlugin
import engine.PlayerEngine
import engine.PlayerHost
import helpers.Logger
import java.io.File
import java.nio.file.Files
import media.PeriodId
import collect.QueueSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PushRegistrar
import push.PushSdk
import push.Subscription

@RunWith(RobolectricTestRunner::class)
class StateJobsTest {
  @Test fun sessionKeepsLastLabelAndPublishesStoredPayloads() {
    val session = Session(SessionController())
    val handle = SessionHandle(SessionOwner(session))
    TaskDispatcher(handle, "first", SessionEvent("a", 1), 0).run()
    TaskDispatcher(handle, "second", SessionEvent("b", 2), 0).run()
    // Kind 0 sets the label and stores each event's payload under its key. The null payload of
    // event c is not stored, so only a and b end up published.
    TaskDispatcher(handle, "last", SessionEvent("c", null), 0).run()
    assertEquals("last", session.label)
    // The changed flag being false shows that the last job's update published everything that was
    // pending.
    assertEquals(mapOf("a" to 1, "b" to 2), session.controller.published)
    assertFalse(session.controller.changed)
  }

  @Test fun crashCollectionIsSetAndReported() {
    val plugin = CrashlyticsPlugin()
    // AppInstance.current looks up the name "[DEFAULT]", and the instance registers itself under
    // that name when it is built.
    val app = AppInstance("[DEFAULT]")
    fun job(kind: Int, extra: Any, payload: Any) = TaskDispatcher(plugin, extra, payload, kind).run()

    // Kind 4 reads "enabled" from the map and completes the source with the new flag. Setting
    // false here also turns off the shared reporter, which the report below then reads.
    val set = ResultSource().also { job(4, mapOf("enabled" to false), it) }
    val report = ResultSource().also { job(3, it, app) }
    // An instance not named "[DEFAULT]" gets an empty map, not a failure.
    val other = ResultSource().also { job(3, it, AppInstance("other")) }
    assertEquals(mapOf("isCrashlyticsCollectionEnabled" to false), set.get())
    assertEquals(mapOf("isCrashlyticsCollectionEnabled" to false), report.get())
    assertEquals(emptyMap<String, Any>(), other.get())

    // Once the app is deleted, reporting fails. Setting with a missing "enabled" value or a
    // non-Boolean one fails as well.
    app.deleted = true
    val failures = listOf(
      ResultSource().also { job(3, it, app) },
      ResultSource().also { job(4, emptyMap<String, Any>(), it) },
      ResultSource().also { job(4, mapOf("enabled" to "yes"), it) },
    )
    assertTrue(failures.all { it.isCompletedExceptionally })
  }

  @Test fun pushReRegistersOnlyListedAppsAndClearsTheReason() {
    // The saved directory does not exist yet, so reading the file later shows that the job created
    // its parent.
    val file = File(Files.createTempDirectory("push").toFile(), "saved/subscription.json")
    val registrar = PushRegistrar(PushSdk(Logger("push")), file)
    val subscription = Subscription("app", "blocked")
    registrar.subscription = subscription
    registrar.attempts = 3
    registrar.inFlight = true
    var completions = 0

    // The accepted set lacks "app", so the subscription, the attempt count and the file must stay
    // untouched, but the completion still runs.
    TaskDispatcher(registrar, setOf("other"), { completions += 1 }, 6).run()
    assertSame(subscription, registrar.subscription)
    assertEquals(3, registrar.attempts)
    assertFalse(file.exists())

    // With "app" accepted, the reason is cleared and the subscription is saved without a reason
    // key. Registration starts over: attempts goes from 3 to 1, meaning a reset followed by one
    // counted attempt.
    TaskDispatcher(registrar, setOf("app"), { completions += 1 }, 6).run()
    assertNull(registrar.subscription!!.reason())
    assertEquals("{\"appId\":\"app\"}", file.readText())
    assertEquals(1, registrar.attempts)
    assertTrue(registrar.inFlight && registrar.lastAttemptAt > 0)
    assertEquals(2, completions)
  }

  @Test fun queueTrackerFollowsSnapshotsAndKeepsStateOnAnEmptyOne() {
    val periods = listOf(PeriodId("a"), PeriodId("b"), PeriodId("c"))
    val reading = PeriodId("r")
    val timeline = listOf("b", "c", "r")
    val host = PlayerHost(PlayerEngine(timeline, "b"))
    val tracker = host.analytics.queueTracker

    // Kind 19 copies the snapshot into the queue, giving equal contents in a different list. Only
    // periods found in the timeline [b, c, r] get entries, so a is left out while b, c and reading
    // r are kept.
    TaskDispatcher(host, QueueSnapshot(periods), reading, 19).run()
    assertEquals(periods, tracker.queue)
    assertNotSame(periods, tracker.queue)
    assertEquals(mapOf(periods[1] to timeline, periods[2] to timeline, reading to timeline), tracker.periodTimelines)

    // An empty snapshot keeps the earlier state. Playing stays a, reading stays r even though a
    // new reading period is passed, and the current player period stays b, the queue's first
    // period with the player's uid.
    TaskDispatcher(host, QueueSnapshot(emptyList()), PeriodId("b"), 19).run()
    assertEquals(listOf(periods[0], reading, periods[1]), listOf(tracker.playingPeriod, tracker.readingPeriod, tracker.currentPlayerPeriod))
  }
}
