/*
 * Records the bookings held by an edge at one point in time, with a copy at another time and a
 * check that no booking starts later.
 */
package oblatec.pathman.booking

import com.github.nscala_time.time.Imports._
import oblatec.core.time.TimelineEvent

case class EdgeState(time:DateTime, bookings:ConnectionBookingList = new ConnectionBookingList ) extends TimelineEvent {
  def clone(time:DateTime) : EdgeState = EdgeState(time, bookings)

  /** checks if any booking happens before this state. */
  def checkSanity(str:String=" ") : Boolean = {
    // The return inside the lambda exits checkSanity itself, giving false at the first booking
    // whose start is after this state's time.
    bookings.toList.foreach((c) => {
      if (c.start > time) {
        return false
      }
    } )
    return true
  }

}
