package oblatec.pathman.graph

import oblatec.core.time.TimeInterval
import oblatec.pathman.booking.ConnectionBooking

/**
 * NO_LIMIT evaluates to 65535, the largest unsigned 16-bit value.
 */
object EdgeProperties {
  /** signals that there is essentially no limit to the capacity of this edge */
  val NO_LIMIT = (1 << 16) - 1
}

/** additional information and active edge properties */
case class EdgeProperties(
  /** the weight of the edge signalling e.g. latency */
  weight: Long = 1,
  /** the maximum capacity of the edge signalling how many connections can be mapped onto this */
  capacity: Int = 1,
  /** specifies whether this edge is usable, i.e. it can be mapped upon */
  active: Boolean = true,
  /** stores active maintenance timeframes */
  maintenance: Iterable[MaintenanceEntry] = Seq()) {

  /**
   * A booking hits maintenance when any maintenance interval overlaps its interval; with no
   * entries this is always false.
   */
  def hitsMaintenance(c: ConnectionBooking): Boolean =
    maintenance.exists(m => m.interval overlapsWith c.interval)

  def hasMaintenance : Boolean = !maintenance.isEmpty

}

/** describes a time frame in which the parent edge will be out of order */
case class MaintenanceEntry(interval: TimeInterval, reason: String = "", user: String = "")
