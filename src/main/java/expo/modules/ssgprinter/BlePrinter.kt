/*
 * Finds BLE devices and sends raw print bytes to one over GATT. print connects (retrying through a
 * name scan if needed) and picks a write characteristic with channel. It then streams the bytes in
 * MTU-sized chunks through Link.write and always disconnects at the end. Cb carries latches that
 * connect and Link.write block on, so every public call blocks its calling thread for seconds.
 */
package expo.modules.ssgprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Connect to a BLE printer and write the print bytes.
 *
 * The print channel is taken from known vendor service/characteristic pairs
 * first; otherwise from the first writable characteristic of a service that
 * is not a standard system UUID (1800/1801/180a/180f).
 */
internal object BlePrinter {

  // known vendor pairs, tried first
  private val KNOWN = listOf(
    u("18f0") to u("2af1"),
    u("ffe0") to u("ffe1"),
    u("ff00") to u("ff02"),
    u("49535343-fe7d-4ae5-8fa9-9fafd205e455") to u("49535343-8841-43f4-a8d4-ecbe34729bb3"),
    u("e7810a71-73ae-499d-8c15-faa9aef0c3f2") to u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"),
    u("ae30") to u("ae01"),
  )
  private val STANDARD = setOf(u("1800"), u("1801"), u("180a"), u("180f"))

  /**
   * Four-character IDs expand into the Bluetooth base UUID, e.g. "ffe1" becomes
   * 0000ffe1-0000-1000-8000-00805f9b34fb; longer strings are parsed unchanged.
   */
  private fun u(s: String): UUID =
    UUID.fromString(if (s.length == 4) "0000$s-0000-1000-8000-00805f9b34fb" else s)

  /** List named BLE devices heard nearby, likely printers first. */
  fun scan(adapter: BluetoothAdapter, seconds: Int): List<Map<String, Any?>> {
    // The LE scanner is null while the adapter is off.
    val scanner = adapter.bluetoothLeScanner
      ?: throw PrinterException("Bluetooth is off.")
    // Keyed by address, so repeated advertisements from one device overwrite a single entry while
    // first-seen order is kept. Results arrive on another thread, so the map is used under its lock.
    val found = LinkedHashMap<String, Map<String, Any?>>()
    val cb = object : ScanCallback() {
      override fun onScanResult(type: Int, r: ScanResult) {
        // Uses the advertised name, else the device name; a SecurityException counts as no name,
        // and nameless devices are skipped.
        val name = r.scanRecord?.deviceName ?: try { r.device.name } catch (e: SecurityException) { null } ?: return
        // Case-insensitive substring match, so any name containing e.g. "58" or "80" is flagged as
        // a printer.
        val looksPrinter = Regex("print|pos|bx58|58|80|xp-|mtp|pt-?2|thermal|receipt|phomemo|^m\\d{2,3}|^d\\d{2}|^q\\d{2}|niimbot|label", RegexOption.IGNORE_CASE).containsMatchIn(name)
        synchronized(found) {
          found[r.device.address] = mapOf(
            "name" to name, "address" to r.device.address, "printer" to looksPrinter,
            "paired" to true, "ble" to true)
        }
      }
    }
    scanner.startScan(cb)
    // Duration is clamped to 3–15 s (20 becomes 15). The finally block stops the scan even if the
    // sleep is interrupted.
    try { Thread.sleep(seconds.coerceIn(3, 15) * 1000L) } finally {
      try { scanner.stopScan(cb) } catch (_: Exception) {}
    }
    // The sort is stable, so flagged printers come first and discovery order holds within each
    // group.
    return synchronized(found) { found.values.sortedByDescending { it["printer"] as Boolean } }
  }

  fun print(context: Context, adapter: BluetoothAdapter, address: String, name: String,
            bytes: ByteArray, chunk: Int, pauseMs: Int, tailMs: Int): String {
    var link = connect(context, adapter.getRemoteDevice(address))
    // If the direct connect fails, find the printer by name in a short scan
    // and connect to the address found there.
    if (link == null && name.isNotBlank()) {
      // Only an exact match on the advertised name is used; the address found may differ from the
      // one passed in.
      val live = scan(adapter, 6).firstOrNull { it["name"] == name }
      if (live != null) {
        val fresh = live["address"] as String
        link = connect(context, adapter.getRemoteDevice(fresh))
      }
    }
    val conn = link ?: throw PrinterException("The printer did not answer in Bluetooth LE.")
    return try {
      val (ch, svcShort) = channel(conn.gatt)
        ?: throw PrinterException("No print channel found on this printer.")
      // Uses write-without-response when the characteristic allows it; otherwise Link.write waits
      // for each acknowledgement.
      val writeType = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      // The chunk is capped at MTU minus the 3-byte ATT header, then floored at 20. E.g. chunk 512
      // with MTU 247 gives 244, and chunk 10 gives 20.
      val payload = chunk.coerceAtMost(conn.mtu - 3).coerceAtLeast(20)
      var off = 0
      while (off < bytes.size) {
        // The last slice may be shorter. off can pass bytes.size, which ends the loop.
        val part = bytes.copyOfRange(off, (off + payload).coerceAtMost(bytes.size))
        var tries = 0
        // A write that fails to start is retried every 20 ms; the 51st failure, after about 1 s,
        // throws.
        while (!conn.write(ch, part, writeType)) {
          if (++tries > 50) throw PrinterException("The printer stopped taking data.")
          Thread.sleep(20)
        }
        if (pauseMs > 0) Thread.sleep(pauseMs.toLong())
        off += payload
      }
      // Waits tailMs after the last chunk, before the finally block drops the link.
      Thread.sleep(tailMs.toLong())
      "ble:$svcShort"
    } finally {
      try { conn.gatt.disconnect() } catch (_: Exception) {}
      try { conn.gatt.close() } catch (_: Exception) {}
    }
  }

  // ─── connection ────────────────────────────────────────────────────────
  private class Cb : BluetoothGattCallback() {
    /**
     * Each latch is released once by its callback. connected opens on both success and disconnect,
     * and up tells which one happened.
     */
    val connected = CountDownLatch(1)
    val services = CountDownLatch(1)
    val mtuSet = CountDownLatch(1)
    /**
     * Replaced for every write. Volatile because GATT callbacks arrive on another thread.
     */
    @Volatile var written = CountDownLatch(1)
    @Volatile var up = false
    /**
     * 23 is the default ATT MTU and is kept if the MTU request fails.
     */
    @Volatile var mtu = 23
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
      if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        up = true; connected.countDown()
      } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
        up = false; connected.countDown()
      }
    }
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { services.countDown() }
    override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) {
      // Released even on failure, so connect does not sit out the full timeout.
      if (status == BluetoothGatt.GATT_SUCCESS) mtu = m
      mtuSet.countDown()
    }
    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
      written.countDown()
    }
  }

  private class Link(val gatt: BluetoothGatt, val cb: Cb) {
    val mtu get() = cb.mtu
    fun write(ch: BluetoothGattCharacteristic, data: ByteArray, type: Int): Boolean {
      // A fresh latch per write keeps a late callback from an earlier write from releasing this
      // one.
      cb.written = CountDownLatch(1)
      // API 33+ returns a status code; older versions return a boolean through the deprecated
      // value-setting call.
      val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeCharacteristic(ch, data, type) == BluetoothGatt.GATT_SUCCESS
      } else {
        @Suppress("DEPRECATION") run {
          ch.writeType = type; ch.value = data; gatt.writeCharacteristic(ch)
        }
      }
      // Only acknowledged writes wait, up to 3 s. The return value says the write started, not
      // that it completed.
      if (started && type == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
        cb.written.await(3, TimeUnit.SECONDS)
      }
      return started
    }
  }

  private fun connect(context: Context, d: BluetoothDevice): Link? {
    val cb = Cb()
    val gatt = d.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE) ?: return null
    // Gives up, and closes the GATT, after 10 s without a callback or when the callback reported a
    // disconnect.
    if (!cb.connected.await(10, TimeUnit.SECONDS) || !cb.up) {
      try { gatt.close() } catch (_: Exception) {}
      return null
    }
    gatt.discoverServices()
    cb.services.await(8, TimeUnit.SECONDS)
    // Asks for 247; the wait happens only if the request was accepted, otherwise mtu stays 23.
    if (gatt.requestMtu(247)) cb.mtuSet.await(3, TimeUnit.SECONDS)
    return Link(gatt, cb)
  }

  /** Known vendor pairs first; otherwise the first writable characteristic
   *  of the first non-system service that has one. */
  private fun channel(g: BluetoothGatt): Pair<BluetoothGattCharacteristic, String>? {
    fun writable(c: BluetoothGattCharacteristic) =
      (c.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
    // The first listed pair that exists and is writable wins.
    for ((svc, chr) in KNOWN) {
      g.getService(svc)?.getCharacteristic(chr)?.takeIf(::writable)?.let {
        // For an expanded 16-bit ID this yields its four hex digits, e.g. "2af1". The returned ID
        // is the characteristic's, not the service's.
        return it to chr.toString().substring(4, 8)
      }
    }
    for (svc in g.services) {
      if (svc.uuid in STANDARD) continue
      svc.characteristics.firstOrNull(::writable)?.let {
        // Yields the first 8 characters of the characteristic UUID, e.g. "0000ffe1".
        return it to it.uuid.toString().substring(0, 8)
      }
    }
    return null
  }
}
