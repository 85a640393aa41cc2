/*
 * Tests run a BGPConnection against a TestPeer on the loopback. The peer accepts the connection
 * and answers its OPEN, then reads what the connection writes while the test checks state,
 * negotiated values and notifications. The onError override feeds errors, so a notification can be
 * polled after the wire exchange. notificationCodec needs no socket.
 */
package org.zalnonix.sbgp.bgp

import java.net.{Inet4Address, InetAddress, SocketTimeoutException}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import org.jboss.netty.buffer.ChannelBuffers
import org.junit.Assert._
import org.junit.Test
import org.zalnonix.sbgp.TestPeer
import org.zalnonix.sbgp.TestPeer._

class SessionTest {
  val errors = new LinkedBlockingQueue[NotificationMsg]()

  /**
   * Peer AS 65002 matches the TestPeer OPEN, and all three capabilities are offered, so IPv4, IPv6
   * and 4-byte ASes are negotiated.
   */
  def connect(peer: TestPeer, myASN: Long = 65001, reconnectTimeout: Int = 0) = {
    val conn = new BGPConnection("test", myASN, InetAddress.getByName("127.0.0.1").asInstanceOf[Inet4Address], 65002, peer.address,
        reconnectTimeout = reconnectTimeout, capabilities = Some(new Capabilities(true, true, true))) {
      override def onError(msg: NotificationMsg) { errors.add(msg) }
    }
    conn.connect()
    conn
  }

  @Test def sendsOpen() {
    val peer = new TestPeer()
    // 4200000001 does not fit 16 bits, so the OPEN must carry 23456 (0x5ba0) in its 2-byte AS
    // field, checked on body bytes 1 and 2 after the version byte, while asNum must report the
    // full value.
    val conn = connect(peer, myASN = 4200000001L)
    val open = peer.accept()
    assertEquals((4, 180, List(127, 0, 0, 1)), (open.version, open.holdTime, open.bgpIdentifier.toList))
    assertEquals(List(0x5b, 0xa0), peer.openBody.slice(1, 3).map(_ & 0xff).toList) // 23456
    assertEquals(4200000001L, open.asNum)
    val caps = open.capabilities.get
    assertTrue(caps.ipv4 && caps.ipv6 && caps.asn4)
    assertTrue(eventually(conn.state == FSMState.Established))
    assertTrue(conn.asn4)
    conn.destroy()
  }

  @Test def holdTimerExpires() {
    val peer = new TestPeer(holdTime = 3)
    val conn = connect(peer)
    peer.accept()
    // The peer proposed 3 seconds and never sends another KEEPALIVE, so keepalives from the
    // connection are counted until the first other frame, which must be a NOTIFICATION whose first
    // body byte is the hold-timer code.
    var keepalives = 0
    var msg = peer.read()
    while (msg._1 == 4) { keepalives += 1; msg = peer.read() }
    assertTrue(keepalives >= 2)
    assertEquals((3, NotificationMsg.holdTimerExpired), (msg._1, msg._2(0).toInt))
    assertTrue(peer.closedByConnection)
    assertEquals(NotificationMsg.holdTimerExpired, errors.poll(1, TimeUnit.SECONDS).code)
    assertEquals(3, conn.negotiatedHoldTime)
    conn.destroy()
  }

  @Test def holdTimeZeroKeepsTheSession() {
    val peer = new TestPeer(holdTime = 0)
    val conn = connect(peer, reconnectTimeout = 1)
    peer.accept()
    assertEquals(4, peer.read()._1) // the KEEPALIVE that confirms the OPEN
    Thread.sleep(500)
    assertEquals((FSMState.Established, 0, null), (conn.state, conn.negotiatedHoldTime, errors.poll()))
    conn.destroy()
  }

  @Test def secondOpenIsABadMessageType() {
    val peer = new TestPeer()
    val conn = connect(peer)
    peer.accept()
    peer.send(1, peer.open)
    val (msgType, body) = peer.readSkippingKeepalives()
    assertEquals((3, List(NotificationMsg.headerError, NotificationMsg.badMessageType, 1)), (msgType, body.toList.map(_.toInt)))
    assertTrue(peer.closedByConnection)
    conn.destroy()
  }

  @Test def reconnectsUntilClosed() {
    val peer = new TestPeer()
    val conn = connect(peer, reconnectTimeout = 1)
    peer.accept()
    // Closing the accepted socket makes the connection dial again after its 1-second
    // reconnectTimeout, so the second accept comes at least 900 ms after the close.
    peer.close()
    val start = System.currentTimeMillis
    peer.accept()
    assertTrue(System.currentTimeMillis - start >= 900)
    assertTrue(eventually(conn.state == FSMState.Established)) // not closing while the peer's OPEN is handled

    conn.close()
    val (msgType, body) = peer.readSkippingKeepalives()
    assertEquals((3, NotificationMsg.cease), (msgType, body(0).toInt))
    // After close() no new connection may come; the shorter accept timeout ends the wait with a
    // SocketTimeoutException.
    peer.server.setSoTimeout(2500)
    try { peer.accept(); fail("connected again after close()") } catch { case _: SocketTimeoutException => }
    conn.destroy()
  }

  @Test def retriesAfterARefusedReconnect() {
    val peer = new TestPeer()
    val conn = connect(peer, reconnectTimeout = 1)
    peer.accept()
    // With the listener gone the reconnect after one second is refused; a new peer on the same
    // port only gets a connection if the connection tries again.
    peer.server.close()
    peer.close()
    Thread.sleep(1500) // the first reconnect is refused
    new TestPeer(port = peer.address.getPort).accept()
    conn.destroy()
  }

  @Test def notificationCodec() {
    val n = NotificationMsg.parseBuffer(ChannelBuffers.wrappedBuffer(bytes(6, 2, 9, 8)))
    assertEquals((6, 2, List(9, 8)), (n.code, n.subCode, n.data.toList))
    assertEquals("Notification(Cease: Administrative Shutdown)", n.toString)
    assertEquals("Notification(OPEN Message Error: Bad Peer AS)", NotificationMsg(2, 2, Array()).toString)
    assertEquals("Notification(Unknown code=9 subCode=1)", NotificationMsg(9, 1, Array()).toString)
  }
}
