/*
 * Describes a booking of a connection between two node references over a start/end window. The
 * connection kind is fixed by which of the three subtraits is mixed in, and the lifecycle comes
 * from a state value. Time checks take the current time implicitly.
 */
package oblatec.pathman.booking

import oblatec.core.time.TimeInterval
import com.github.nscala_time.time.Imports._
import oblatec.core.db.types.Timestamp

import oblatec.pathman.graph.NodeRef
import oblatec.pathman.booking.ConnectionBooking.{State, ConnectionType}

object ConnectionBooking {
  object ConnectionType extends Enumeration {
    val p2p, p2mp_src, p2mp_join = Value
  }
  
  object State extends Enumeration {
    val scheduled, active, ended, canceled = Value
  }
}

trait ConnectionBooking { 
  def id: String
  def from: NodeRef
  def to: NodeRef
  def start: Timestamp 
  def end: Timestamp
  def ctype: ConnectionType.Value
  def name: String
  def profile: ConnectionProfile
  def fromId: String
  def toId: String
  def state: State.Value
  def pid: String

  /**
   * Only scheduled and active bookings count; ended and canceled ones do not.
   */
  def isEffective: Boolean = state == State.scheduled ||
                             state == State.active
  
  /**
   * Built on first access and then reused, so it keeps start and end as read at that moment.
   */
  lazy val interval = new TimeInterval(start, end) 

  /**
   * Both checks are inclusive: at now == start a booking has started, and at now == end it has
   * ended.
   */
  def hasEnded(implicit now: Timestamp): Boolean = now >= end
  def hasStarted(implicit now: Timestamp): Boolean = now >= start
  /**
   * The start is inclusive and the end exclusive, so at now == end a booking has ended.
   */
  def isActive(implicit now: Timestamp): Boolean =
    now >= start && end > now
}

trait ConnectionBookingP2P extends ConnectionBooking {
  override def ctype = ConnectionBooking.ConnectionType.p2p
}

trait ConnectionBookingP2MPSource extends ConnectionBooking {
  override def ctype =  ConnectionBooking.ConnectionType.p2mp_src
}

trait ConnectionBookingP2MPJoin extends ConnectionBooking {
  override def ctype =  ConnectionBooking.ConnectionType.p2mp_join
}
