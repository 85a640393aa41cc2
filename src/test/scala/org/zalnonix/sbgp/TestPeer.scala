package org.zalnonix.sbgp

import java.io.{DataInputStream, DataOutputStream}
import java.net.{InetAddress, InetSocketAddress, ServerSocket, Socket}
import org.jboss.netty.buffer.ChannelBuffers
import org.junit.Assert._
import org.zalnonix.sbgp.bgp.OpenMsg

/**
 * A small BGP peer for the tests: it listens on 127.0.0.1, reads the OPEN a connection sends,
 * answers with its own OPEN (AS 65002, IPv4, IPv6 and 4-byte AS) and a KEEPALIVE, and then writes
 * the frames a test hands it.
 */
class TestPeer(holdTime: Int = 90, port: Int = 0) {
  val server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))
  server.setSoTimeout(5000)
  val address = new InetSocketAddress(server.getInetAddress, server.getLocalPort)
  private var socket: Socket = null
  private var in: DataInputStream = null
  var openBody: Array[Byte] = null

  val open = TestPeer.bytes(4, 0xfd, 0xea, holdTime >> 8, holdTime, 127, 0, 0, 2, 24,
    2, 6, 1, 4, 0, 1, 0, 1,  2, 6, 1, 4, 0, 2, 0, 1,  2, 6, 65, 4, 0, 0, 0xfd, 0xea)

  // Accepts the next connection, answers its OPEN and returns that OPEN as OpenMsg reads it
  def accept(): OpenMsg = {
    socket = server.accept()
    socket.setSoTimeout(10000)
    in = new DataInputStream(socket.getInputStream)
    val (msgType, body) = read()
    assertEquals(1, msgType)
    openBody = body
    send(1, open)
    send(4, Array[Byte]())
    OpenMsg.parseBuffer(ChannelBuffers.wrappedBuffer(body))
  }

  def send(msgType: Int, body: Array[Byte]) {
    val out = new DataOutputStream(socket.getOutputStream)
    out.write(Array.fill[Byte](16)(-1))
    out.writeShort(19 + body.length)
    out.writeByte(msgType)
    out.write(body)
    out.flush()
  }

  // Reads one message: the marker is all ones and the length counts the 19-byte header
  def read(): (Int, Array[Byte]) = {
    val head = new Array[Byte](19)
    in.readFully(head)
    assertTrue(head.take(16).forall(_ == -1))
    val body = new Array[Byte](((head(16) & 0xff) << 8 | (head(17) & 0xff)) - 19)
    in.readFully(body)
    (head(18), body)
  }

  // Reads past keepalives to the next other message
  def readSkippingKeepalives(): (Int, Array[Byte]) = {
    val msg = read()
    if (msg._1 == 4) readSkippingKeepalives() else msg
  }

  def closedByConnection = in.read() == -1

  def close() { socket.close() }
}

object TestPeer {
  def bytes(b: Int*): Array[Byte] = b.map(_.toByte).toArray

  // A path attribute with the transitive flag
  def attr(code: Int, value: Int*): Array[Byte] = bytes(0x40, code, value.length) ++ bytes(value: _*)

  // An UPDATE body from encoded withdrawn routes, path attributes and NLRI
  def update(withdrawn: Array[Byte], attrs: Array[Byte], nlri: Array[Byte]): Array[Byte] =
    bytes(withdrawn.length >> 8, withdrawn.length) ++ withdrawn ++ bytes(attrs.length >> 8, attrs.length) ++ attrs ++ nlri

  // ORIGIN IGP, AS_PATH 65002 in 4-byte ASes and NEXT_HOP 127.0.0.2, as the peer sends them
  val path = attr(1, 0) ++ attr(2, 2, 1, 0, 0, 0xfd, 0xea) ++ attr(3, 127, 0, 0, 2)

  def eventually(cond: => Boolean): Boolean = {
    val end = System.currentTimeMillis + 10000
    while (!cond && System.currentTimeMillis < end) Thread.sleep(20)
    cond
  }
}
