/*
 * logFailure joins the message, the exception and the end character with no spaces and logs them
 * at info level. reportError logs at error level with the code as its tag.
 */
package helpers

import android.util.Log

class Logger(private val tag: String) {
  fun log(message: String) {
    Log.i(tag, message)
  }
}

object Helpers {
  fun logFailure(message: String, e: Throwable, end: Char, logger: Logger) {
    logger.log("$message$e$end")
  }

  fun reportError(code: String, message: String, details: String) {
    Log.e(code, "$message $details")
  }
}
