/*
 * Models the path attributes of a BGP route as immutable values: PathInfo bundles origin, next
 * hops, metrics, AS path segments, communities and aggregator, each empty or None by default. The
 * segment, community and aggregator types render themselves as compact text, which PathInfo's
 * toString joins into one line.
 */
package org.zalnonix.sbgp.rib

import java.net.InetAddress
import java.net.Inet4Address
import java.net.Inet6Address

case class PathInfo(
  origin: BGPRoute.Origin = BGPRoute.Origin.Incomplete,
  nexthop4: Option[Inet4Address] = None,
  nexthop6: Option[Inet6Address] = None,
  nexthop6LinkLocal: Option[Inet6Address] = None,
  med: Option[Long] = None,
  localPref: Option[Long] = None,
  asPath: List[AsPathSegment] = Nil,
  communities: List[BGPCommunity] = Nil,
  atomicAggregate: Boolean = false,
  aggregator: Option[Aggregator] = None
) {
  /**
   * Appends only attributes that are set, so a default PathInfo prints just its origin; AS path
   * and communities come last, each wrapped in parentheses.
   */
  override def toString = {
    var str = "PathInfo(" + origin
    nexthop4.foreach(nexthop4 => str += " nh4=" + nexthop4)
    nexthop6.foreach(nexthop6 => str += " nh6=" + nexthop6)
    nexthop6LinkLocal.foreach(nexthop6LinkLocal => str += " nh6ll=" + nexthop6LinkLocal)
    med.foreach(med => str += " med=" + med)
    localPref.foreach(localPref => str += " localpref=" + localPref)
    if (atomicAggregate)
      str += " ATOMIC_AGGREGATE"
    aggregator.foreach(aggregator => str += " aggregator=" + aggregator)
    if (asPath != Nil)
      str += " aspath=(" + asPath.mkString(" ") + ")"
    if (communities != Nil)
      str += " communities=(" + communities.mkString(" ") + ")"
    str + ")"
  }
}

abstract class AsPathSegment(val ases: List[Long]) {
  /**
   * Counts the ASes in this one segment, not segments: AsSequence(List(1, 2, 3)) has length 3.
   */
  val length = ases.length
  override def toString = ases.mkString(" ")
}
case class AsSequence(override val ases: List[Long]) extends AsPathSegment(ases)
case class AsSet(override val ases: List[Long]) extends AsPathSegment(ases) {
  override def toString = "[" + ases.mkString(" ") + "]"
}
case class AsConfedSequence(override val ases: List[Long]) extends AsPathSegment(ases) {
  /**
   * Wraps each AS in parentheses, so List(1, 2) prints as (1) (2), and as [(1) (2)] in an
   * AsConfedSet.
   */
  override def toString = ases.mkString("(", ") (", ")")
}
case class AsConfedSet(override val ases: List[Long]) extends AsPathSegment(ases) {
  override def toString = "[" + ases.mkString("(", ") (", ")") + "]"
}

abstract class BGPCommunity(val value: Long)
object BGPCommunity {
  case class Reserved(override val value: Long) extends BGPCommunity(value)
  case class Community(override val value: Long) extends BGPCommunity(value) {
    /**
     * Splits the value into its high and low 16 bits: 65546 gives as 1 and community 10, printed
     * as 1:10.
     */
    def as = (value >> 16).intValue & 0xffff
    def community = (value & 0xffff).intValue
    override def toString = as + ":" + community
  }
  // Well-known communities
  case object `NO_EXPORT` extends BGPCommunity(0xFFFFFF01)
  case object `NO_ADVERTISE` extends BGPCommunity(0xFFFFFF02)
  case object `NO_EXPORT_SUBCONFED` extends BGPCommunity(0xFFFFFF03)
}

case class Aggregator(as: Long, ip: InetAddress) {
  override def toString = as + "@" + ip.getHostAddress
}
