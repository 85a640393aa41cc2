/*
 * Turns each BGP update into per-prefix route events: after the inherited handler runs, withdrawn
 * prefixes and then announced prefixes become IPv4 or IPv6 routes tagged with this connection and
 * go to two overridable hooks.
 */
package org.zalnonix.sbgp.bgp

import org.zalnonix.sbgp.rib.{Inet6Prefix, Inet4Prefix, BGPRoute6, BGPRoute4, BGPRoute}

trait Update2Route extends BGPConnection {
  override def onUpdate(msg:UpdateMsg) = {
    super.onUpdate(msg)
    
    // split the update into one route per prefix
    msg.withdrawn.foreach(_ match {
      case p4:Inet4Prefix => onRouteWithdraw(BGPRoute4(p4,Some(this)))
      case p6:Inet6Prefix => onRouteWithdraw(BGPRoute6(p6,Some(this)))
    })
    
    // Every announced route gets the same path info from the message, while withdrawals carry
    // none.
    msg.announced.foreach(_ match {
      case p4:Inet4Prefix => onRouteUpdate(BGPRoute4(p4,Some(this),msg.pathInfo))
      case p6:Inet6Prefix => onRouteUpdate(BGPRoute6(p6,Some(this),msg.pathInfo))
    })
  }
  
  /**
   * Both hooks do nothing by default, so a mixing class overrides them to receive the routes.
   */
  def onRouteUpdate(route:BGPRoute):Unit = {}
  def onRouteWithdraw(route:BGPRoute):Unit = {}
}
