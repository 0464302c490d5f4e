// Stand-in for the co.daily.webrtc renderer library (a renderer, not rebuilt here): only what
// TaskDispatcher calls, keeping listeners, EGL settings and frames in plain fields.
package co.daily.webrtc

import android.graphics.Bitmap
import java.util.concurrent.CountDownLatch

class EglBase {
  class Context
}

class EglRenderer {
  @JvmField val frameListeners = ArrayList<FrameListener>()
  @JvmField var eglContext: EglBase.Context? = null
  @JvmField var configAttributes: IntArray? = null

  fun interface FrameListener {
    fun onFrame(frame: Bitmap)
  }

  companion object {
    fun initEgl(renderer: EglRenderer, context: EglBase.Context, values: IntArray) {
      renderer.eglContext = context
      renderer.configAttributes = values
    }

    fun removeFrameListener(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) {
      renderer.frameListeners.remove(listener)
      latch.countDown()
    }
  }
}

class VideoFrame(@JvmField val buffer: I420Buffer) {
  class I420Buffer(@JvmField val width: Int, @JvmField val height: Int)
}

class VideoFileRenderer {
  @JvmField val frames = ArrayList<VideoFrame.I420Buffer>()

  companion object {
    fun renderFrame(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
      renderer.frames.add(buffer)
    }
  }
}
