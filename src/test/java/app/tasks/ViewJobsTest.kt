/*
 * Tests view jobs on a view placed under a FrameLayout in a Robolectric activity. It covers
 * overlay hiding filtered by push settings, removal of tree-observer listeners, bitmap export to
 * RGBA bytes, and intent dispatch that completes a ResultSource. Jobs run on the test thread, and
 * results posted to the main looper appear only after it is idled.
 */
package app.tasks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import async.ResultSource
import channels.IntentDispatcher
import helpers.Logger
import imaging.PixelExporter
import observers.ViewListeners
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import overlay.OverlayConfig
import overlay.OverlayPresenter
import push.PushSettings

@RunWith(RobolectricTestRunner::class)
class ViewJobsTest {
  private lateinit var parent: FrameLayout
  private lateinit var view: View
  private lateinit var presenter: OverlayPresenter

  @Before fun attachView() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    parent = FrameLayout(activity)
    view = View(activity)
    parent.addView(view)
    activity.setContentView(parent)
    // Runs the work that setup posted to the paused main looper before each test starts.
    shadowOf(Looper.getMainLooper()).idle()
    presenter = OverlayPresenter(OverlayConfig(Logger("overlay")), view)
  }

  @Test fun overlayIsHiddenAndDismissedOnlyWhenTheMessageIsAccepted() {
    // Each case pairs the settings with whether the view should be detached. Settings that reject
    // "msg", and null settings, only hide the overlay; settings that accept it also dismiss it.
    for ((settings, removed) in listOf(PushSettings(true, setOf("other")) to false, null to false, PushSettings(true, setOf("msg")) to true)) {
      // Making the overlay visible first means every case starts from a showing overlay.
      presenter.updateVisibility(true)
      // This three-argument form takes the presenter, the settings and the message, with no kind.
      TaskDispatcher(presenter, settings, "msg").run()
      assertFalse(presenter.showing)
      assertEquals(View.GONE, view.visibility)
      // Only the last case detaches the view, so the view keeps the FrameLayout as its parent
      // until then.
      assertEquals(!removed, view.parent === parent)
    }
  }

  @Test fun viewListenersAreRemovedFromTheTreeObserver() {
    var draws = 0
    var layouts = 0
    val draw = ViewTreeObserver.OnDrawListener { draws += 1 }
    val layout = ViewTreeObserver.OnGlobalLayoutListener { layouts += 1 }
    view.viewTreeObserver.addOnDrawListener(draw)
    view.viewTreeObserver.addOnGlobalLayoutListener(layout)

    // A null layout listener means kind 2 removes only the draw listener, so the layout dispatch
    // that follows still counts one.
    TaskDispatcher(view, ViewListeners(draw, null), presenter, 2).run()
    view.viewTreeObserver.dispatchOnDraw()
    view.viewTreeObserver.dispatchOnGlobalLayout()
    // The second run removes both listeners, including the draw listener that is already gone, so
    // the last layout dispatch adds nothing.
    TaskDispatcher(view, ViewListeners(draw, layout), presenter, 2).run()
    view.viewTreeObserver.dispatchOnGlobalLayout()
    assertEquals(0, draws)
    assertEquals(1, layouts)
  }

  /**
   * Native graphics mode gives bitmaps real pixel storage, so the values written can be read back.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test fun bitmapPixelsArriveAsRgbaBytesOrNullWhenRecycled() {
    val exporter = PixelExporter(Handler(Looper.getMainLooper()))
    val pixels = intArrayOf(0xFF102030.toInt(), 0xFF405060.toInt(), 0xFF708090.toInt())
    val replies = ArrayList<Any?>()
    val recycled = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { recycle() }
    for (bitmap in listOf(Bitmap.createBitmap(pixels, 3, 1, Bitmap.Config.ARGB_8888), recycled)) {
      // Kind 5 posts its reply through the exporter's handler, so nothing arrives until the main
      // looper is idled.
      TaskDispatcher(exporter, bitmap, { bytes: Any? -> replies.add(bytes) }, 5).run()
    }
    assertTrue(replies.isEmpty())
    shadowOf(Looper.getMainLooper()).idle()
    // Three pixels, four bytes each in RGBA order, twelve bytes in all.
    val rgba = intArrayOf(0x10, 0x20, 0x30, 0xFF, 0x40, 0x50, 0x60, 0xFF, 0x70, 0x80, 0x90, 0xFF)
    assertArrayEquals(rgba.map { it.toByte() }.toByteArray(), replies[0] as ByteArray)
    // The recycled bitmap still gets a reply, but it is null.
    assertNull(replies[1])
  }

  @Test fun intentIsStartedAndTheResultSetEvenWhenDispatchThrows() {
    val app = RuntimeEnvironment.getApplication()
    val started = ResultSource()
    // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK.
    TaskDispatcher(IntentDispatcher(app), Intent("open").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), started, 11).run()
    // The shadow application records started intents, so the next one shows what was started.
    assertEquals("open", shadowOf(app).nextStartedActivity.action)
    assertTrue(started.isDone)

    val failed = ResultSource()
    // A context whose startActivity always throws ActivityNotFoundException.
    val refusing = object : ContextWrapper(app) {
      override fun startActivity(intent: Intent) = throw ActivityNotFoundException()
    }
    // The exception escapes run, yet the source must already be done, so anyone waiting on it is
    // not left blocked.
    assertThrows(ActivityNotFoundException::class.java) { TaskDispatcher(IntentDispatcher(refusing), Intent("open"), failed, 11).run() }
    assertTrue(failed.isDone)
  }
}
