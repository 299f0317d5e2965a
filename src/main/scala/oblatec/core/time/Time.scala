package oblatec.core.time

import scala.collection.immutable.TreeMap
import scala.concurrent.duration._
import akka.actor.{Actor, Props}
import org.joda.time.DateTime

/** Anything placed on a timeline at a point in time. */
trait TimelineEvent {
  def time: DateTime
}

case class TimeInterval(start: DateTime, end: DateTime) {
  /** Half-open intervals: touching ends do not overlap. */
  def overlapsWith(other: TimeInterval): Boolean =
    start.isBefore(other.end) && other.start.isBefore(end)
}

/** Immutable timeline holding any number of events per point in time. */
case class Timeline[T <: TimelineEvent](entries: TreeMap[Long, List[T]] = TreeMap[Long, List[T]]()) {
  /** An equal event already there is not added again. */
  def add(e: T): Timeline[T] = {
    val t = e.time.getMillis
    val list = entries.getOrElse(t, Nil)
    if (list.contains(e)) this else copy(entries = entries + (t -> (list :+ e)))
  }

  /** Removes an equal event. */
  def remove(e: T): Timeline[T] = {
    val t = e.time.getMillis
    entries.get(t) match {
      case Some(list) =>
        val rest = list.diff(List(e))
        copy(entries = if (rest.isEmpty) entries - t else entries + (t -> rest))
      case None => this
    }
  }

  def +(e: T) = add(e)
  def -(e: T) = remove(e)

  def getRange(from: DateTime, to: DateTime, fromInclusive: Boolean, toInclusive: Boolean): List[T] =
    slice(entries, from, to, fromInclusive, toInclusive).values.flatten.toList

  /** The events at the latest time before (or at, if inclusive) the given time. */
  def getPrevious(time: DateTime, inclusive: Boolean): List[T] = {
    val before = if (inclusive) entries.to(time.getMillis) else entries.until(time.getMillis)
    before.lastOption.map(_._2).getOrElse(Nil)
  }

  /** The events at the earliest time after (or at, if inclusive) the given time. */
  def getNext(time: DateTime, inclusive: Boolean): List[T] = {
    val after = if (inclusive) entries.from(time.getMillis) else entries.from(time.getMillis + 1)
    after.headOption.map(_._2).getOrElse(Nil)
  }

  def toList: List[T] = entries.values.flatten.toList
  def size: Int = entries.values.map(_.size).sum
}

/** Immutable timeline with one state per point in time; a state holds until the next one. */
class TimelineSimple[T <: TimelineEvent](val states: TreeMap[Long, T] = TreeMap[Long, T]()) {
  /** The state in force at the given time: the latest one at or before it. */
  def getPrevious(time: DateTime): Option[T] = states.to(time.getMillis).lastOption.map(_._2)

  def getRange(from: DateTime, to: DateTime, fromInclusive: Boolean = true, toInclusive: Boolean = false): List[T] =
    slice(states, from, to, fromInclusive, toInclusive).values.toList

  /** Adds the given states, each replacing one at the same time. */
  def add(list: Iterable[T]): TimelineSimple[T] =
    new TimelineSimple(states ++ list.map(s => s.time.getMillis -> s))

  def toList: List[T] = states.values.toList
  def size: Int = states.size
}

object TimeEvents {
  /** Published on the event stream by TimeProvider. */
  case class Time(time: DateTime)
}

/** Publishes the current time on the event stream every second. */
class TimeProvider extends Actor {
  import context.dispatcher
  val ticks = context.system.scheduler.schedule(1.second, 1.second, self, TimeProvider.Tick)

  override def postStop() = ticks.cancel()

  def receive = {
    case TimeProvider.Tick => context.system.eventStream.publish(TimeEvents.Time(DateTime.now))
  }
}

object TimeProvider {
  case object Tick
  def props = Props[TimeProvider]
}
