/*
 * Fills a BGPRouteRIB with nested IPv4 and IPv6 prefixes and checks counts, longest-match lookup
 * by address, exact lookup by prefix, replacement, removal and clear.
 */
package org.zalnonix.sbgp.rib

import java.net.InetAddress
import org.junit.Assert._
import org.junit.Test

class BGPRouteRIBTest {
  @Test def findsUpdatesAndRemoves() {
    val rib = new BGPRouteRIB
    // InetPrefix parses either family, and the match picks the route class of that family.
    def route(p: String) = InetPrefix(p) match {
      case p4: Inet4Prefix => BGPRoute4(p4)
      case p6: Inet6Prefix => BGPRoute6(p6)
    }
    def lookup(a: String) = rib.find(InetAddress.getByName(a)).map(_.prefix.toString)
    List("10.0.0.0/8", "10.64.0.0/10", "10.1.0.0/16", "2001:db8::/32", "2001:db8:1::/48").foreach(p => rib.update(route(p)))
    assertEquals((3, 2), (rib.ipv4count, rib.ipv6count))

    // longest match
    assertEquals(List(Some("10.1.0.0/16"), Some("10.64.0.0/10"), Some("10.0.0.0/8"), None),
      List("10.1.2.3", "10.127.255.255", "10.128.0.1", "11.0.0.1").map(lookup))
    // 2001:db8:2::5 lies outside the /48, so it matches the /32.
    assertEquals(List(Some("2001:db8:1:0:0:0:0:0/48"), Some("2001:db8:0:0:0:0:0:0/32")),
      List("2001:db8:1::5", "2001:db8:2::5").map(lookup))

    // exact prefix
    assertEquals(Some("10.64.0.0/10"), rib.find(InetPrefix("10.64.0.0/10")).map(_.prefix.toString))
    // The /11 is covered by the stored /10 but is not stored itself, so exact lookup finds
    // nothing.
    assertEquals(None, rib.find(InetPrefix("10.64.0.0/11")))

    // a second update of a prefix replaces its route
    val again = BGPRoute4(Inet4Prefix("10.1.0.0/16"), pathInfo = Some(PathInfo(med = Some(5))))
    rib.update(again)
    assertEquals(3, rib.ipv4count)
    assertSame(again, rib.find(again).get)

    // removing an absent prefix leaves the others
    rib.remove(route("10.0.0.0/16"))
    assertEquals(3, rib.ipv4count)
    assertEquals(Some("10.1.0.0/16"), lookup("10.1.2.3"))

    rib.remove(route("10.64.0.0/10"))
    assertEquals(2, rib.ipv4count)
    assertEquals(Some("10.0.0.0/8"), lookup("10.64.0.1"))

    rib.clear()
    assertEquals(0, rib.count)
    assertEquals(None, lookup("10.1.2.3"))
  }
}
