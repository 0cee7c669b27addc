/*
 * Finds printers and sends raw bytes to them, either over TCP on the local network or over a USB
 * bulk OUT endpoint. Network discovery takes the /24 prefix from localIp and probes every host on
 * it in parallel. For USB, usbPrinters lists the usable devices, and usbPermission has to succeed
 * before printUsb, which refuses a device without permission. Both print paths send the data in
 * chunks, pause after each one, wait a tail delay at the end, return a short transport tag and
 * report failures as PrinterException.
 */
package expo.modules.ssgprinter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.os.Build
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Raw printing — the printer just receives the bytes as they are, so this
 * holds no printer driver and no vendor SDK.
 *
 * Network printers are reached on a TCP port (9100 by default); USB printers
 * are written to over a bulk OUT endpoint. Both work from one module.
 */
internal object PrinterTransports {
  /**
   * The permission request and the receiver filter in usbPermission both use this action, and they
   * must match for the answer to arrive.
   */
  private const val ACTION_USB = "com.sysalio.app.USB_PRINTER_PERMISSION"

  // ── Wi-Fi / LAN ──────────────────────────────────────────────────────────

  /** This phone's IPv4 address on the active network, or null when not on a network. */
  fun localIp(context: Context): String? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Takes the first non-loopback IPv4 address of the active network, so a network with only IPv6
    // addresses gives null.
    val address = cm.getLinkProperties(cm.activeNetwork)
      ?.linkAddresses
      ?.map { it.address }
      ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
    return address?.hostAddress
  }

  /**
   * Find printers by knocking on every address of the local /24 on the printing
   * port. Returns the addresses that accepted a connection.
   */
  fun scanNetwork(context: Context, port: Int, timeoutMs: Int): List<Map<String, Any>> {
    val ip = localIp(context) ?: throw PrinterException("The phone is not on a Wi-Fi network.")
    val prefix = ip.substringBeforeLast('.')
    // Synchronized because up to 48 pool threads add to it at the same time.
    val found = Collections.synchronizedList(mutableListOf<String>())

    val pool = Executors.newFixedThreadPool(48)
    for (host in 1..254) {
      val candidate = "$prefix.$host"
      if (candidate == ip) continue
      pool.execute {
        try {
          // A TCP connect that completes within timeoutMs counts as a printer, while a refusal or
          // timeout leaves the host out.
          Socket().use { socket ->
            socket.connect(InetSocketAddress(candidate, port), timeoutMs)
            found.add(candidate)
          }
        } catch (_: Exception) {
          // Nothing listening here.
        }
      }
    }
    pool.shutdown()
    // Waits eight connect timeouts but never less than 3 seconds. With 253 hosts on 48 threads
    // that is about six rounds, and timeoutMs 500 gives a 4000 ms cap.
    pool.awaitTermination(maxOf(timeoutMs * 8L, 3000L), TimeUnit.MILLISECONDS)

    // Sorts numerically by the last octet, so .9 comes before .10. The entries use the same keys
    // as usbPrinters, with printer and paired always true.
    return found.sortedBy { it.substringAfterLast('.').toIntOrNull() ?: 0 }.map { host ->
      mapOf(
        "name" to "Network printer $host",
        "address" to "$host:$port",
        "printer" to true,
        "paired" to true,
      )
    }
  }

  fun printNetwork(address: String, bytes: ByteArray, chunk: Int, pauseMs: Int, tailMs: Int): String {
    val host = address.substringBefore(':')
    val port = address.substringAfter(':', "9100").toIntOrNull() ?: 9100
    try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), 5000)
        socket.soTimeout = 10000
        val out = socket.getOutputStream()
        var offset = 0
        while (offset < bytes.size) {
          // For 1000 bytes with chunk 256, this writes 256, 256, 256 and then 232 bytes, flushing
          // after each write.
          val length = minOf(chunk, bytes.size - offset)
          out.write(bytes, offset, length)
          out.flush()
          offset += length
          if (pauseMs > 0) Thread.sleep(pauseMs.toLong())
        }
        // Keeps the connection open for tailMs after the last write, before use closes the socket.
        Thread.sleep(tailMs.toLong())
      }
      return "network"
    } catch (_: Exception) {
      // Every failure, whether a refused connect, a write timeout or an interrupted sleep, is
      // reported with this one message.
      throw PrinterException(
        "The network printer $host did not answer. Check that it is on and on the same Wi-Fi as the phone.",
      )
    }
  }

  // ── USB ──────────────────────────────────────────────────────────────────

  private fun usb(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

  /**
   * Returns the first bulk OUT endpoint together with the interface that owns it, or null when the
   * device has none.
   */
  private fun endpoint(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    // Printer-class interfaces are tried first.
    val interfaces = (0 until d.interfaceCount)
      .map { d.getInterface(it) }
      .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
    // sortedByDescending puts true first and is stable, so the other interfaces keep their device
    // order.
    for (candidate in interfaces) {
      for (index in 0 until candidate.endpointCount) {
        val endpoint = candidate.getEndpoint(index)
        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
          endpoint.direction == UsbConstants.USB_DIR_OUT
        ) {
          return candidate to endpoint
        }
      }
    }
    return null
  }

  fun usbPrinters(context: Context): List<Map<String, Any>> {
    val manager = usb(context)
    // Lists only devices that have a bulk OUT endpoint. The address is the system device name,
    // which usbPermission and printUsb look up again in deviceList.
    return manager.deviceList.values
      .filter { endpoint(it) != null }
      .map { d ->
        val isPrinter = (0 until d.interfaceCount)
          .any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        // Joins whichever of manufacturer and product name are present, and falls back to the
        // vendor and product ids when the result is blank.
        mapOf(
          "name" to (listOfNotNull(d.manufacturerName, d.productName).joinToString(" ")
            .ifBlank { "USB device ${d.vendorId}:${d.productId}" }),
          "address" to d.deviceName,
          "printer" to isPrinter,
          "paired" to manager.hasPermission(d),
        )
      }
  }

  /** Ask about USB permission, block until it is answered. */
  fun usbPermission(context: Context, deviceName: String): Boolean {
    val manager = usb(context)
    val device = manager.deviceList[deviceName]
      ?: throw PrinterException("The USB printer is not connected any more.")
    // When permission is already granted, no dialog is shown and no receiver is registered.
    if (manager.hasPermission(device)) return true

    val latch = CountDownLatch(1)
    var ok = false
    // Records the grant flag from the broadcast and releases the latch that the caller waits on.
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        ok = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true
        latch.countDown()
      }
    }
    val filter = IntentFilter(ACTION_USB)
    // From Android 13 a registered receiver must state whether it is exported, and this one is
    // registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(receiver, filter)
    }
    try {
      // The pending intent has to be MUTABLE on Android 12+ — the system needs
      // to attach the permission result to it.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // The package set on the intent keeps the broadcast inside this app.
      val intent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(ACTION_USB).setPackage(context.packageName),
        flags,
      )
      manager.requestPermission(device, intent)
      // Blocks the calling thread for up to 60 seconds. The receiver runs on the main thread, so
      // calling this from the main thread holds the answer back until the wait times out.
      latch.await(60, TimeUnit.SECONDS)
    } finally {
      try {
        // The receiver is unregistered even when the request throws, and any error from
        // unregistering is ignored.
        context.unregisterReceiver(receiver)
      } catch (_: Exception) {
      }
    }
    // hasPermission is checked again, so a grant still counts when the wait timed out before the
    // broadcast arrived.
    return ok || manager.hasPermission(device)
  }

  fun printUsb(
    context: Context,
    deviceName: String,
    bytes: ByteArray,
    chunk: Int,
    pauseMs: Int,
    tailMs: Int,
  ): String {
    val manager = usb(context)
    val device = manager.deviceList[deviceName]
      ?: throw PrinterException("The USB printer is not connected.")
    // This method never asks for permission, so usbPermission has to have succeeded first.
    if (!manager.hasPermission(device)) {
      throw PrinterException("Allow SysaLio to use the USB printer, then try again.")
    }
    val (iface, out) = endpoint(device)
      ?: throw PrinterException("This USB device is not a printer.")

    val connection = manager.openDevice(device)
      ?: throw PrinterException("The USB printer could not be opened.")
    try {
      // With force set to true, a kernel driver bound to the interface is detached first.
      if (!connection.claimInterface(iface, true)) {
        throw PrinterException("The USB printer is busy.")
      }
      var offset = 0
      while (offset < bytes.size) {
        val length = minOf(chunk, bytes.size - offset)
        val sent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          connection.bulkTransfer(out, bytes, offset, length, 5000)
        } else {
          // bulkTransfer with an offset only appeared in Android 9.
          val slice = bytes.copyOfRange(offset, offset + length)
          connection.bulkTransfer(out, slice, length, 5000)
        }
        // A result of zero or less, meaning an error or a transfer that timed out after 5 seconds,
        // stops the print instead of looping.
        if (sent <= 0) throw PrinterException("The USB printer stopped answering.")
        // The offset moves by the bytes actually accepted, so after a short transfer the rest goes
        // out in the next round. For 1000 bytes with chunk 512, the transfers are 512 and then
        // 488.
        offset += sent
        if (pauseMs > 0) Thread.sleep(pauseMs.toLong())
      }
      Thread.sleep(tailMs.toLong())
      // The interface is released only when every chunk was sent, while close in finally always
      // frees the connection.
      connection.releaseInterface(iface)
    } finally {
      connection.close()
    }
    return "usb"
  }
}
