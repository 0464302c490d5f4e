/*
 * Turns call replies into results. FailureLog only logs failures, and ChannelReply turns a raw
 * channel reply into a Result for the callback it wraps.
 */
package app.tasks

import android.util.Log

object FailureLog {
  // A reply callback that only logs a failed result.
  fun callback(kind: Int): (Result<Unit>) -> Unit = { result ->
    result.exceptionOrNull()?.let { Log.w("FailureLog", "Reply $kind failed: $it") }
  }
}

object ChannelReply {
  // Reads a channel reply: [code, message, details] is an error, a shorter list a success, and no
  // reply at all means the channel failed.
  fun handler(kind: Int, callback: (Result<Unit>) -> Unit): (Any?) -> Unit = { reply ->
    callback(
      when {
        reply !is List<*> -> Result.failure(IllegalStateException("channel-error: no reply to call $kind"))
        // Lists of size 0 or 1 count as success. For example, ["E1", "bad", null] fails with the
        // message "E1: bad: null".
        reply.size > 1 -> Result.failure(IllegalStateException(reply.joinToString(": ")))
        else -> Result.success(Unit)
      }
    )
  }
}
