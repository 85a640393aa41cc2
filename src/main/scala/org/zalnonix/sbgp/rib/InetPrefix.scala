/*
 * Stores a network prefix as raw address bytes and a length, converting to and from
 * "address/length" text; parsing picks the IPv4 or IPv6 subclass from the runtime type of the
 * parsed InetAddress.
 */
package org.zalnonix.sbgp.rib

import java.net._

abstract class InetPrefix {
  type IA <: InetAddress
  val bytes : Array[Byte]
  val len : Short
  def asInetAddress() : IA = InetAddress.getByAddress(bytes).asInstanceOf[IA]
  override def toString() : String = asInetAddress.getHostAddress + "/" + len
}

case class Inet4Prefix(bytes : Array[Byte], len : Short) extends InetPrefix {
  type IA = Inet4Address
}

case class Inet6Prefix(bytes : Array[Byte], len : Short) extends InetPrefix {
  type IA = Inet6Address
}

object InetPrefix {
  // Parses "address/length" into an IPv4 or IPv6 prefix
  def apply(in : String) : InetPrefix = in.split('/') match {
    // Input without exactly one slash throws a MatchError, and a non-numeric length throws
    // NumberFormatException.
    case Array(addr, len) => InetAddress.getByName(addr) match {
      case i4 : Inet4Address => Inet4Prefix(i4.getAddress, len.toShort)
      case i6 : Inet6Address => Inet6Prefix(i6.getAddress, len.toShort)
    }
  }
}

object Inet4Prefix {
  /**
   * An IPv6 string here fails the cast with ClassCastException.
   */
  def apply(in : String) : Inet4Prefix = InetPrefix(in).asInstanceOf[Inet4Prefix]
}

object Inet6Prefix {
  def apply(in : String) : Inet6Prefix = InetPrefix(in).asInstanceOf[Inet6Prefix]
}
