/*
 * Routes messages by channel name to one handler per channel, where a later setHandler replaces
 * the earlier one. send hands both the message and the reply callback to that handler.
 */
package messaging

class MessageBus {
  private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

  fun setHandler(channel: String, handler: (Any?, (Any?) -> Unit) -> Unit) {
    handlers[channel] = handler
  }

  // With no handler on the channel, the reply is null.
  fun send(channel: String, message: Any?, reply: (Any?) -> Unit) {
    val handler = handlers[channel]
    if (handler == null) reply(null) else handler(message, reply)
  }
}
