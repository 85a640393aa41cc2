/*
 * Decodes the body of a BGP UPDATE message from a Netty ChannelBuffer into an UpdateMsg of
 * withdrawn prefixes, announced prefixes and optional path attributes. parseBuffer cuts the
 * withdrawn-routes and attribute sections into sub-buffers by their length fields, and treats the
 * bytes left after them as announced IPv4 prefixes. parseAttribs fills per-attribute local
 * variables. It also appends multiprotocol IPv4 and IPv6 prefixes straight into the two
 * ListBuffers that parseBuffer owns. On sessions with 2-byte AS numbers, an AS4_PATH is merged
 * into the AS_PATH by mergeAs2And4Paths.
 */
package org.zalnonix.sbgp.bgp

import scala.collection.mutable.ListBuffer
import java.net.{Inet6Address, Inet4Address, InetAddress}
import org.jboss.netty.buffer.ChannelBuffers._
import org.jboss.netty.buffer.ChannelBuffer
import org.zalnonix.sbgp.rib._

/**
 * pathInfo is None when no attribute set hasPathInfo; withdrawn and announced can mix Inet4Prefix
 * and Inet6Prefix values.
 */
case class UpdateMsg(pathInfo: Option[PathInfo] = None,
 withdrawn: List[InetPrefix] = Nil,
 announced: List[InetPrefix] = Nil) extends BGPMsg {
  val msgType = 2.toByte
  def getBody() = dynamicBuffer(BIG_ENDIAN, 10)
  
}

object UpdateMsg {

  /**
   * Expects the reader index at the withdrawn-length field. conn.asn4 decides whether AS numbers
   * are 2 or 4 bytes wide.
   */
  def parseBuffer(cb : ChannelBuffer, conn : BGPConnection) : UpdateMsg = {
    val wdr = new ListBuffer[InetPrefix]()
    val ann = new ListBuffer[InetPrefix]()
    val wlen = cb.readUnsignedShort
    // readBytes(wlen) returns a separate buffer and advances cb, so the prefix loop stops at the
    // section end instead of running into the attributes.
    parseInet4Prefixes(cb.readBytes(wlen), wdr)
    val plen = cb.readUnsignedShort
    // Attributes are parsed before the trailing NLRI, so MP_REACH prefixes land in ann ahead of
    // the plain IPv4 ones read next.
    val pi = parseAttribs(cb.readBytes(plen), conn.asn4, wdr, ann)
    parseInet4Prefixes(cb, ann)
    UpdateMsg(
      withdrawn = wdr.toList,
      announced = ann.toList,
      pathInfo = pi
    )
  }

  /**
   * Consumes every remaining byte of cb, so callers must pass a buffer bounded to the prefix
   * section.
   */
  private def parseInet4Prefixes(cb : ChannelBuffer, prefs : ListBuffer[InetPrefix]) {
    while (cb.readable) {
      val pl = cb.readUnsignedByte
      readPrefixBytes(cb, pl, 4) foreach { pref =>
        prefs.append(Inet4Prefix(pref, pl))
      }
    }
  }

  /**
   * Reads only ceil(pl/8) bytes into a zeroed array of full address size. For example, pl=20 with
   * size 4 reads 3 bytes and leaves the last one zero. A length too large for the family, such as
   * 33 for IPv4, skips 5 bytes and yields None, so that prefix is dropped.
   */
  private def readPrefixBytes(cb : ChannelBuffer, pl : Int, size : Int) : Option[Array[Byte]] = {
    val bl = math.ceil(pl / 8.0).toInt
    if (pl > size * 8) {
      cb.skipBytes(bl)
      None
    } else {
      val na = new Array[Byte](size)
      cb.readBytes(na, 0, bl)
      Some(na)
    }
  }

  /**
   * Returns Some(PathInfo) only if an ORIGIN, AS_PATH, MED, LOCAL_PREF, COMMUNITY or AS4_PATH
   * attribute was seen. A PathInfo built then also carries any next hop, aggregator or atomic
   * flag.
   */
  private def parseAttribs(cb : ChannelBuffer, asn4 : Boolean, wdr : ListBuffer[InetPrefix], ann : ListBuffer[InetPrefix]) = {
    // default values for pathinfo:
    var hasPathInfo = false
    var nexthop4 : Option[Inet4Address] = None
    var nexthop6 : Option[Inet6Address] = None
    var nexthop6ll : Option[Inet6Address] = None
    var origin = BGPRoute.Origin.Incomplete
    var localPref : Option[Long] = None
    var med : Option[Long] = None
    val as2Path = new ListBuffer[AsPathSegment]()
    val as4Path = new ListBuffer[AsPathSegment]()
    val communities = new ListBuffer[BGPCommunity]()
    var atomicAggregate = false
    var aggregator : Option[Aggregator] = None

    while (cb.readable) {
      val flags = cb.readUnsignedByte
      val code = cb.readUnsignedByte
      // Flag bit 0x10 marks an extended length, stored in two bytes instead of one.
      val len = if ((flags & 0x10) != 0) {
        cb.readUnsignedShort
      } else {
        cb.readUnsignedByte.toInt
      }

      code match {
        case 1 => // ORIGIN
          hasPathInfo = true
          // Reads one byte whatever len says; values other than 0 and 1 become Incomplete.
          origin = cb.readUnsignedByte match {
            case 0 => BGPRoute.Origin.IGP
            case 1 => BGPRoute.Origin.EGP
            case _ => BGPRoute.Origin.Incomplete
          }
        case 2 => // AS_PATH
          hasPathInfo = true
          // Each segment in the sub-buffer becomes one AsPathSegment, in wire order.
          val pcb = cb.readBytes(len)
          while (pcb.readable) {
            as2Path.append(parseAsPath(pcb, asn4))
          }
        case 3 => // NEXT_HOP
          val na = new Array[Byte](4)
          cb.readBytes(na)
          nexthop4 = Some(InetAddress.getByAddress(na).asInstanceOf[Inet4Address])
        case 4 => // MULTI_EXIT_DISC
          hasPathInfo = true
          med = Some(cb.readUnsignedInt)
        case 5 => // LOCAL_PREF
          hasPathInfo = true
          localPref = Some(cb.readUnsignedInt)
        case 6 => // ATOMIC_AGGREGATE
          atomicAggregate = true
        case 7 => // AGGREGATOR
          val na = new Array[Byte](4)
          // The aggregator AS is 4 or 2 bytes depending on asn4, followed by a 4-byte address.
          val asn = (if (asn4) cb.readUnsignedInt else cb.readUnsignedShort)
          cb.readBytes(na)
          aggregator = Some(Aggregator(as = asn,
            ip = InetAddress.getByAddress(na)))
        case 8 => // COMMUNITY
          hasPathInfo = true
          val ccb = cb.readBytes(len)
          while (ccb.readable) {
            val c = ccb.readUnsignedInt()
            // Values up to 0x0000FFFF and from 0xFFFF0000 upward are reserved ranges, except the
            // three named values, e.g. 0xFFFFFF02 becomes NO_ADVERTISE. Everything between is an
            // ordinary community.
            communities.append(c match {
              case reserved if (reserved <= 0x0000FFFFL) =>
                BGPCommunity.Reserved(reserved)
              case reserved2 if (reserved2 >= 0xFFFF0000L) =>
                reserved2 match {
                  case 0xFFFFFF01L => BGPCommunity.NO_EXPORT
                  case 0xFFFFFF02L => BGPCommunity.NO_ADVERTISE
                  case 0xFFFFFF03L => BGPCommunity.NO_EXPORT_SUBCONFED
                  case other => BGPCommunity.Reserved(other)
                }
              case normal => 
                BGPCommunity.Community(normal)
            })
          }
        // The whole attribute is sliced off first, so an unknown AFI falls through to the empty
        // case and still leaves cb positioned at the next attribute.
        case 14 => // MP_REACH_NLRI
          val mcb = cb.readBytes(len)
          val afi = mcb.readUnsignedShort
          val safi = mcb.readUnsignedByte
          val nhlen = mcb.readUnsignedByte
          afi match {
            case 1 => // ipv4
              // A next hop of any nonzero length is read as one 4-byte address.
              if (nhlen > 0) {
                val na = new Array[Byte](4)
                mcb.readBytes(na)
                nexthop4 = Some(InetAddress.getByAddress(na).asInstanceOf[Inet4Address])
              }
              mcb.readByte // reserved byte
              while (mcb.readable) {
                val pl = mcb.readUnsignedByte
                readPrefixBytes(mcb, pl, 4) foreach { na =>
                  ann.append(Inet4Prefix(na, pl))
                }
              }
            case 2 => // ipv6
              if (nhlen > 0) {
                val na = new Array[Byte](16)
                mcb.readBytes(na)
                nexthop6 = Some(InetAddress.getByAddress(na).asInstanceOf[Inet6Address])
                // A next-hop length above 16 means a second 16-byte address follows, stored as the
                // link-local next hop.
                if (nhlen > 16) {
                  mcb.readBytes(na)
                  nexthop6ll = Some(InetAddress.getByAddress(na).asInstanceOf[Inet6Address])
                }
              }
              mcb.readByte // reserved byte
              while (mcb.readable) {
                val pl = mcb.readUnsignedByte
                readPrefixBytes(mcb, pl, 16) foreach { na =>
                  ann.append(Inet6Prefix(na, pl))
                }
              }
            case _ =>

          }

        // Unlike MP_REACH there is no next hop or reserved byte; prefixes follow the SAFI
        // directly.
        case 15 => // MP_UNREACH_NLRI
            val mcb = cb.readBytes(len)
            val afi = mcb.readUnsignedShort
            mcb.readUnsignedByte // safi
            afi match {
              case 1 => // ipv4
                while (mcb.readable) {
                val pl = mcb.readUnsignedByte
                readPrefixBytes(mcb, pl, 4) foreach { na =>
                  wdr.append(Inet4Prefix(na, pl))
                }
              }
              case 2 => // ipv6
                while (mcb.readable) {
                  val pl = mcb.readUnsignedByte
                  readPrefixBytes(mcb, pl, 16) foreach { na =>
                    wdr.append(Inet6Prefix(na, pl))
                  }
                }
              case _ =>

          }

        // Only read on 2-byte-AS sessions; with asn4 the attribute falls to the catch-all and is
        // skipped.
        case 17 if (!asn4) => // AS4_PATH
          hasPathInfo = true
          val pcb = cb.readBytes(len)
          while (pcb.readable) {
            as4Path.append(parseAsPath(pcb, true))
          }
        // Skips len bytes so the loop stays aligned on the next attribute header.
        case unknown =>
          cb.readBytes(len)
      }
    }

    if (hasPathInfo) {
      // Merging happens only on 2-byte-AS sessions that actually received an AS4_PATH.
      val asPath = if (!asn4 && as4Path.length > 0) {
        mergeAs2And4Paths(as2Path.toList, as4Path.toList)
      } else {
        as2Path.toList
      }
      Some(PathInfo(
        origin = origin,
        nexthop4 = nexthop4,
        nexthop6 = nexthop6,
        nexthop6LinkLocal = nexthop6ll,
        med = med,
        localPref = localPref,
        aggregator = aggregator,
        atomicAggregate = atomicAggregate,
        communities = communities.toList,
        asPath = asPath.toList
        ))
    } else
      None
  }

  /**
   * Lengths come from calcAsPathLen. A shorter AS_PATH is returned unchanged, and equal lengths
   * return the AS4_PATH.
   */
  private def mergeAs2And4Paths(_as2Path : List[AsPathSegment], as4Path : List[AsPathSegment]) : List[AsPathSegment] = {
    var as2Path = _as2Path

      //    "If the number of AS numbers in the AS_PATH attribute is
      //    less than the number of AS numbers in the AS4_PATH attribute,"
      // ^^ should be impossible if " aggregation MUST NOT be performed"

    val as2len = calcAsPathLen(as2Path)
    val as4len = calcAsPathLen(as4Path)

    if (as2len < as4len) {
      as2Path
    } else if (as2len == as4len) {
      as4Path
    }  else {
      // take the leading ASes from the AS_PATH that are missing in the AS4_PATH
      val newpath = new ListBuffer[AsPathSegment]()
      // Example: AS_PATH Sequence(A,B,C) has length 3 and AS4_PATH Sequence(X,Y) has length 2, so
      // needed is 1. Taking A gives Sequence(A) followed by Sequence(X,Y).
      var needed = as2len - as4len
      while (needed > 0) {
        val aps = as2Path.head
        as2Path = as2Path.tail
        aps match {
          case as : AsSet =>
            newpath.append(as)
            needed -= 1
          case as : AsConfedSet =>
            newpath.append(as)
            needed -= 1
          case as : AsSequence =>
            val ns = AsSequence(as.ases.take(needed))
            newpath.append(ns)
            needed -= ns.length
          case as : AsConfedSequence =>
            val ns = AsConfedSequence(as.ases.take(needed))
            newpath.append(ns)
            needed -= ns.length
        }
      }
      newpath.toList ::: as4Path
    }
  }

  // sets count as a single AS
  private def calcAsPathLen(p : Seq[AsPathSegment]) = p.map (_ match {
    case as : AsSequence => as.length
    case as : AsConfedSequence => as.length
    case _ => 1
  }).sum

  /**
   * Reads a type byte, a count byte, then count AS numbers of 4 or 2 bytes. A type outside 1–4
   * matches no case and raises a MatchError.
   */
  private def parseAsPath(cb : ChannelBuffer, asn4 : Boolean) = {
    // AsPathSegment
    val tp = cb.readUnsignedByte
    val cnt = cb.readUnsignedByte
    val ases = new ListBuffer[Long]
    (0 until cnt) foreach { a =>
      if (asn4)
        ases.append(cb.readUnsignedInt)
      else
        ases.append(cb.readUnsignedShort)
    }
    tp match {
      case 1 => AsSet(ases.toList)
      case 2 => AsSequence(ases.toList)
      case 3 => AsConfedSequence(ases.toList)
      case 4 => AsConfedSet(ases.toList)

    }
  }
}
