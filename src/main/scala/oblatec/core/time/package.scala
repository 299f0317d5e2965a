/*
 * Cuts a millisecond-keyed TreeMap to the entries between two DateTimes, with each bound inclusive
 * or exclusive as the flags ask.
 */
package oblatec.core

import scala.collection.immutable.TreeMap
import org.joda.time.DateTime

package object time {
  private[time] def slice[V](m: TreeMap[Long, V], from: DateTime, to: DateTime, fromInclusive: Boolean, toInclusive: Boolean): TreeMap[Long, V] = {
    val lo = if (fromInclusive) m.from(from.getMillis) else m.from(from.getMillis + 1)
    if (toInclusive) lo.to(to.getMillis) else lo.until(to.getMillis)
  }
}
