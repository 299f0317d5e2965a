/*
 * Wraps a booking with optional endpoint overrides; from and to fall back to the booking's own
 * endpoints when unset.
 */
package oblatec.pathman.booking

case class ConnectionBookingRequest(cb: ConnectionBooking, fromOverride: Option[String] = None, toOverride: Option[String] = None, pending: Boolean = false, idsToJoin: Set[String] = Set[String]()) {
  def from: String = fromOverride getOrElse cb.from

  def to: String = toOverride getOrElse cb.to

}
