/*
 * Models a BGP NOTIFICATION message as an error code, a subcode and trailing data bytes, and
 * converts it to and from Netty ChannelBuffers. The companion's parseBuffer reads the three fields
 * in wire order, and getBody writes them back in that same order, so a parsed body re-encodes to
 * the same bytes when code and subCode fit in a byte. The companion also holds the numeric codes
 * and subcodes that toString matches against to build readable text.
 */
package org.zalnonix.sbgp.bgp

import org.jboss.netty.buffer.{ChannelBuffers, ChannelBuffer}

object NotificationMsg {
  /**
   * Expects the reader index at the first body byte and consumes the rest of the buffer. With
   * fewer than two readable bytes, Netty's reads throw. Example: body bytes 06 02 give
   * NotificationMsg(6, 2, empty array).
   */
  def parseBuffer(cb:ChannelBuffer) = {
    val code = cb.readUnsignedByte
    val subCode = cb.readUnsignedByte

    // Data is whatever follows the subcode. It can be zero-length, and is then an empty array,
    // never null.
    val d = new Array[Byte](cb.readableBytes)
    cb.readBytes(d)

    NotificationMsg(code,subCode,d)
  }
      
  /**
   * Subcode 0 is shared by every code group and is matched as the "Unspecified" case in each.
   */
  val unspecified = 0
  
  /**
   * Codes and subcodes are plain ints in one namespace, so a value means something only next to
   * its code. For example, 1 is notSynchronized under headerError but unsupportedVersionNumber
   * under openError.
   */
  val headerError = 1
  val notSynchronized = 1
  val badMessageLength = 2
  val badMessageType = 3
  
  val openError = 2
  val unsupportedVersionNumber = 1
  val badPeerAs = 2
  val badBGPIdentifier = 3
  val unsupportedOptionalParameter = 4
  val unacceptableHoldTime = 6
  val unsupportedCapability = 7
  
  val updateError = 3
  val malformedAttributeList = 1
  val unrecognizedWellKnownAttribute = 2
  val missingWellKnownAttribyte = 3
  val attributeFlagsError = 4
  val attributeLengthError = 5
  val invalidOriginAttribyte = 6
  val invalidNextHopAttribute = 8
  val optionalAttributeError = 9
  val invalidNetworkField = 10
  val malformedAsPath = 11
  
  val holdTimerExpired = 4
  val fsmError = 5
  
  val cease = 6
  // cease subcodes
  val maximnNumberOfPrefixes = 1
  val administrativeShutdown = 2
  val peerDeconfigured = 3
  val administrativeReset = 4
  val connectionRejected = 5
  val otherConfigurationChange = 6
  val connectionCollisionResolution = 7
  val outOfResources = 8
}

case class NotificationMsg(code:Int,subCode:Int,data:Array[Byte]) extends BGPMsg {
  val msgType = 3.toByte
  def getBody() = {
    // The buffer starts at capacity 8 and grows as needed. writeByte keeps only the low 8 bits of
    // each int, so code 6 with subCode 2 and no data yields the two bytes 06 02.
    val ab = ChannelBuffers.dynamicBuffer(ChannelBuffers.BIG_ENDIAN,8)
    
    ab.writeByte(code)
    ab.writeByte(subCode)
    ab.writeBytes(data)
    
    ab
  }
  
  /**
   * The outer match picks the code group and the inner match picks the subcode. Patterns like
   * NotificationMsg.headerError are stable identifiers, so they compare by equality instead of
   * binding a new name.
   */
  override def toString() = {
    "Notification(" +
    (code match {
      case NotificationMsg.headerError => {
        "Message Header Error: "+
        (subCode match {
          case NotificationMsg.unspecified => "Unspecified"
          case NotificationMsg.notSynchronized => "Connection not synchronized"
          case NotificationMsg.badMessageLength => "Bad Message Length"
          case NotificationMsg.badMessageType => "Bad Message Type"
          case sc => "Unknown subCode="+sc
        })
      }
      case NotificationMsg.openError => {
        "OPEN Message Error: "+
        (subCode match {
          case NotificationMsg.unspecified => "Unspecified"
          case NotificationMsg.unsupportedVersionNumber => "Unsupported Version Number"
          case NotificationMsg.badPeerAs => "Bad Peer AS"
          case NotificationMsg.badBGPIdentifier => "Bad BGP Identifier"
          case NotificationMsg.unsupportedOptionalParameter => "Unsupported Optional Parameter"
          // Subcode 5 has no named constant and is matched by its literal value.
          case 5 => "Authentication failure"
          case NotificationMsg.unacceptableHoldTime => "Unacceptable Hold Time"
          case NotificationMsg.unsupportedCapability => "Unsupported capability"
          case sc => "Unknown subCode="+sc
        })
      }
      case NotificationMsg.updateError => {
        "UPDATE Message Error: "+
        (subCode match {
          case NotificationMsg.unspecified => "Unspecified"
          case NotificationMsg.malformedAttributeList => "Malformed Attribute List"
          case NotificationMsg.unrecognizedWellKnownAttribute => "Unrecognized Well-known Attribute"
          case NotificationMsg.missingWellKnownAttribyte => "Missing Well-known Attribute"
          case NotificationMsg.attributeFlagsError => "Attribute Flags Error"
          case NotificationMsg.attributeLengthError => "Attribute Length Error"
          case NotificationMsg.invalidOriginAttribyte => "Invalid ORIGIN Attribute"
          case NotificationMsg.invalidNextHopAttribute => "Invalid NEXT_HOP Attribute"
          case NotificationMsg.optionalAttributeError => "Optional Attribute Error"
          case NotificationMsg.invalidNetworkField => "Invalid Network Field"
          case NotificationMsg.malformedAsPath => "Malformed AS_PATH"
          case sc => "Unknown subCode="+sc
        })
      }
      case NotificationMsg.holdTimerExpired => {
        "Hold Timer Expired"+
        (subCode match {
          case NotificationMsg.unspecified => ""
          case sc => ": Unknown subCode="+sc
        })
      }
      case NotificationMsg.fsmError => {
        "FSM Error"+
        (subCode match {
          case NotificationMsg.unspecified => ""
          case sc => ": Unknown subCode="+sc
        })
      }
      case NotificationMsg.cease => {
        "Cease"+
        (subCode match {
          case NotificationMsg.unspecified => ""
          case NotificationMsg.maximnNumberOfPrefixes => ": Maximum Number of Prefixes Reached"
          case NotificationMsg.administrativeShutdown => ": Administrative Shutdown"
          case NotificationMsg.peerDeconfigured => ": Peer De-configured"
          case NotificationMsg.administrativeReset => ": Administrative Reset"
          case NotificationMsg.connectionRejected => ": Connection Rejected"
          case NotificationMsg.otherConfigurationChange => ": Other Configuration Change"
          case NotificationMsg.connectionCollisionResolution => ": Connection Collision Resolution"
          case NotificationMsg.outOfResources => ": Out of Resources"
          case sc => ": Unknown subCode="+sc
        })
      }
      // An unrecognised code prints both raw numbers, e.g. "Notification(Unknown code=9
      // subCode=1)".
      case n => "Unknown code="+n+" subCode="+subCode
    }) + ")"
  }
}
