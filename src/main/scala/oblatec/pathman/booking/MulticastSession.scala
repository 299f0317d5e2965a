package oblatec.pathman.booking

import java.util.UUID

import oblatec.pathman.graph.NodeRef

/**
  * This class represents a multicast session, which consists of a source booking for the root
  * of the session and a number of booking requests for joining destinations.
  * A session created from the source booking, which is passed to the constructor as a first argument.
  * Instances of this class are immutable.
  * @param sourceBooking the booking for the source of this session.
  * @param id the identifier of the session.
  * @param joinBookings bookings of destinations that already joint this session.
  */
case class MulticastSession(sourceBooking: ConnectionBookingP2MPSource, id: String = UUID.randomUUID().toString, vlan: Int = 1024,
                            joinBookings: Map[String, ConnectionBookingP2MPJoin] = Map(), rendezvousPoint: Option[String] = None) {

  def start = sourceBooking.start
  def end = sourceBooking.end
  def srcId: NodeRef = sourceBooking.from

  /**
   * Equality and hash use only id, so the copies returned by book and cancel still equal the
   * original session and hash the same.
   */
  override def equals(other: Any) = other match {
    case ms: MulticastSession => ms.id == id
    case _ => false
  }

  override def hashCode() = id.hashCode

  /**
    * Register a new joined destination in this session.
    * @param join a booking for a destination that joins this session.
    * @return a new multicast session with a new destination.
    */
  def book(join: ConnectionBookingP2MPJoin): MulticastSession = {
    // Keyed by join.id, so booking the same id again replaces the earlier join instead of adding a
    // second one.
    copy(joinBookings = joinBookings + (join.id -> join) )
  }

  /**
    * Remove the given booking from the session.
    * @param join booking for the destination that needs to be removed
    * @return a new multicast session without the given destination.
    */
  def cancel(join: ConnectionBookingP2MPJoin): MulticastSession = {
    // Removal goes by id only; an unknown id yields an unchanged copy.
    copy(joinBookings = joinBookings - join.id)
  }

  /**
    * The identifiers of the current destinations of this session.
    */
  def destinationIds: Set[String] = joinBookings.map(_._2.id).toSet

}
