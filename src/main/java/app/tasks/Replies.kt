package app.tasks

import android.util.Log

object P2 {
  // A reply callback that only logs a failed result.
  fun b_2(kind: Int): (Result<Unit>) -> Unit = { result ->
    result.exceptionOrNull()?.let { Log.w("P2", "Reply $kind failed: $it") }
  }
}

object S6 {
  // Reads a channel reply: [code, message, details] is an error, a shorter list a success, and no
  // reply at all means the channel failed.
  fun A(kind: Int, callback: (Result<Unit>) -> Unit): (Any?) -> Unit = { reply ->
    callback(
      when {
        reply !is List<*> -> Result.failure(IllegalStateException("channel-error: no reply to call $kind"))
        reply.size > 1 -> Result.failure(IllegalStateException(reply.joinToString(": ")))
        else -> Result.success(Unit)
      }
    )
  }
}
