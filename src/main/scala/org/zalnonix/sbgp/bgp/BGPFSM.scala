package org.zalnonix.sbgp.bgp

import org.jboss.netty._
import channel._
import java.nio.channels.ClosedChannelException
import org.zalnonix.sbgp.util.Timer

object FSMState extends Enumeration {
	type FSMState = Value
	val NotConnected, OpenSent, Established, ReconnectTimer = Value
}
import FSMState._

class BGPFSM(val conn: BGPConnection) extends SimpleChannelHandler {
	import conn.{state => _, close => _, _}

	private var _state = NotConnected
	def state = _state
	protected def state_= (s: FSMState) {
		if (debug) printLog("State: " + _state + " -> " + s)
		_state = s
	}

	def close() {
		reconTimer.cancel()
		keepaliveTimer.cancel()
		chan match {
			case Some(c) => c.write(new NotificationMsg(NotificationMsg.cease, NotificationMsg.unspecified, Array[Byte]())).addListener(ChannelFutureListener.CLOSE)
			case _ =>
		}
		// NotConnected makes channelDisconnected skip the reconnect, so a deliberate close stays
		// closed.
		state = NotConnected
	}
	
	private val keepaliveTimer: Timer = Timer {
		// Send keepalive message
		chan match {
			case Some(c) => c.write(KeepaliveMsg)
			// The channel is gone, so the timer stops itself instead of writing.
			case None => keepaliveTimer.cancel()
		}
	}

	private val reconTimer = Timer {
		// Try to connect again
		if (state == ReconnectTimer)
			conn.connect()
	}

	private val holdTimer = Timer {
		holdTimerExpired()
	}

	var chan: Option[Channel] = None

	override def channelConnected(ctx: ChannelHandlerContext, e: ChannelStateEvent) {
		if (debug) printLog("Connected")
		// Send an open message
		state = OpenSent
		chan = Some(e.getChannel)
		e.getChannel.write(new OpenMsg(4, myASN, holdTime, myRouterId.getAddress, capabilities))
	}

	override def channelDisconnected(ctx: ChannelHandlerContext, e: ChannelStateEvent) {
		// Cancel all timers
		keepaliveTimer.cancel()
		holdTimer.cancel()
		// Reconnect if we have a timeout set
		if (state != NotConnected && conn.reconnectTimeout > 0) {
			state = ReconnectTimer
			reconTimer.oneshot(conn.reconnectTimeout)
		} else {
			reconTimer.cancel()
		}
		chan = None
		if (debug) printLog("Disconnected!")
		conn.onDisconnect()
	}

	override def messageReceived(ctx: ChannelHandlerContext, e: MessageEvent) {
		if (debug) printLog("RECV: " + e.getMessage)
		e.getMessage match {
		case msg: BGPMsg => {
			if (msg == KeepaliveMsg) {
				// Got a keepalive, so all is good
				holdTimer.cancel()
				// Every keepalive restarts the full hold period. If none arrives in time,
				// holdTimerExpired notifies the peer and closes. A hold time of 0 runs no hold timer.
				if (negotiatedHoldTime > 0) holdTimer.oneshot(negotiatedHoldTime)
			} else if (msg.isInstanceOf[OpenMsg] && state == OpenSent) {
				val open = msg.asInstanceOf[OpenMsg]
				state = Established

        // Build unified set of capabilities supported by both parties
				asn4 = capabilities match {
					case Some(c) => open.capabilities match {
						case Some(c2) => c.asn4 && c2.asn4
            case None => false
					} case None => false
				}

				// Both sides use the smaller hold time. For example, 180 against 90 gives 90, so
				// keepalives go out every 30.
				negotiatedHoldTime = if (holdTime < open.holdTime) holdTime else open.holdTime
				// Set a keepalive for every 1/3 of the negotiated hold time; 0 means no hold timer
				// and only the one keepalive that confirms the peer's OPEN
				if (negotiatedHoldTime > 0) {
					keepaliveTimer.interval(0.1, negotiatedHoldTime / 3.0)
					holdTimer.oneshot(negotiatedHoldTime)
				} else keepaliveTimer.oneshot(0.1)
				conn.onEstablished(open)
			} else if (msg.isInstanceOf[UpdateMsg] && state == Established) {
				conn.onUpdate(msg.asInstanceOf[UpdateMsg])
			} else if (msg.isInstanceOf[NotificationMsg]) {
				val notif = msg.asInstanceOf[NotificationMsg]
				// It is some kind of error condition
				if (notif.code == NotificationMsg.cease) {
					conn.onCease(notif)
				} else {
					// TODO: Handle various errors
					printLog("Error notification received " + msg)
					conn.onNotification(notif)
				}
				// Disconnect
				chan foreach { _.close() }
			} else if (state == NotConnected) {
				// ignore messages while not connected
				if (debug) printLog("Unconnected msg: " + msg)
			} else {
				// Any other message while connected is a bad message type, and the offending type
				// byte is sent back as the error data.
				val err = new NotificationMsg(NotificationMsg.headerError, NotificationMsg.badMessageType, Array[Byte](msg.msgType))
				// Invalid message received, throw an error
				printLog("Unhandled message in state " + state + ": " + msg)
				chan foreach { _.write(err).addListener(ChannelFutureListener.CLOSE) }
				conn.onError(err)
			}
		}}
	}

	override def writeRequested(ctx: ChannelHandlerContext, e: MessageEvent) {
		if (debug) printLog("SENT: " + e.getMessage())
		ctx.sendDownstream(e)
	}

	override def exceptionCaught(ctx: ChannelHandlerContext, e: ExceptionEvent) {
		// close on exception
		e.getChannel().close()
		e.getCause match {
			// A closed channel is recorded as NotConnected. Any other cause is rethrown after the
			// channel is closed; a failed reconnect attempt never connects, so no disconnect re-arms
			// the reconnect timer and it is re-armed here.
			case closed: ClosedChannelException => state = NotConnected
			case _ =>
				if (state == ReconnectTimer) reconTimer.oneshot(conn.reconnectTimeout)
				throw e.getCause
		}
	}

	private def holdTimerExpired() {
		// The hold timer expired! inform the peer and disconnect
		val msg = new NotificationMsg(NotificationMsg.holdTimerExpired, NotificationMsg.unspecified, Array[Byte]())
		printLog("Hold timer expired")
		chan foreach { _.write(msg).addListener(ChannelFutureListener.CLOSE) }
		conn.onError(msg)
	}
}
