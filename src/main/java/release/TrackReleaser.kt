/*
 * Releases audio tracks on one lazily created background executor shared by all calls. lock guards
 * executor and pending, where pending counts releases that have been submitted but have not
 * finished.
 */
package release

import android.media.AudioTrack
import android.os.Handler
import app.tasks.TaskDispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import sink.SinkListener

object TrackReleaser {
  @JvmField val lock = Any()
  @JvmField var pending = 0
  @JvmField var executor: ExecutorService? = null

  // Releases the track off the caller's thread; the last pending release shuts the executor down.
  fun release(track: AudioTrack, handler: Handler, listener: SinkListener) {
    synchronized(lock) {
      // A null executor, at start or after it has been cleared, is replaced by a new one that
      // later calls share.
      val service = executor ?: Executors.newSingleThreadExecutor().also { executor = it }
      pending += 1
      service.execute(TaskDispatcher(track, handler, listener, 20))
    }
  }
}
