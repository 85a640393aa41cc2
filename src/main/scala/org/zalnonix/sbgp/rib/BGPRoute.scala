package org.zalnonix.sbgp.rib

import java.net.Inet6Address
import java.net.Inet4Address
import java.net.InetAddress
import org.zalnonix.sbgp.bgp.BGPConnection

/**
 * BGPRoute
 *
 * Provides the standard interface into a BGP-learned route
 * Route classes should always be immutible
 */

// abstract base
abstract class BGPRoute( val peer : Option[BGPConnection], val pathInfo : Option[PathInfo] ) {
	// implement a type based on InetAddress
	type IP <: InetPrefix
	type IA <: InetAddress
	// implement prefix
	val prefix : IP

	// subclasses can provide global nexthop
	def nexthop : Option[IA]
	// and/or link-local nexthop
	def nexthopLinkLocal : Option[IA] = None

	/**
	 * A route with no nexthop or no peer prints just its prefix, because each missing part adds an
	 * empty string.
	 */
	override def toString =
	{
		val nh = nexthop match {
			case None => ""
			case Some(a) => " via " + a.getHostAddress
		}
		val pr = peer match {
			case None => ""
			case Some(p) => "@" + p.name
		}
		prefix.toString + nh + pr
	}

}

object BGPRoute
{
	// not clear where this should be stored... maybe in the PathInfo
	object Origin extends Enumeration {
		val IGP, EGP, Incomplete = Value
	}
	/**
	 * This alias lets callers write BGPRoute.Origin as the type of the enumeration's values.
	 */
	type Origin = Origin.Value
}

// IPv4
case class BGPRoute4(prefix: Inet4Prefix,
	override val peer: Option[BGPConnection] = None,
	override val pathInfo: Option[PathInfo] = None)

	extends BGPRoute(peer, pathInfo)
{
	/**
	 * Binding IP and IA ties the prefix and nexthop to IPv4, so nexthop yields an
	 * Option[Inet4Address].
	 */
	type IP = Inet4Prefix
	type IA = Inet4Address

	// standard nexthop
	override def nexthop =
		pathInfo match {
			case None => None
			case Some(p) => p.nexthop4
		}
}

// IPv6
case class BGPRoute6(prefix: Inet6Prefix,
	override val peer: Option[BGPConnection] = None,
	override val pathInfo: Option[PathInfo] = None)

	extends BGPRoute(peer, pathInfo)
{
	type IP = Inet6Prefix
	type IA = Inet6Address

	// standard nexthop
	override def nexthop =
		pathInfo match {
			case None => None
			case Some(p) => p.nexthop6
		}
		
	// separate link-local nexthop
	override def nexthopLinkLocal =
		pathInfo match {
			case None => None
			case Some(p) => p.nexthop6LinkLocal
		}

}
