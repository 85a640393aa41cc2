/*
 * Runs a by-name callback, re-evaluated on each firing, once after a delay or repeatedly at a
 * fixed rate on a java.util.Timer thread, keeping at most one schedule per instance.
 */
package org.zalnonix.sbgp.util

class Timer(func: => Unit) {
  private var timer : java.util.Timer = null
  // Runs the callback when the timer fires
  private class TaskWrapper extends java.util.TimerTask {
    def run() =
      func
  }

  def oneshot(secs : Double) {
    // Cancelling first stops any earlier schedule from still firing.
    if(timer != null) timer.cancel()
    timer = new java.util.Timer
    // Seconds become whole milliseconds, so 1.5 gives 1500.
    timer.schedule(new TaskWrapper, (secs*1000).toInt)
  }

  def interval(start : Double, inter : Double) {
    if(timer != null) timer.cancel()
    timer = new java.util.Timer
    timer.scheduleAtFixedRate(new TaskWrapper, (start*1000).toInt, (inter*1000).toInt)
  }

  def cancel() {
    if(timer != null) {
      timer.cancel()
      timer = null
    }
  }
}

object Timer {
  def apply(f: => Unit) : Timer =
    new Timer(f)
}
