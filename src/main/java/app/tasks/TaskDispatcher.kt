/*
 * Runs one of twenty small jobs chosen by an integer `kind`, each reading its inputs from the
 * three untyped fields `target`, `extra` and `payload`. A caller builds an instance with the
 * matching constructor and hands it to a thread, handler or executor, and `run` casts the fields
 * back to the types that job expects. Some jobs report back through a result source, callback or
 * completion instead of returning a value. Kinds 9 and 10 form a pair: kind 9 gathers metrics and
 * posts a new kind-10 instance to the main handler, which delivers them. Every value not matched
 * by 0–19 falls to the AudioTrack cleanup branch.
 */
package app.tasks

import async.ResultSource
import callbacks.Completion
import channels.IntentDispatcher
import channels.ReplyChannel
import collect.FixedList
import collect.QueueSnapshot
import core.AppInstance
import crashplugin.CrashlyticsPlugin
import crashreport.CrashReporter
import engine.PlayerHost
import helpers.Helpers
import imaging.PixelExporter
import media.PeriodId
import methods.CallResult
import observers.ViewListeners
import overlay.OverlayPresenter
import push.PushRegistrar
import push.PushSettings
import push.Subscription
import push.SubscriptionSerializers
import release.TrackReleaser
import results.ResultMap
import sink.ListenerRunnable
import sink.SinkListener
import webview.ClientImpl

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Handler
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import co.daily.webrtc.EglBase
import co.daily.webrtc.EglRenderer
import co.daily.webrtc.VideoFileRenderer
import co.daily.webrtc.VideoFrame

import com.example.ok_http.ControlledCall
import com.example.ok_http.DataCallback
import com.example.ok_http.ResponseReader

import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

import net.purereason.kylon.MainActivity

import okhttp3.Response

// Runs one of several small jobs; `kind` selects the job and how
// `target`, `extra` and `payload` are read.
class TaskDispatcher : Runnable {

  /**
   * Fixed at construction and never changed, so one instance always runs the same branch; a kind
   * whose fields hold the wrong types fails with a ClassCastException inside `run`.
   */
  @JvmField val kind: Int
  /**
   * Typed as Any? because its meaning depends on `kind`: a presenter, view, plugin, renderer, call
   * result or track, among others.
   */
  @JvmField val target: Any?
  @JvmField val payload: Any?
  @JvmField val extra: Any?

  // ── kind=1: overlay visibility check. ──────────────────────────────────
  constructor(target: OverlayPresenter, payload: PushSettings?, extra: String) {
    kind = 1
    this.target = target
    this.payload = payload
    this.extra = extra
  }

  /**
   * This constructor and the next take the same four values in different orders; both store them
   * unchanged. Callers must pass each value in the slot its branch casts from.
   */
  constructor(target: Any?, extra: Any?, payload: Any?, kind: Int) {
    this.kind = kind
    this.target = target
    this.extra = extra
    this.payload = payload
  }

  /**
   * Accepts a nullable String first. Kind 9 uses it to post kind 10, passing the action as `extra`
   * and the call result as `target`.
   */
  constructor(extra: String?, target: Any?, payload: Any?, kind: Int) {
    this.kind = kind
    this.extra = extra
    this.target = target
    this.payload = payload
  }

  override fun run() {
    when (kind) {
      // ── kind=0: store an event's payload in the session and refresh ────
      0 -> {
        val handle = target as SessionHandle
        val label = extra as String
        val event = payload as SessionEvent
        // The label is stored before the payload check, so it is updated even when the event
        // carries no value.
        val session = handle.owner.session as Session
        val controller = session.controller
        session.label = label
        val value = event.payload()
            // A null payload leaves the cache and the `changed` flag alone, but `update()` below
            // still runs.
            if (value != null) {
              val store = controller.store
              val key = event.key()
              store.cache.entries.put(key, value)
              controller.changed = true
            }
        controller.update()
        Unit
      }

      // ── kind=1: overlay visibility check ───────────────────────────────
      1 -> {
        val presenter = target as OverlayPresenter
        val settings = payload as PushSettings?
        val message = extra as String
        // Every path hides a showing overlay. Only an attached presenter whose settings are
        // enabled and accept the message is also dismissed.
        if (!presenter.isAttached()) {
              if (presenter.showing) presenter.updateVisibility(false)
            } else if (settings != null && settings.enabled) {
              if (!settings.accepts(message)) {
                if (presenter.showing) presenter.updateVisibility(false)
              } else {
                if (presenter.showing) presenter.updateVisibility(false)
                presenter.dismiss(false)
              }
            } else {
              if (presenter.showing) presenter.updateVisibility(false)
            }
        Unit
      }

      // ── kind=2: ViewTreeObserver remove ────────────────────────────────
      2 -> {
        val view = target as View
        val listeners = extra as ViewListeners
        val presenter = payload as OverlayPresenter
        // A dead observer cannot be called, so removal is skipped entirely; any failure during
        // removal is logged and not rethrown.
        if (view.viewTreeObserver.isAlive) {
            try {
              view.viewTreeObserver?.removeOnDrawListener(listeners.drawListener)
              // The layout listener may be absent, so it is removed only when set, while the draw
              // listener is always passed.
              listeners.layoutListener?.let { view.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
            } catch (e: Throwable) {
              Helpers.logFailure("Removing the viewTreeObserver failed: ", e, '.', presenter.config.logger)
            }
          }
        Unit
      }

      // ── kind=3: report whether crash collection is enabled ─────────────
      3 -> {
        val plugin = target as CrashlyticsPlugin
        val source = extra as ResultSource
        val app = payload as AppInstance
        try {
            // An app named other than "[DEFAULT]" gets this empty map as its result, not an error.
            val m = ResultMap(0)
            // A throw here, or anywhere in the try, goes to `setException`, so the source is
            // completed on every path.
            app.ensureValid()
            if (app.name == "[DEFAULT]") {
              m.put("isCrashlyticsCollectionEnabled", CrashlyticsPlugin.collectionEnabled(plugin, AppInstance.current()))
            }
            source.setResult(m)
          } catch (e: Exception) {
            source.setException(e)
          }
        Unit
      }

      // ── kind=4: set crash collection enabled, then report it ───────────
      4 -> {
        val plugin = target as CrashlyticsPlugin
        val arguments = extra as Map<*, *>
        val source = payload as ResultSource
        try {
            // A missing "enabled" entry throws from requireNonNull and a non-Boolean throws on the
            // cast; both are caught below and handed to the source.
            val enabled = java.util.Objects.requireNonNull(arguments["enabled"]) as Boolean
            CrashReporter.shared().setCollectionEnabled(enabled)

            val m = ResultMap(0)
            // The reported flag is read back after the set, so the result reflects the stored
            // state and not just the argument.
            m.put("isCrashlyticsCollectionEnabled", CrashlyticsPlugin.collectionEnabled(plugin, AppInstance.current()))
            source.setResult(m)
          } catch (e: Exception) {
            source.setException(e)
          }
        Unit
      }

      // ── kind=5: bitmap pixels → RGBA bytes ─────────────────────────────
      5 -> {
        val handler = (target as PixelExporter).handler
        val bitmap = extra as Bitmap
        @Suppress("UNCHECKED_CAST")
        val onBytes = payload as Function1<Any?, Any?>
        try {
            val width = bitmap.width
            val height = bitmap.height
            val size = width * height
            val pixels = IntArray(size)
            // Reads all pixels as packed ARGB ints, one row of `width` ints per stride.
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // The bitmap is recycled as soon as its pixels are copied, so the caller must not draw
            // or reuse it after posting this job.
            bitmap.recycle()

            // Four bytes per pixel: a 3×2 bitmap gives 6 pixels and a 24-byte array.
            val bytes = ByteArray(size * 4)
            var j = 0
            for (pix in pixels) {
              // Reorders ARGB into RGBA: the pixel 0x80FF0000 becomes the bytes FF, 00, 00, 80.
              bytes[j++] = (pix shr 16 and 255).toByte()
              bytes[j++] = (pix shr 8 and 255).toByte()
              bytes[j++] = (pix shr 0 and 255).toByte()
              bytes[j++] = (pix shr 24 and 255).toByte()
            }
            // The callback always runs on the handler's thread, with the bytes on success or null
            // on any failure.
            handler.post { onBytes.invoke(bytes) }
          } catch (e: Throwable) {
            // Checks first because the failure may come after the recycle above.
            if (!bitmap.isRecycled) bitmap.recycle()
            handler.post { onBytes.invoke(null) }
          }
        Unit
      }

      // ── kind=6: push re-register ───────────────────────────────────────
      6 -> {
        val registrar = target as PushRegistrar
        val appIds = extra as Set<*>
        val onDone = payload as Completion
        try {
            val current = registrar.currentSubscription()
            // Only a stored subscription whose app id is in the given set is acted on; otherwise
            // nothing changes and only `onDone` runs.
            if (current != null && current.appId() in appIds) {
              if (current.reason() != null) {
                val updated = Subscription.withReason(current, null)
                // The in-memory subscription is replaced before the write, so a failed write is
                // only logged and the cleared reason still applies for this run.
                registrar.subscription = updated
                val file = registrar.subscriptionFile.value
                if (file != null) {
                  try {
                    file.parentFile?.mkdirs()
                    // The stream is closed by `use` even if encoding throws; the writer is flushed
                    // first so buffered text reaches the file.
                    file.outputStream().use { o ->
                      val writer = o.bufferedWriter(Charset.forName("UTF-8"))
                      registrar.sdk.serialization().json.encodeTo(updated, SubscriptionSerializers().subscription, writer)
                      writer.flush()
                    }
                  } catch (e: Throwable) {
                    registrar.sdk.logger.log("Failed to persist push subscription: $e.")
                  }
                }
              }

              // Attempt count, timestamp and in-flight flag are reset so `register(true)` starts
              // from a clean state.
              registrar.attempts = 0
              registrar.lastAttemptAt = 0L
              registrar.inFlight = false
              registrar.sdk.logger.log("Push app_id ${current.appId()} became registerable; re-registering.")
              registrar.register(true)
            }
          } finally {
            // Runs even when reading or registering throws, so the caller is always notified; the
            // exception still leaves `run`.
            onDone.invoke()
          }
        Unit
      }

      // ── kind=7: WebViewClient client certificate request ───────────────
      7 -> {
        val client = target as ClientImpl
        val webView = extra as WebView
        val request = payload as ClientCertRequest
        val callback = FailureLog.callback(29)
        val registrar = client.api.registrar

        // A client not held by the instance manager is reported as an error and nothing is sent
        // over the channel.
        if (!registrar.instances.contains(client)) {
          Helpers.reportError(
            "missing-instance-error",
            "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
            ""
          )
        } else {
          val messenger = registrar.messenger
          val codec = registrar.codec()
          val channel =
            ReplyChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest", codec, null)

          // The client, web view and request are sent in this order as the message's argument
          // list.
          channel.send(listOf(client, webView, request), ChannelReply.handler(21, callback))
        }
        Unit
      }

      // ── kind=8: WebViewClient request loading ──────────────────────────
      8 -> {
        val client = target as ClientImpl
        val webView = extra as WebView
        val request = payload as WebResourceRequest
        val callback = FailureLog.callback(29)
        val registrar = client.api.registrar

        // Same check as kind 7, with the error message naming `requestLoading` instead.
        if (!registrar.instances.contains(client)) {
          Helpers.reportError(
            "missing-instance-error",
            "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
            ""
          )
        } else {
          val messenger = registrar.messenger
          val codec = registrar.codec()
          val channel =
            ReplyChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading", codec, null)

          channel.send(listOf(client, webView, request), ChannelReply.handler(22, callback))
        }
        Unit
      }

      // ── kind=9: memory metrics, collected off the main thread ──────────
      9 -> {
        val action = extra as String?
        val host = target as MainActivity
        val request = payload as CallResult
        // An unknown or null action yields a null map here; kind 10 then answers not-implemented
        // rather than success.
        val payloadMap: Map<String, Any>? =
          if (action == null) null else when (action) {
            "info" -> try {
              val am = host.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
              val memInfo = android.app.ActivityManager.MemoryInfo()
              am.getMemoryInfo(memInfo)
              mapOf(
                "coreCount" to java.lang.Runtime.getRuntime().availableProcessors(),
                "totalRamBytes" to memInfo.totalMem,
              )
            } catch (e: Exception) {
              null
            }
            "pss" -> try {
              val info = android.os.Debug.MemoryInfo()
              android.os.Debug.getMemoryInfo(info)
              // `totalPss` is in KiB, so 2048 becomes 2,097,152 bytes.
              mapOf("pssBytes" to info.totalPss.toLong() * 1024L)
            } catch (e: Exception) {
              null
            }
            "sample" -> {
              // A null CPU time makes the whole sample null, even if the memory reading would
              // succeed.
              val cpuUs = MainActivity.readCpuTimeUs(java.io.File("/proc/self/stat"))
              if (cpuUs == null) {
                null
              } else {
                // /proc/self/statm: size resident shared … in pages.
                val rssBytes = try {
                  val statm = java.io.File("/proc/self/statm").readText().trim()
                  // Takes the second field, resident pages, times the page size: 1000 pages at
                  // 4096 bytes give 4,096,000 bytes.
                  Regex("\\s+").split(statm)[1].toLong() * android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE)
                } catch (e: Exception) {
                  null
                }
                if (rssBytes == null) {
                  null
                } else {
                  val out = mutableMapOf(
                    "cpuUs" to cpuUs,
                    "rssBytes" to rssBytes,
                  )
                  // The main thread's task id equals the process id.
                  val mainCpuUs = MainActivity.readCpuTimeUs(java.io.File("/proc/self/task/" + android.os.Process.myPid() + "/stat"))
                  // The main-thread figure is optional; the sample is still returned without it.
                  if (mainCpuUs != null) out["mainThreadCpuUs"] = mainCpuUs
                  out
                }
              }
            }
            else -> null
          }
        // Delivery is moved to the main handler, and the third constructor puts the action in
        // `extra` and the call result in `target`, as kind 10 expects.
        host.mainHandler.post(TaskDispatcher(action, request, payloadMap, 10))
        Unit
      }

      // ── kind=10: deliver memory metrics ────────────────────────────────
      10 -> {
        val request = target as CallResult
        val action = extra as String?
        when (action) {
          "info", "pss", "sample" -> request.success(payload)
          else -> request.notImplemented()
        }
        Unit
      }

      // ── kind=11: dispatch an intent, then complete ─────────────────────
      11 -> {
        val dispatcher = target as IntentDispatcher
        val intent = extra as Intent
        val source = payload as ResultSource
        try {
            dispatcher.dispatch(intent)
          } finally {
            // The source is completed even if dispatching throws; the exception still propagates
            // out of `run`.
            source.setResult(null)
          }
        Unit
      }

      12 -> {
        // Kinds 12 to 18 only cast their fields and pass them, unchanged, to a static method on
        // the named renderer or reader class.
        val renderer = target as EglRenderer
        val context = extra as EglBase.Context
        val values = payload as IntArray
        EglRenderer.initEgl(renderer, context, values)
      }

      13 -> {
        val renderer = target as EglRenderer
        val latch = extra as CountDownLatch
        val listener = payload as EglRenderer.FrameListener
        EglRenderer.removeFrameListener(renderer, latch, listener)
      }

      14 -> {
        val renderer = target as VideoFileRenderer
        val buffer = extra as VideoFrame.I420Buffer
        val frame = payload as VideoFrame
        VideoFileRenderer.renderFrame(renderer, buffer, frame)
      }

      15 -> {
        val call = target as ControlledCall
        val response = extra as Response
        val callback = payload as DataCallback
        ResponseReader.read(call, response, callback)
      }

      16 -> {
        // Kinds 16 to 18 mirror kinds 13 and 14 but use the org.webrtc classes instead of the
        // imported ones.
        val renderer = target as org.webrtc.EglRenderer
        val latch = extra as CountDownLatch
        val listener = payload as org.webrtc.EglRenderer.FrameListener
        org.webrtc.EglRenderer.removeFrameListener(renderer, latch, listener)
      }

      17 -> {
        val renderer = target as org.webrtc.EglRenderer
        val latch = extra as CountDownLatch
        val listener = payload as org.webrtc.EglRenderer.RenderListener
        org.webrtc.EglRenderer.removeRenderListener(renderer, latch, listener)
      }

      18 -> {
        val renderer = target as org.webrtc.VideoFileRenderer
        val buffer = extra as org.webrtc.VideoFrame.I420Buffer
        val frame = payload as org.webrtc.VideoFrame
        org.webrtc.VideoFileRenderer.renderFrame(renderer, buffer, frame)
      }

      // ── kind=19: update the analytics queue tracker ────────────────────
      19 -> {
        val host = target as PlayerHost
        val snapshot = extra as QueueSnapshot
        val readingPeriod = payload as PeriodId
        val analytics = host.analytics
        val periods = snapshot.periods()
        val tracker = analytics.queueTracker
        val player = analytics.player
        tracker.queue = FixedList.copyOf(periods)
        // With an empty period list, the previous playing and reading periods are kept rather than
        // cleared.
        if (!periods.isEmpty()) {
          tracker.playingPeriod = periods[0]
          tracker.readingPeriod = readingPeriod
        }
        // The current player period is computed only once, while it is still null, and later
        // snapshots leave it unchanged.
        if (tracker.currentPlayerPeriod == null) {
          tracker.currentPlayerPeriod = QueueTracker.findCurrentPlayerPeriod(player, tracker.queue, tracker.playingPeriod, tracker.period)
        }
        // Runs on every snapshot, whether or not the period list was empty.
        tracker.updatePeriodTimelines(player.currentTimeline())
        Unit
      }

      // ── other kinds: AudioTrack cleanup ────────────────────────────────
      else -> {
        val track = target as AudioTrack
        val handler = extra as Handler
        val listener = payload as SinkListener
        try {
            // Flush comes before release; if either throws, the cleanup below still runs and the
            // exception then leaves `run`.
            track.flush()
            track.release()
          } finally {
            // Post to the handler only while its thread is still alive.
            if (handler.looper.thread.isAlive) {
              // Sends the listener a notification built with code 13.
              handler.post(ListenerRunnable(13, listener))
            }
            synchronized(TrackReleaser.lock) {
              // The counter is changed only under the shared lock; the job that brings it to zero
              // shuts down the executor and clears the reference.
              TrackReleaser.pending -= 1
              if (TrackReleaser.pending == 0) {
                val executorService = TrackReleaser.executor as ExecutorService
                executorService.shutdown()
                TrackReleaser.executor = null
              }
            }
          }
        Unit
      }
    }
  }
}
