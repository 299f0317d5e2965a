/*
 * Start and end markers for multicast sessions, kept separate from connection markers.
 */
package oblatec.pathman.booking

trait MulticastEntryType
object MulticastEntryType {
  case object multicast_start extends MulticastEntryType
  case object multicast_end extends MulticastEntryType
}
