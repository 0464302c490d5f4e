// Stand-in for the ok_http plugin's call classes: only what TaskDispatcher calls, reading a real
// okhttp3.Response.
package com.example.ok_http

import okhttp3.Response

class ControlledCall

typealias DataCallback = (ByteArray) -> Unit

object ResponseReader {
  // Reads the body's bytes, closes it, and hands the bytes on.
  fun read(call: ControlledCall, response: Response, callback: DataCallback) {
    callback(response.body!!.use { it.bytes() })
  }
}
