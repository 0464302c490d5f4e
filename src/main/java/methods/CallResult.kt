/*
 * Answers a call through its reply callback: a value is sent as a one-item list, and "not
 * implemented" is sent as null.
 */
package methods

class CallResult(private val reply: (Any?) -> Unit) {
  fun success(value: Any?) {
    reply(listOf(value))
  }

  fun notImplemented() {
    reply(null)
  }
}
