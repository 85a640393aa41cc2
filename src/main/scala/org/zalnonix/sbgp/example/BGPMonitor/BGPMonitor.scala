/*
 * Connects as one BGP speaker to a single peer and prints each route update, route withdrawal and
 * session event to standard output. Route callbacks first pass through the inherited handlers via
 * super, then print.
 */
package org.zalnonix.sbgp.example.BGPMonitor

import org.zalnonix.sbgp.rib.BGPRoute
import org.zalnonix.sbgp.bgp._

import java.net.{InetSocketAddress, Inet4Address}

class BGPMonitor(myASN:Long, myRouterId:Inet4Address, peerAS:Long,
                          peerAddress:InetSocketAddress)
  extends BGPConnection("",myASN,myRouterId,peerAS,peerAddress,capabilities=Some(new Capabilities(true,true,true))) with Update2Route {

  override def onRouteWithdraw(route: BGPRoute) {
    // Inherited handling runs before the log line is printed.
    super.onRouteWithdraw(route)
    println("WITHDRAW: " + route.prefix)
  }

  override def onRouteUpdate(route: BGPRoute) {
    super.onRouteUpdate(route)
    // The pathInfo value is an Option, so a route without path info prints only its prefix and a
    // trailing space.
    println("UPDATE: " + route.prefix + " " + route.pathInfo.getOrElse(""))
  }

  override def onEstablished(msg: OpenMsg) {
    println("Session established")
  }

  override def onCease(msg: NotificationMsg) {
    println("Session ceased")
  }

  override def onDisconnect() {
    println("Channel disconnect")
  }

  override def onNotification(msg: NotificationMsg) {
    println("Error: " + msg)
  }
}
