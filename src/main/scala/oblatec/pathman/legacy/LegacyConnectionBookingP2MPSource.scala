/*
 * Joins the legacy connection wrapper with point-to-multipoint source booking behaviour; the
 * factory creates it for "p2mp-src" documents.
 */
package oblatec.pathman.legacy

import oblatec.pathman.booking.ConnectionBookingP2MPSource
import oblatec.core.persist.PersistenceManager.DocumentWithIdLike
import oblatec.core.db.model.legacy.Connection

class LegacyConnectionBookingP2MPSource(protected val lc: DocumentWithIdLike[Connection])
  extends LegacyConnectionBooking(lc) with ConnectionBookingP2MPSource
