/*
 * Wraps a stored legacy connection document in a booking object. The booking class is chosen from
 * the document's internal type string.
 */
package oblatec.pathman.legacy

import oblatec.core.persist.PersistenceManager.DocumentWithIdLike
import oblatec.core.db.model.legacy.Connection
import oblatec.pathman.booking.ConnectionBooking

object ConnectionBookingFactory {
  val RpPattern = "^(EX|MX|VX).*".r

  def makeConnectionBooking(doc: DocumentWithIdLike[Connection]): ConnectionBooking = doc.doc.internalType match {
    case "p2p" => {
      new LegacyConnectionBookingP2P(doc)
    }

    case "p2mp-join" => {
      new LegacyConnectionBookingP2MPJoin(doc)
    }

    case "p2mp-src" => {
      new LegacyConnectionBookingP2MPSource(doc)
    }

    // An internal type other than "p2p", "p2mp-join" or "p2mp-src", such as a misspelled value,
    // throws here instead of returning a booking.
    case _ => throw new RuntimeException(s"Illegal connection internal type: ${doc.doc.internalType}")
  }
}
