/*
 * A Swing window that sets up a BGP session with one peer through an SClient and looks up routes
 * in that client's rib by address or prefix. main copies up to four command-line arguments into
 * the settings fields, then builds a frame from four vertically stacked panels. The Connect,
 * Disconnect and Search buttons call connect, disconnect and searchFor, which share the single
 * mutable client field. A search before Connect fails on the null client, and that error is
 * logged. All output goes through logToWin into the Results text area.
 */
package org.zalnonix.sbgp.example.ShowMe

import scala.swing._
import java.awt.Dimension
import javax.swing.BorderFactory

import java.net.{InetAddress,Inet4Address,InetSocketAddress}

import org.zalnonix.sbgp.rib._

object ShowMe {
  var win : MainFrame = null
  val logWin = new TextArea(40,0)
  val ourAS = new TextField
  val ourIP = new TextField
  val peerAS = new TextField
  val peerIP = new TextField
  val ipv4cnt = new Label("0")
  val ipv6cnt = new Label("0")

  var client : SClient = null

  /**
   * Arguments are read in the order our AS, our IP, peer AS, peer IP; fields for missing arguments
   * stay empty.
   */
  def main(args: Array[String]) {
    if(args.length > 0) ourAS.text = args(0)
    if(args.length > 1) ourIP.text = args(1)
    if(args.length > 2) peerAS.text = args(2)
    if(args.length > 3) peerIP.text = args(3)

    win = new MainFrame {
      title = "BGP ShowMe"
      preferredSize = new Dimension(400, 500)
    }

    // Contents are set before pack, so pack sizes the frame from these panels.
    win.contents = mkWin()

    win.pack
    win.centerOnScreen
    win.visible = true

    logToWin("Hi!\n")
  }

  private def mkWin() = new BoxPanel(Orientation.Vertical) {
    contents += mkBgpSettings()
    contents += mkSearch()
    contents += mkLogWin()
    contents += mkRouteStats()
  }
  
  private def mkRouteStats() = new BoxPanel(Orientation.Horizontal) {
    border = BorderFactory.createEtchedBorder
    contents += new Label("IPv4 Prefixes: ")
    contents += ipv4cnt
    contents += Swing.HGlue
    contents += new Label("IPv6 Prefixes: ")
    contents += ipv6cnt
  }

  private def mkLogWin() = new ScrollPane(logWin) {
    border = BorderFactory.createTitledBorder(
      BorderFactory.createEtchedBorder(),
      "Results"
    ) 
  }

  private def mkSearch() = {
    val search = new TextField()
    new BoxPanel(Orientation.Horizontal) {
      border = BorderFactory.createEtchedBorder
      contents += new Label("Search ip/prefix:")
      contents += search
      contents += new Button(Action("Search") { searchFor(search.text) })
    }
  }

  /**
   * The 3x4 grid fills row by row, so the order of the additions below places the header row
   * first, then the Our row, then the Peer row.
   */
  private def mkBgpSettings() = new GridPanel(3,4) {
    import Swing._
    maximumSize = new Dimension(400, 75)
    border = BorderFactory.createTitledBorder(
      BorderFactory.createEtchedBorder(),
      "BGP Settings"
    ) 
    contents += new Label("")
    contents += new Label("AsNumber")
    contents += new Label("IPnumber")
    contents += new Label
    contents += new Label("Our:")
    contents += ourAS
    contents += ourIP
    contents += new Button(Action("Connect") { connect() })
    contents += new Label("Peer:")
    contents += peerAS
    contents += peerIP
    contents += new Button(Action("Disconnect") { disconnect()  })
  }

  /**
   * Only acts when no client exists. A non-numeric AS number throws NumberFormatException, and an
   * IP that resolves to IPv6 fails the Inet4Address cast; both are caught and logged. The peer is
   * reached on port 179, the standard BGP port.
   */
  private def connect() {
    if(client == null) {
      logToWin("Connecting...\n")
      try {
        val rid = InetAddress.getByName(ourIP.text).asInstanceOf[Inet4Address]
        val addr = new InetSocketAddress(peerIP.text, 179)
        client = new SClient(ourAS.text.toLong, rid, peerAS.text.toLong, addr)
        client.connect()
      } catch {
        case e: Exception => logException(e)
      }
    }
  }

  /**
   * Resets both counters even when no client exists.
   */
  private def disconnect() {
    if(client != null) client.destroy()
    client = null
    ipv4cnt.text = "0"
    ipv6cnt.text = "0"
  }

  private def searchFor(s : String) {
    try {
      val ss = s.split('/')

      (ss match {
        case Array(ip, mask) => client.rib.find(InetPrefix(s))
        case Array(ip) => client.rib.find(InetAddress.getByName(ip))
      }) match {
        case None => logToWin("Nothing found\n")
        case Some(r) =>
          logToWin(r.prefix + " via " + r.nexthop.getOrElse("no nexthop") + "\n")
          r.pathInfo match {
            case Some(pi) => 
              logToWin("    LocalPref: "  + pi.localPref.getOrElse("") + "\n")
              logToWin("    MED: "        + pi.med.getOrElse("") + "\n")
              logToWin("    Aggregated: " + pi.aggregator.getOrElse("") + "\n")
              logToWin("    Origin: "     + pi.origin + "\n")
              logToWin("    ASPath: "     + pi.asPath.mkString(" ") + "\n")
              logToWin("    Communities: "+ pi.communities.mkString(" ") + "\n")
            case None =>
          }
      }

    } catch {
      case e: Exception => logException(e)
    }
  }

  /**
   * Reads client.rib, so it needs a connected client.
   */
  def updateCounts() {
    ipv4cnt.text = client.rib.ipv4count.toString
    ipv6cnt.text = client.rib.ipv6count.toString
  }

  def logToWin(msg : String) {
    // Peer callbacks log from network threads, so the append runs on the Swing thread.
    Swing.onEDT { logWin.text += msg }
  }

  /**
   * Logs the exception text, then one stack frame per line, then a blank line.
   */
  def logException(e : Throwable) {
    logToWin(e.toString + "\n")
    logToWin(e.getStackTrace.mkString("\n"))
    logToWin("\n\n")
  }
}
