/*
 * Holds values of type T keyed by IP prefix, with IPv4 and IPv6 entries in two separate tries.
 * Each call picks a trie by matching the prefix or address subtype, passing prefix bytes and
 * length for find, update and remove, and only raw address bytes for address lookups.
 */
package org.zalnonix.sbgp.rib

import java.net.Inet6Address
import java.net.Inet4Address
import java.net.InetAddress

class GenIPRIB[T]
{
	private val ipv4 = new Trie[T]()
	private val ipv6 = new Trie[T]()

	// counts
	def ipv4count = ipv4.size
	def ipv6count = ipv6.size
	def count = ipv4count + ipv6count

	// clear
	def clear() : Unit =
	{
		ipv4.clear()
		ipv6.clear()
	}

	// simple find by prefix
	def find( prefix : InetPrefix) : Option[T] =
		prefix match {
			case v4 : Inet4Prefix => ipv4( v4.bytes, v4.len )
			case v6 : Inet6Prefix => ipv6( v6.bytes, v6.len )
		}

	// longest match find for IPs
	def find( address : InetAddress ) : Option[T] =
		// Address lookup passes no length, so the trie gets only the full address bytes.
		address match {
			case v4 : Inet4Address => ipv4( v4.getAddress )
			case v6 : Inet6Address => ipv6( v6.getAddress )
		}

	// update data
	def update( prefix : InetPrefix, data : T) : Unit =
		prefix match {
			case v4 : Inet4Prefix => ipv4( v4.bytes, v4.len ) = data
			case v6 : Inet6Prefix => ipv6( v6.bytes, v6.len ) = data
		}

	// remove
	def remove( prefix : InetPrefix ) : Unit =
		prefix match {
			case v4 : Inet4Prefix => ipv4.remove( v4.bytes, v4.len )
			case v6 : Inet6Prefix => ipv6.remove( v6.bytes, v6.len )
		}
}
