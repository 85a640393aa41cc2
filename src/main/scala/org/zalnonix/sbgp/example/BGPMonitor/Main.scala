/*
 * Reads four command-line arguments, starts a BGPMonitor session and keeps it open until Enter is
 * pressed, then destroys it and exits.
 */
package org.zalnonix.sbgp.example.BGPMonitor

import java.net.{Inet4Address, InetSocketAddress, InetAddress}
import scala.io.StdIn

object Main {
	def main(args:Array[String]) {
    if(args.size != 4) {
      println("Usage:")
      println("\tBGPMonitor.Main <ourAS> <ourRouterId> <peerAS> <peerIP>")
      System.exit(0)
    }

    val ourAS = args(0).toLong
    // Throws ClassCastException if the name resolves to an IPv6 address.
    val ourRouterId = InetAddress.getByName(args(1)).asInstanceOf[Inet4Address]
    val peerAS = args(2).toLong
    // The peer port is fixed at 179, the standard BGP port.
    val peerAddr = new InetSocketAddress(args(3),179)

    println("\nStrike enter to exit\n")

    val conn = new BGPMonitor(ourAS,ourRouterId,peerAS,peerAddr)
    conn.connect
    // Blocks the main thread while the session runs.
    StdIn.readLine()
		println("Exiting")
		conn.destroy
		System.exit(0)
	}
}
