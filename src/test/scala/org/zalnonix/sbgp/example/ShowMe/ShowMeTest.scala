/*
 * Connects the ShowMe client to a TestPeer, announces one IPv4 and one IPv6 route, and checks that
 * the counters reach 1 and fall back to 0 once the peer closes, together with the log lines.
 */
package org.zalnonix.sbgp.example.ShowMe

import java.net.{Inet4Address, InetAddress}
import org.junit.Assert._
import org.junit.Test
import org.zalnonix.sbgp.TestPeer
import org.zalnonix.sbgp.TestPeer._

class ShowMeTest {
  @Test def countsRoutesOfTheSession() {
    val peer = new TestPeer()
    ShowMe.client = new SClient(65001, InetAddress.getByName("127.0.0.1").asInstanceOf[Inet4Address], 65002, peer.address)
    ShowMe.client.connect()
    assertTrue(peer.accept().capabilities.exists(_.ipv6))

    // 10.1.0.0/16, and 2001:db8::/32 via ::1 in MP_REACH_NLRI
    peer.send(2, update(Array(), path ++ attr(14, 0, 2, 1, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 32, 0x20, 1, 0xd, 0xb8),
      bytes(16, 10, 1)))
    // The counters change on other threads, so each check polls through eventually.
    assertTrue(eventually(ShowMe.ipv4cnt.text == "1" && ShowMe.ipv6cnt.text == "1"))
    assertTrue(eventually(ShowMe.logWin.text.contains("Connection established")))

    peer.close()
    assertTrue(eventually(ShowMe.ipv4cnt.text == "0" && ShowMe.ipv6cnt.text == "0"))
    assertTrue(eventually(ShowMe.logWin.text.contains("Connection broken")))
    ShowMe.client.destroy()
  }
}
