/*
 * Adapts a listener to Runnable by calling it from run.
 */
package sink

class ListenerRunnable(private val kind: Int, private val listener: SinkListener) : Runnable {
  override fun run() {
    listener()
  }
}
