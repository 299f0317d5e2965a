package oblatec.pathman.legacy

import collection.mutable.HashMap

/**
 * A "hash map with a default value"
 *
 * This map returns "0" as default value.
 *
 */
class EndpointCountMap extends HashMap[String, Int] {
  /**
   * Unknown keys read as 0 through apply, so counters can be incremented without a prior put.
   */
  override def default(a : String) : Int = { 0 }
}
