/*
 * Common shape of every BGP message: a type byte and a body buffer.
 */
package org.zalnonix.sbgp.bgp

import org.jboss.netty._
import buffer.ChannelBuffer

trait BGPMsg {
	/**
	 * Sent back as the error data when a message arrives unexpectedly.
	 */
	val msgType: Byte
	def getBody(): ChannelBuffer
}
