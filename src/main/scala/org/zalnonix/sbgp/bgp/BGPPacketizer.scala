/*
 * Converts between raw BGP message bytes and the message objects on a Netty pipeline. On the way
 * in, each buffer is expected to start at a message header: the handler reads past the marker and
 * length, picks a parser by the type byte and passes the parsed object upstream. On the way out,
 * it frames a BGPMsg body with a freshly built header.
 */
package org.zalnonix.sbgp.bgp;

import org.jboss.netty.channel._
import org.jboss.netty.buffer._

/**
 * Convert between ChannelBuffer(s) and BGP Message case classes
 */
class BGPPacketizer (conn:BGPConnection) extends SimpleChannelHandler {
	override def messageReceived (ctx:ChannelHandlerContext, e:MessageEvent) {
		e.getMessage match {
			case buffer:ChannelBuffer =>
				// Skip the 16 byte marker and the 2 byte length field
				buffer.skipBytes(18)
				// The type byte comes right after the marker and length. Types 1 to 4 map to OPEN,
				// UPDATE, NOTIFICATION and KEEPALIVE, and any other value throws.
				val mtype = buffer.readByte
				val o = mtype match {
					case 1 => OpenMsg.parseBuffer(buffer)
					case 2 => UpdateMsg.parseBuffer(buffer, conn)
					case 3 => NotificationMsg.parseBuffer(buffer)
					case 4 => KeepaliveMsg
					case _ => throw new Exception("Unknown message type " + mtype)
				}
				Channels.fireMessageReceived (ctx, o, e.getRemoteAddress)
			case _ =>
				throw new Exception("Bad message type: " + e.getMessage)
		}
	}

	override def writeRequested (ctx:ChannelHandlerContext, e:MessageEvent) {
		e.getMessage match {
			case m:BGPMsg => writeBGPMsg(ctx, e, m);
			case other =>
				throw new Exception("Unknown message: " + other);
		}
	}

	private def writeBGPMsg(ctx:ChannelHandlerContext, e:MessageEvent, m:BGPMsg) {
		val body = m.getBody
		val len = body.writerIndex - body.readerIndex
		// The header is 16 marker bytes, 2 length bytes and 1 type byte, 19 in all, so an empty
		// keepalive body yields a 19-byte packet.
		val packet = ChannelBuffers.buffer(ChannelBuffers.BIG_ENDIAN, 19 + len)
		packet.writeInt(0xffffffff)
		packet.writeInt(0xffffffff)
		packet.writeInt(0xffffffff)
		packet.writeInt(0xffffffff)
		// The length field counts the whole message, header included, not just the body.
		packet.writeShort(19 + len)
		packet.writeByte(m.msgType)
		packet.writeBytes(body)

		Channels.write(ctx, e.getFuture, packet)
	}
}
