/*
 * A timeline event that records a multicast session's start or end at a time.
 */
package oblatec.pathman.booking

import oblatec.core.time.TimelineEvent
import org.joda.time.DateTime

case class MulticastTimelineEntry(tp: MulticastEntryType, time: DateTime, mcastSessionId: String) extends TimelineEvent
