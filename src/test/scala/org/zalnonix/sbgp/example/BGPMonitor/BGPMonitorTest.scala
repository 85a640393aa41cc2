/*
 * Runs BGPMonitor against a TestPeer inside Console.withOut, sends one UPDATE and then a Cease
 * NOTIFICATION, and checks the lines the monitor prints, in order.
 */
package org.zalnonix.sbgp.example.BGPMonitor

import java.io.ByteArrayOutputStream
import java.net.{Inet4Address, InetAddress}
import org.junit.Assert._
import org.junit.Test
import org.zalnonix.sbgp.TestPeer
import org.zalnonix.sbgp.TestPeer._

class BGPMonitorTest {
  @Test def printsTheSession() {
    val peer = new TestPeer()
    val out = new ByteArrayOutputStream()
    // The channel threads start with the monitor and print to the stream set here
    Console.withOut(out) {
      val monitor = new BGPMonitor(65001, InetAddress.getByName("127.0.0.1").asInstanceOf[Inet4Address], 65002, peer.address)
      monitor.connect()
      val open = peer.accept()
      assertEquals((65001L, 180), (open.asNum, open.holdTime))
      val caps = open.capabilities.get
      assertTrue(caps.ipv4 && caps.ipv6 && caps.asn4)

      peer.send(2, update(bytes(16, 10, 2), path, bytes(16, 10, 1)))
      // Code 6 with subcode 0 is a Cease; the test waits for the disconnect line before destroying
      // the monitor.
      peer.send(3, bytes(6, 0))
      assertTrue(eventually(out.toString.contains("Channel disconnect")))
      monitor.destroy()
    }
    // Empty lines are dropped; the PathInfo line shows only the attributes the peer sent.
    assertEquals(List("Session established",
      "WITHDRAW: 10.2.0.0/16",
      "UPDATE: 10.1.0.0/16 PathInfo(IGP nh4=/127.0.0.2 aspath=(65002))",
      "Session ceased",
      "Channel disconnect"), out.toString.split("\n").toList.filter(_.nonEmpty))
  }
}
