/*
 * Tests jobs that reach outside APIs. Each job is built as a TaskDispatcher with a target, two
 * arguments and a kind number, then run directly on the test thread. Kinds 7 and 8 send web view
 * client events over the message bus. Kinds 12 to 14 and 16 to 18 drive the renderer stubs, and
 * kind 15 reads an HTTP response body. Track releases reach TaskDispatcher through TrackReleaser
 * as kind 20. Robolectric supplies the Android classes and a paused main looper, which the tests
 * idle to run posted callbacks.
 */
package app.tasks

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.example.ok_http.ControlledCall
import java.lang.reflect.Proxy
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import messaging.MessageBus
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import release.TrackReleaser
import webview.ApiRegistrar
import webview.ClientApi
import webview.ClientImpl

@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {
  @Test fun webViewClientCallsCrossTheChannelOnlyOnceRegistered() {
    val bus = MessageBus()
    val registrar = ApiRegistrar(bus)
    val client = ClientImpl(ClientApi(registrar))
    val webView = WebView(RuntimeEnvironment.getApplication())
    // A minimal certificate request with a fixed host and port; its proceed, ignore and cancel do
    // nothing.
    val certRequest = object : ClientCertRequest() {
      override fun getKeyTypes(): Array<String>? = null
      override fun getPrincipals(): Array<Principal>? = null
      override fun getHost() = "localhost"
      override fun getPort() = 443
      override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {}
      override fun ignore() {}
      override fun cancel() {}
    }
    // A dynamic proxy implements WebResourceRequest with equals as identity and null from every
    // other method. assertEquals on the received lists relies on that equals.
    val loading = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { proxy, method, args ->
      if (method.name == "equals") proxy === args[0] else null
    } as WebResourceRequest
    val received = ArrayList<Any?>()
    for (name in listOf("onReceivedClientCertRequest", "requestLoading")) {
      // Both channels get the same handler. It records each message and replies with a one-item
      // list holding null, which ChannelReply treats as success because the list has fewer than
      // two items.
      bus.setHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.$name") { message, reply ->
        received.add(message)
        reply(listOf(null))
      }
    }

    // Neither the client nor the web view is registered yet, so this run must send nothing to the
    // bus.
    TaskDispatcher(client, webView, certRequest, 7).run()
    assertTrue(received.isEmpty())
    // These ids are what the codec puts in place of the client and the web view. The parameter is
    // a Long, so they are stored as 1L and 2L.
    registrar.instances.add(client, 1)
    registrar.instances.add(webView, 2)
    TaskDispatcher(client, webView, certRequest, 7).run()
    TaskDispatcher(client, webView, loading, 8).run()
    // Each message arrives as [client id, web view id, request], in call order. The ids must
    // compare as Long, because Int 1 does not equal 1L in a list comparison.
    assertEquals(listOf(listOf(1L, 2L, certRequest), listOf(1L, 2L, loading)), received)
  }

  @Test fun renderersDropListenersAndKeepFrames() {
    // Three listener removals run below, and each counts the latch down once, so it must end at
    // zero.
    val latch = CountDownLatch(3)
    val daily = co.daily.webrtc.EglRenderer()
    val context = co.daily.webrtc.EglBase.Context()
    val attributes = intArrayOf(1, 2)
    // Kind 12 must pass the very same context and attribute array objects on, which assertSame
    // checks against what the stub stored.
    TaskDispatcher(daily, context, attributes, 12).run()
    assertSame(context, daily.eglContext)
    assertSame(attributes, daily.configAttributes)
    val dailyListener = co.daily.webrtc.EglRenderer.FrameListener {}
    daily.frameListeners.add(dailyListener)
    // Kinds 13, 16 and 17 remove a frame or render listener from the matching renderer.
    TaskDispatcher(daily, latch, dailyListener, 13).run()

    val renderer = org.webrtc.EglRenderer()
    val frameListener = org.webrtc.EglRenderer.FrameListener {}
    val renderListener = org.webrtc.EglRenderer.RenderListener {}
    renderer.frameListeners.add(frameListener)
    renderer.renderListeners.add(renderListener)
    TaskDispatcher(renderer, latch, frameListener, 16).run()
    TaskDispatcher(renderer, latch, renderListener, 17).run()
    assertTrue(daily.frameListeners.isEmpty() && renderer.frameListeners.isEmpty() && renderer.renderListeners.isEmpty())
    assertEquals(0, latch.count)

    val dailyBuffer = co.daily.webrtc.VideoFrame.I420Buffer(2, 2)
    val dailyFile = co.daily.webrtc.VideoFileRenderer()
    // Kinds 14 and 18 render one frame each. Every stub renderer records the buffer it received,
    // so each list must hold exactly that one buffer.
    TaskDispatcher(dailyFile, dailyBuffer, co.daily.webrtc.VideoFrame(dailyBuffer), 14).run()
    val buffer = org.webrtc.VideoFrame.I420Buffer(2, 2)
    val file = org.webrtc.VideoFileRenderer()
    TaskDispatcher(file, buffer, org.webrtc.VideoFrame(buffer), 18).run()
    assertEquals(listOf(dailyBuffer), dailyFile.frames)
    assertEquals(listOf(buffer), file.frames)
  }

  @Test fun responseBodyBytesReachTheCallback() {
    val response = Response.Builder()
      .request(Request.Builder().url("http://localhost/").build())
      .protocol(Protocol.HTTP_1_1).code(200).message("OK")
      .body("hello".toResponseBody())
      .build()
    var bytes: ByteArray? = null
    // The callback only assigns a local variable, so bytes is set only if kind 15 calls it before
    // run returns.
    TaskDispatcher(ControlledCall(), response, { body: ByteArray -> bytes = body }, 15).run()
    assertEquals("hello", String(bytes!!))
  }

  @Test fun releasedTracksNotifyOnTheHandlerAndTheLastShutsTheExecutorDown() {
    val handler = Handler(Looper.getMainLooper())
    var released = 0
    // Holding the lock keeps both releases pending until the executor is read.
    val executor = synchronized(TrackReleaser.lock) {
      repeat(2) {
        val track = AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM)
        // Each release adds one to pending and queues a kind 20 job. The listener counts how many
        // times the handler runs it.
        TrackReleaser.release(track, handler) { released += 1 }
      }
      TrackReleaser.executor!!
    }
    // awaitTermination returns true only after the executor has been shut down and its tasks have
    // finished, and the last release is what must trigger that shutdown.
    assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS))
    // The listeners are posted to the main handler, so they run only when the paused main looper
    // is idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, released)
    assertEquals(0, TrackReleaser.pending)
    // With pending back at zero and executor cleared, the next release would build a new executor.
    assertNull(TrackReleaser.executor)
  }
}
