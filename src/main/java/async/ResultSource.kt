/*
 * A future completed by hand with a value or an exception; only the first completion counts.
 */
package async

import java.util.concurrent.CompletableFuture

class ResultSource : CompletableFuture<Any?>() {
  fun setResult(value: Any?) {
    complete(value)
  }

  fun setException(e: Exception) {
    completeExceptionally(e)
  }
}
