/*
 * Builds UPDATE bodies with the TestPeer helpers and parses them through UpdateMsg.parseBuffer
 * with a connection that is never connected, checking origins, merged AS paths, optional
 * attributes, IPv4 prefixes and multiprotocol prefixes.
 */
package org.zalnonix.sbgp.bgp

import java.net.{Inet4Address, InetAddress, InetSocketAddress}
import org.jboss.netty.buffer.ChannelBuffers
import org.junit.Assert._
import org.junit.Test
import org.zalnonix.sbgp.TestPeer._
import org.zalnonix.sbgp.rib.BGPRoute.Origin

class UpdateMsgTest {
  @Test def parsesAttributes() {
    // As the session hands it in; no 4-byte AS session has been negotiated, so ASes take 2 bytes
    val conn = new BGPConnection(myASN = 65001, myRouterId = InetAddress.getByName("127.0.0.1").asInstanceOf[Inet4Address],
      peerASN = 65002, peerAddress = new InetSocketAddress(InetAddress.getLoopbackAddress, 179))
    def parse(attrs: Array[Byte], withdrawn: Array[Byte] = Array(), nlri: Array[Byte] = Array()) =
      UpdateMsg.parseBuffer(ChannelBuffers.wrappedBuffer(update(withdrawn, attrs, nlri)), conn)

    assertEquals(List(Origin.IGP, Origin.EGP, Origin.Incomplete), List(0, 1, 2).map(o => parse(attr(1, o)).pathInfo.get.origin))

    // AS_PATH 65002 23456 and AS4_PATH 4200000001 merge; AGGREGATOR 65002 from 10.0.0.1
    val v4 = parse(attr(1, 0) ++ attr(2, 2, 2, 0xfd, 0xea, 0x5b, 0xa0) ++ bytes(0xc0, 17, 6, 2, 1, 0xfa, 0x56, 0xea, 0x01) ++
      attr(3, 127, 0, 0, 2) ++ attr(4, 0, 0, 0, 50) ++ attr(5, 0, 0, 0, 100) ++
      attr(8, 0xfd, 0xea, 0, 100, 0xff, 0xff, 0xff, 0x01) ++ attr(7, 0xfd, 0xea, 10, 0, 0, 1),
      bytes(16, 10, 2, 24, 192, 168, 1), bytes(16, 10, 1))
    // In AS4_PATH, flags 0xc0 mark it optional transitive and 0xfa56ea01 is 4200000001, which
    // takes the place of 23456; the communities 0xfdea:100 and 0xffffff01 print as 65002:100 and
    // NO_EXPORT.
    assertEquals("PathInfo(IGP nh4=/127.0.0.2 med=50 localpref=100 aggregator=65002@10.0.0.1 aspath=(65002 4200000001) " +
      "communities=(65002:100 NO_EXPORT))", v4.pathInfo.get.toString)
    assertEquals(List("10.2.0.0/16", "192.168.1.0/24"), v4.withdrawn.map(_.toString))
    assertEquals(List("10.1.0.0/16"), v4.announced.map(_.toString))

    // MP_REACH_NLRI 2001:db8::/32 via 2001:db8::1, MP_UNREACH_NLRI 2001:db8:1::/48
    val v6 = parse(attr(1, 0) ++ attr(14, 0, 2, 1, 16, 0x20, 1, 0xd, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 32, 0x20, 1, 0xd, 0xb8) ++
      attr(15, 0, 2, 1, 48, 0x20, 1, 0xd, 0xb8, 0, 1))
    // MP_REACH_NLRI carries AFI 2, SAFI 1, a 16-byte next hop, a reserved byte, then NLRI 32 bits
    // long; prefixes print every group of the address.
    assertEquals(Some(InetAddress.getByName("2001:db8::1")), v6.pathInfo.get.nexthop6)
    assertEquals(List("2001:db8:0:0:0:0:0:0/32"), v6.announced.map(_.toString))
    assertEquals(List("2001:db8:1:0:0:0:0:0/48"), v6.withdrawn.map(_.toString))
    conn.destroy()
  }
}
