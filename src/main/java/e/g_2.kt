package e

import sink.SinkListener

class g_2(private val kind: Int, private val listener: SinkListener) : Runnable {
  override fun run() {
    listener()
  }
}
