/*
 * Checks SsgPrinter's Wi-Fi side with real sockets: finding the phone's IPv4 address, finding
 * printers that listen on port 9100, and sending bytes to a host and port. joinNetwork gives the
 * shadow active network a link address. The printers are local ServerSockets, and each is closed
 * by use when its test ends.
 */
package expo.modules.ssgprinter

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * The test JVM runs in a network namespace of its own (src/test/netns/bin/java), where lo holds
 * 192.0.2.1/24 (the phone) and 192.0.2.9/24 (the printer). No test reaches any other network.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
  private val activity = startApp()

  /**
   * Sets the address on the link properties of the active network, which is where the app looks
   * for the phone's address.
   */
  private fun joinNetwork(address: String) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(address)) })
  }

  @Test
  fun localIpIsThePhonesIpv4Address() {
    // Before any address is set, the answer is an empty string rather than an error.
    assertEquals("", activity.call("localIp"))
    joinNetwork("192.0.2.1/24")
    assertEquals("192.0.2.1", activity.call("localIp"))
  }

  @Test
  fun networkPrintersFindsTheHostThatListensOnPort9100() {
    assertFails("The phone is not on a Wi-Fi network.") { activity.call("networkPrinters", 150).answer() }
    ServerSocket().use { printer ->
      // Binding fails outside the namespace, before any scan starts.
      printer.bind(InetSocketAddress("192.0.2.9", 9100))
      joinNetwork("192.0.2.1/24")
      val list = activity.call("networkPrinters", 150).answer()
      assertEquals(listOf(mapOf("name" to "Network printer 192.0.2.9", "address" to "192.0.2.9:9100",
        "printer" to true, "paired" to true)), list)
    }
  }

  @Test
  fun printNetworkSendsTheBytesToHostAndPort() {
    val data = "Table 4\n".repeat(10).toByteArray()
    // The server listens on an ephemeral loopback port with a backlog of 1. The app's connection
    // waits in the backlog until accept.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
      val address = "127.0.0.1:${printer.localPort}"
      val answer = activity.call("printNetwork", address, Base64.encodeToString(data, Base64.DEFAULT), 16, 0, 0)
      assertEquals(mapOf("bytes" to data.size, "via" to "network", "chunk" to 16, "name" to address), answer.answer())
      // The server accepts only after the answer, and readBytes reads until the app closes its
      // side. This checks that the whole payload arrived in order.
      assertArrayEquals(data, printer.accept().use { it.getInputStream().readBytes() })
    }
    // Opens a port and closes it again, giving a port that has no listener, so the connection is
    // refused.
    val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    assertFails("The network printer 127.0.0.1 did not answer. Check that it is on and on the same Wi-Fi as the phone.") {
      activity.call("printNetwork", "127.0.0.1:$closedPort", "QQ==", 16, 0, 0).answer()
    }
  }
}
