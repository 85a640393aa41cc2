package org.zalnonix.sbgp.bgp

import java.net._
import org.jboss.netty._
import channel.{ChannelPipelineFactory, Channels}
import channel.socket.nio.NioClientSocketChannelFactory
import handler.codec.frame.LengthFieldBasedFrameDecoder
import java.util.concurrent.Executors
import org.jboss.netty.bootstrap.ClientBootstrap

/**
 * A connection to a peer router
 * @param name A name for this peer
 * @param myASN Your AS number
 * @param myRouterId Your router ID
 * @param peerASN The peer's AS number
 * @param peerAddress The peer's address
 * @param holdTime Your requested hold timer value
 * @param capabilities Your capabilities
 * @param debug Is debug mode enabled?
 */
class BGPConnection(
                     val name: String = "",
                     val myASN: Long,
                     val myRouterId: Inet4Address,
                     val peerASN: Long,
                     val peerAddress: InetSocketAddress,
                     val holdTime: Int = 180,
                     val reconnectTimeout: Int = 10,
                     val capabilities: Option[Capabilities] = None,
                     val debug: Boolean = false) {

	/**
	 * This stays false unless both sides advertise the 4-byte AS capability.
	 */
	private var _asn4: Boolean = false
	def asn4 = _asn4
	protected[bgp] def asn4_= (in: Boolean) = _asn4 = in

	/**
	 * This holds the requested value until an OPEN from the peer replaces it with the lower of the
	 * two.
	 */
	private var _negotiatedHoldTime = holdTime
	def negotiatedHoldTime = _negotiatedHoldTime
	private[bgp] def negotiatedHoldTime_=(h: Int) = _negotiatedHoldTime = h

	protected object FSM extends BGPFSM(this)

	/**
	 * Your current state
	 */
	def state = FSM.state

	private val client = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()))

	client.setPipelineFactory(new ChannelPipelineFactory {
		// Each frame starts with a 16-byte marker and then a 2-byte length that counts the whole
		// message. The -18 adjustment keeps the header inside the frame, so a length of 19 gives a
		// 19-byte frame. Frames over 4096 bytes are rejected.
		def getPipeline() = Channels.pipeline(
			new LengthFieldBasedFrameDecoder(4096, 16, 2, -18, 0),
			new BGPPacketizer(BGPConnection.this),
			FSM)
	})

	/**
	 * Connects to the remote peer
	 */
	def connect() { client.connect(peerAddress) }

	/**
	 * Disconnects from the remote peer
	 */
	def close() = FSM.close()

	/**
	 * Destroys all resources - do not use this object again after calling this!
	 */
	def destroy() = {
		// Closing first lets the cease notification be written before the channel threads are
		// released.
		FSM.close()
		client.releaseExternalResources()
	}

	private[bgp] def printLog(msg: String) = println("Peer " + name + ": " + msg)

	/**
	 * Called once the peer connection is in established state
	 */
	def onEstablished(msg: OpenMsg) { }

	/**
	 * Called when an update is received from the peer
	 */
	def onUpdate(msg: UpdateMsg) { }

	/**
	 * Called when a cease is received from the peer
	 */
	def onCease(msg: NotificationMsg) { }

	/**
	 * Called when a non-cease notification is received from the peer
	 */
	def onNotification(msg: NotificationMsg) { }

	/**
	 * Called when any error occurs, including notification messages
	 */
	def onError(msg: NotificationMsg) { }

	/**
	 * Called when we're disconnected from the peer
	 */
	def onDisconnect() { }

	override def toString = "Peer " + name + " AS" + peerASN + "@" + peerAddress + " " + FSM.state
}
