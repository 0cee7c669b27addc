/*
 * Releases a latch once a bond-state broadcast reports a final state, so a caller can block until
 * pairing settles either way.
 */
package expo.modules.ssgprinter

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch

/** Bond-state badlav sunta hai; bonded ya none hone par latch chhodta hai. */
class BondStateReceiver(private val done: CountDownLatch) : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // A null intent returns early, and a missing extra gives -1, which matches no branch.
    val state = intent?.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) ?: return
    when (state) {
      BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE -> done.countDown()
    }
  }
}
