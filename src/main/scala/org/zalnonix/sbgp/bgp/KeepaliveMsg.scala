package org.zalnonix.sbgp.bgp;

import org.jboss.netty.buffer._

/*
 * Representation of a BGP4 Keepalive message
 */
case object KeepaliveMsg extends BGPMsg {
	val msgType:Byte = 4
	/**
	 * No body, so the packetizer sends only the 19-byte header.
	 */
	def getBody() = ChannelBuffers.EMPTY_BUFFER
}
