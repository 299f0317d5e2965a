/*
 * A timeline event that pairs a time with a connection start or end marker and a cb_id string.
 */
package oblatec.pathman.booking

import oblatec.core.time.TimelineEvent
import org.joda.time.DateTime

case class TimelineEntry(tp: EntryType, time: DateTime, cb_id: String) extends TimelineEvent
