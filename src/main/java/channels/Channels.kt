/*
 * ReplyChannel encodes each message with its codec and sends it on the bus under its name, passing
 * the reply callback through; IntentDispatcher starts an activity from its context.
 */
package channels

import android.content.Context
import android.content.Intent
import messaging.MessageBus

class ReplyChannel(private val bus: MessageBus, private val name: String, private val codec: (Any?) -> Any?, taskQueue: Any?) {
  fun send(message: Any?, reply: (Any?) -> Unit) {
    bus.send(name, codec(message), reply)
  }
}

class IntentDispatcher(private val context: Context) {
  fun dispatch(intent: Intent) {
    context.startActivity(intent)
  }
}
