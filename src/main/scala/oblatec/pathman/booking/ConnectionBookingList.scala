/*
 * Holds connection bookings keyed by id in an immutable map, so include and exclude return new
 * lists and including a booking replaces any booking with the same id.
 */
package oblatec.pathman.booking

case class ConnectionBookingList(connectionBookings: Map[String, ConnectionBooking] = Map[String, ConnectionBooking]()) {
  def include(cb: ConnectionBooking) = ConnectionBookingList(connectionBookings + (cb.id -> cb))

  def exclude(cb: ConnectionBooking) = ConnectionBookingList(connectionBookings - cb.id)

  def toList: Seq[ConnectionBooking] = connectionBookings.toList.map(keyvalue => keyvalue._2)

  def toMap: Map[String, ConnectionBooking] = connectionBookings

  def toIdList: Seq[String] = connectionBookings.toList.map(keyvalue => keyvalue._1)

  def get(id: String): Option[ConnectionBooking] = connectionBookings.get(id)

  def size: Int = connectionBookings.size

  def clone(excludeSet: Set[String] = Set()) = ConnectionBookingList(connectionBookings -- excludeSet)

  /**
   * Sums profile bandwidth over all bookings starting from 0.0, so an empty list gives 0.0 and two
   * profiles keeping the default 100 give 200.0.
   */
  def bandwidthUsed = ((0: Double) /: connectionBookings) {
    (last, entry) => {
      last + entry._2.profile.bandwidth
    }
  }

  /**
   * Compares only id sets, so bookings with differing contents but identical ids count as
   * equivalent.
   */
  def isEquivalentTo(other: ConnectionBookingList): Boolean = ids == other.ids

  // true if any of the given ids is booked in this list
  def includesOne(idlist: Traversable[String]) = (false /: idlist) { (a, id) => a || connectionBookings.isDefinedAt(id) }

  def ids = connectionBookings.keySet
}
