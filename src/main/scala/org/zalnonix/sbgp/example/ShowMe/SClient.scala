package org.zalnonix.sbgp.example.ShowMe;

import java.net.{InetSocketAddress, Inet4Address}

import org.zalnonix.sbgp.bgp.{Update2Route, BGPConnection, Capabilities, OpenMsg, NotificationMsg, UpdateMsg}
import org.zalnonix.sbgp.rib.{BGPRoute, BGPRouteRIB}

class SClient(myASN:Long, myRouterId:Inet4Address, peerASN:Long, peerAddress:InetSocketAddress) extends BGPConnection("peer", myASN, myRouterId, peerASN, peerAddress, capabilities = Some(new Capabilities(true, true, true))) with Update2Route {
  // create a Routing information base
  val rib = new BGPRouteRIB()

  // called when a connection to the peer is established
  override def onEstablished(o:OpenMsg) {
    super.onEstablished(o)
    ShowMe.logToWin("Connection established\n")
  }

  // called when the peer disconnects
  override def onDisconnect {
    super.onDisconnect
    ShowMe.logToWin("Connection broken\n")
    // Without this, routes from the lost session would stay in the table and counts would show
    // them.
    rib.clear()
    // Refresh after clearing so the UI shows the emptied table.
    ShowMe.updateCounts()
  }

  // called when we get an error message from the peer
  override def onNotification(m:NotificationMsg) {
    super.onNotification(m)
    ShowMe.logToWin(m.toString + "\n")
  }

  // update the rib when a route is announced
  override def onRouteUpdate(r:BGPRoute) {
    super.onRouteUpdate(r)
    rib.update(r)
  }

  override def onRouteWithdraw(r:BGPRoute) {
    super.onRouteWithdraw(r)
    rib.remove(r)
  }

  // just update the counts in the UI
  override def onUpdate(m:UpdateMsg) {
    // Counts refresh once per UPDATE message, not per route. Besides disconnect, this is the only
    // place that refreshes them.
    super.onUpdate(m)
    ShowMe.updateCounts()
  }
}
