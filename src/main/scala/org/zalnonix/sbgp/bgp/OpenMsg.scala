/*
 * Builds and parses BGP OPEN messages. getBody writes the fixed fields, then the optional
 * parameters that writeCapabilities produces, with each capability wrapped in its own type-2
 * parameter. parseBuffer does the reverse. It hands each capability parameter to
 * parseCapabilities, which sets flags on one shared Capabilities object, and a four-byte AS
 * capability replaces the two-byte AS number.
 */
package org.zalnonix.sbgp.bgp;

import org.jboss.netty.buffer._
import java.net.InetAddress

/**
 * Representation of a BGP4 OPEN message
 */
case class OpenMsg(version:Byte, asNum:Long, holdTime:Int, bgpIdentifier:Array[Byte], capabilities:Option[Capabilities] = None) extends BGPMsg {
	val msgType:Byte = 1

	def getBody() = {
		val cb = writeCapabilities
		val ab = ChannelBuffers.dynamicBuffer(ChannelBuffers.BIG_ENDIAN, 32)
		ab.writeByte(version)
		// An AS number above 65535 cannot fit in two bytes, so 23456 is written here instead, and
		// the real number goes in the four-byte AS capability. For example, asNum 70000 writes
		// 23456.
		ab.writeShort(if (asNum > 65535) 23456 else asNum.toInt)
		ab.writeShort(holdTime)
		ab.writeBytes(bgpIdentifier)
		val caplen:Int = cb.writerIndex - cb.readerIndex
		// This is zero when there are no capabilities, and then no parameter bytes follow.
		ab.writeByte(caplen)
		if (caplen > 0) ab.writeBytes(cb)
		ab
	}

	/**
	 * Write Capabilities as optional parameters
	 */
	private def writeCapabilities():ChannelBuffer = {
		var asn4 = false

		val cb = ChannelBuffers.dynamicBuffer(ChannelBuffers.BIG_ENDIAN, 16)

		// Write Multiprotocol extensions capabilities
		capabilities foreach { c =>
			asn4 = c.asn4
			if (c.ipv4) {
				// Each enabled family is advertised for SAFI 1 and 2. Each advertisement is an
				// 8-byte parameter: a 2-byte parameter header, then code 1, length 4, the AFI, a
				// zero reserved byte and the SAFI.
				writeMBGPCap(cb,1,1)
				writeMBGPCap(cb,1,2)
			}
			if (c.ipv6) {
				writeMBGPCap(cb,2,1)
				writeMBGPCap(cb,2,2)
			}
		}

		// Write an ASN4 capability if requested or if our ASN doesn't fit in a 16 bit field.
		if (asn4 || asNum > 65535) {
			// The layout is a parameter header of length 6, then code 65, length 4 and the 32-bit
			// AS number. toInt keeps the low 32 bits, which the parser reads back as unsigned.
			writeCapOptHead(cb, 6)
			cb.writeByte(65)
			cb.writeByte(4)
			cb.writeInt(asNum.toInt)
		}

		cb
	}

	private def writeCapOptHead(cb:ChannelBuffer, len:Int) {
		cb.writeByte(2)
		cb.writeByte(len)
	}

	// Write a Multiprotocol Capability Option for the given AFI/SAFI
	private def writeMBGPCap(cb:ChannelBuffer, afi:Int, safi:Int) {
		writeCapOptHead(cb, 6)
		cb.writeByte(1)
		cb.writeByte(4)
		cb.writeShort(afi)
		cb.writeByte(0)
		cb.writeByte(safi)
	}

	override def toString() = {
		var caps = ""
		capabilities foreach { c =>
			if (c.ipv4) caps += " IPv4"
			if (c.ipv6) caps += " IPv6"
			if (c.asn4) caps += " ASN4"
		}
		"OpenMsg(v=" + version + ", as=" + asNum + ", hold=" + holdTime + ", id=" + InetAddress.getByAddress(bgpIdentifier).getHostAddress() + caps + ")"
	}
}

object OpenMsg {
	def parseBuffer(cb:ChannelBuffer):OpenMsg = {
		val version = cb.readByte
		var asNum:Long = cb.readUnsignedShort
		val holdTime = cb.readUnsignedShort
		val bgpIdentifier = Array[Byte](cb.readByte, cb.readByte, cb.readByte, cb.readByte)
		var capabilities:Option[Capabilities] = None

		val optlen = cb.readUnsignedByte
		if (optlen > 0) {
			// The parameters are copied into their own buffer, so the loop stops at the end of the
			// optional-parameter area. Parameter types other than capabilities are skipped by
			// their length.
			val ocb = cb.readBytes(optlen)

			while (ocb.readable) {
				val ptype = ocb.readUnsignedByte
				val plen = ocb.readUnsignedByte
				ptype match {
					case 2 => // capability
						// One Capabilities object collects flags across every capability
						// parameter.
						if (capabilities == None)
							capabilities = Some(new Capabilities())
						parseCapabilities(ocb.readBytes(plen), capabilities.get)
						if (capabilities.get.asn4)
							// This value was read as unsigned, so a Long holds AS numbers above
							// 2^31.
							asNum = capabilities.get._asn4
					case _ =>
						ocb.readBytes(plen)
				}
			}
		}
		new OpenMsg(version, asNum, holdTime, bgpIdentifier, capabilities)
	}

	/**
	 * Parse and populate capabilities flags from Capability options
	 */
	private def parseCapabilities(cb:ChannelBuffer, caps:Capabilities) {
		while (cb.readable) {
			val code = cb.readUnsignedByte
			val len = cb.readUnsignedByte
			code match {
				case 1 => // multiprotocol
					val afi = cb.readUnsignedShort
					// The SAFI is discarded, so SAFI 1 and 2 set the same family flag.
					cb.readUnsignedByte // reserved
					cb.readUnsignedByte // SAFI
					afi match {
						case 1 => caps.ipv4 = true;
						case 2 => caps.ipv6 = true;
						case _ =>
					}
				case 65 => // 4 byte AS support
					caps.asn4 = true
					caps._asn4 = cb.readUnsignedInt
				// Unknown capability codes are skipped by their length byte.
				case _ =>
					cb.readBytes(len)
			}
		}
	}
}
