/*
 * Decodes a base64 payload and sends it to a host through PrinterTransports, then returns a
 * summary map.
 */
package expo.modules.ssgprinter

import android.util.Base64

// (host, base64, chunk, delayMs, timeoutMs) -> { bytes, via, chunk, name }
class PrintNetworkBlock : (Array<Any?>) -> Any {
  override fun invoke(v: Array<Any?>): Any {
    val host = v[0] as String
    val base64 = v[1] as String
    val chunk = (v[2] as Number).toInt()
    val chunkDelay = (v[3] as Number).toInt()
    val timeout = (v[4] as Number).toInt()
    val bytes = Base64.decode(base64, Base64.DEFAULT)

    // Values outside the limits are clamped: chunk 8 becomes 16, delay 5000 becomes 1000, and
    // timeout 50 becomes 100.
    val okChunk = chunk.coerceIn(16, 65536)
    val result = PrinterTransports.printNetwork(
      host, bytes, okChunk, chunkDelay.coerceIn(0, 1000), timeout.coerceIn(100, 20000)
    )
    return mapOf("bytes" to bytes.size, "via" to result, "chunk" to okChunk, "name" to host)
  }
}
