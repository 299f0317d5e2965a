/*
 * Exposes a legacy connection document's fields under booking-style names and maps its stored
 * state onto the booking state values.
 */
package oblatec.pathman.legacy

import oblatec.pathman.booking.ConnectionBooking.State
import oblatec.core.persist.PersistenceManager.DocumentWithIdLike
import oblatec.core.db.model.legacy.Connection
import org.joda.time.DateTime

class LegacyConnectionBooking(val legacyConnection: DocumentWithIdLike[Connection]) {
  val id = legacyConnection.id
  val pid = legacyConnection.doc.humanReadableServiceId
  val from = legacyConnection.doc.strFeedName
  val to = legacyConnection.doc.strSinkName
  /**
   * Only the first entry of each of the stored start and end lists sets the booking's time
   * interval.
   */
  val start : DateTime = legacyConnection.doc.start head
  val end : DateTime = legacyConnection.doc.end head
  val fromId = legacyConnection.doc.strFeed
  val toId = legacyConnection.doc.strSink
  val name = legacyConnection.doc.name
  val profile = new LegacyConnectionProfile
  /**
   * Only four stored states are listed, so any other value raises a MatchError when the booking is
   * built.
   */
  val state = legacyConnection.doc.state match {
    case Connection.State.scheduled => State.scheduled
    case Connection.State.active => State.active
    case Connection.State.ended => State.ended
    case Connection.State.canceled => State.canceled
  }
}
