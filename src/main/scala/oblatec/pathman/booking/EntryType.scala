/*
 * Two markers, for a connection start and end, that tag timeline entries.
 */
package oblatec.pathman.booking

trait EntryType
object EntryType {
  case object conn_start extends EntryType
  case object conn_end extends EntryType
}
