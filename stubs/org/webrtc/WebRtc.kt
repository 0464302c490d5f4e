// Stand-in for the org.webrtc renderer library (a renderer, not rebuilt here): only what
// TaskDispatcher calls, keeping listeners and frames in plain lists.
package org.webrtc

import android.graphics.Bitmap
import java.util.concurrent.CountDownLatch

class EglRenderer {
  @JvmField val frameListeners = ArrayList<FrameListener>()
  @JvmField val renderListeners = ArrayList<RenderListener>()

  fun interface FrameListener {
    fun onFrame(frame: Bitmap)
  }

  fun interface RenderListener {
    fun onRender()
  }

  companion object {
    fun removeFrameListener(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) {
      renderer.frameListeners.remove(listener)
      latch.countDown()
    }

    fun removeRenderListener(renderer: EglRenderer, latch: CountDownLatch, listener: RenderListener) {
      renderer.renderListeners.remove(listener)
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
    // Only keeps the buffer in a list; org.webrtc's VideoFileRenderer writes the frames it
    // receives to its output file.
    fun renderFrame(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
      renderer.frames.add(buffer)
    }
  }
}
