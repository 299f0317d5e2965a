package oblatec.pathman.booking

import oblatec.core.time.Timeline
import oblatec.pathman.graph.NetworkEdge
import org.joda.time.DateTime

/**
 * Represents a collection of bookings and the network resource
 * usage for each [[oblatec.pathman.graph.NetworkEdge]].
 *
 * Internally, several collections with information on bookings,
 * timelines with booking telegrams and resource info per edge are kept.
 *
 * @param context the booking context
 * @param mcastTimelines internal timelines per multicast src
 * @param sessionMap internal storage of multicast sessions
 * @param orphanJoins P2MP joins that have no sessions
 * @param pendingSources P2MP src that have not yet seen a join
 * @param bookings internal storage of bookings
 * @param timeline internal timeline of bookings
 * @param _updatedBookings changed internal storage of bookings
 * @param _deletedBookings changed internal storage of bookings
 * @param edgeInfoMap internal representation of edge resource use
 */
case class BookingRegistry(context: BookingContext,
                           mcastTimelines: Map[String, Timeline[MulticastTimelineEntry]] = Map(),
                           sessionMap: Map[String,MulticastSession] = Map(),
                           orphanJoins: Map[String,ConnectionBookingP2MPJoin] = Map(),
                           pendingSources: Map[String, ConnectionBookingP2MPSource] = Map(),
                           bookings: Map[String,AllocatedConnectionBooking] = Map(),
                           timeline: Timeline[TimelineEntry] = Timeline[TimelineEntry](),
                           _updatedBookings: Map[String,AllocatedConnectionBooking] = Map(),
                           _deletedBookings: Map[String,AllocatedConnectionBooking] = Map(),
                           edgeInfoMap: Map[NetworkEdge,EdgeInfo] = Map()  )  {

  def bookingMap = bookings
  /**
   * Only the change sets are reset; bookings, timelines and edge info stay as they are.
   */
  def clearChangedBookings() = this.copy(_deletedBookings=Map(), _updatedBookings = Map())
  def updatedBookings: Iterable[AllocatedConnectionBooking] = this._updatedBookings.map(_._2)
  def deletedBookings: Iterable[AllocatedConnectionBooking] = this._deletedBookings.map(_._2)
  def size = this.bookings.size
  def numBookings = this.bookings.size
  def numValidBookings = this.bookings.foldLeft(0)((a,b)=> a +(if(b._2.path.valid) 1 else 0))
  def numInvalidBookings = this.bookings.foldLeft(0)((a,b)=> a +(if(b._2.path.valid) 0 else 1))
  def get(id: String) = this.bookings.get(id)
  def isDefinedAt(id:String) = this.bookings.isDefinedAt(id)
  def apply(id:String) = this.bookings.apply(id)
  def all = for(b <-bookings) yield b._2
  /**
   * Filters on the booking's own valid flag, whereas the counters above use path.valid.
   */
  def allImpossible: Iterable[AllocatedConnectionBooking] = for{b <- bookings if !b._2.valid } yield b._2

  /**
   * Adds a booking.
   *
   * Depending on the type of booking, this might have impact on
   * the resource use per network edge.
   *
   * @param cb the booking to be added
   * @return a copy of this with added booking data
   */
  def add(cb: AllocatedConnectionBooking) = {
    // Drops any booking already stored under this id first, without recording it as deleted. This
    // cancels the old version's edge resources and timeline entries, so re-adding an id replaces
    // it instead of booking resources twice.
    val withoutOld = this.remove(cb, false)

    val newTimeline = withoutOld.addToTimeline(cb)
    // Only a valid path books edge resources. Invalid bookings are still stored and placed on the
    // timeline.
    val newEdgeInfo = for{edge <- cb.path.edges if cb.path.valid} yield {
      // Reads from withoutOld, not this, so each edge starts from the state after the old version
      // was cancelled.
      edge -> withoutOld.info(edge).book(cb.booking)
    }
    val uBookings = withoutOld._updatedBookings + (cb.id -> cb)
    val newBookings =  withoutOld.bookings + (cb.id -> cb)

    // Entries in newEdgeInfo replace the existing ones for the same edges. All other edges keep
    // their info.
    withoutOld.copy(bookings = newBookings,
                    timeline = newTimeline,
                    _updatedBookings = uBookings,
                    edgeInfoMap = withoutOld.edgeInfoMap ++ newEdgeInfo)
  }
  /**
   * @see add
   */
  def + (cb: AllocatedConnectionBooking) =
    this.add(cb)

  /**
   * Remove a booking.
   *
   * Depending on the type of booking, this might have impact on
   * the resource use per network edge.
   *
   * @param cb the booking to be removed
   * @param flagAsDeleted whether the booking is recorded as deleted
   * @return a copy of this with removed booking data
   */
  def remove(cb: AllocatedConnectionBooking, flagAsDeleted: Boolean = true) = {
    this.removeBooking(cb.id, flagAsDeleted)
  }

  def removeBooking(id: String, flagAsDeleted: Boolean = true) = this.get(id) match {
    case Some(booking) =>
      // Mirrors add: only a valid path had booked resources, so only a valid path cancels them.
      // The stored booking is used, not the caller's, so its own path is released.
      val newEdgeInfo = for{edge <- booking.path.edges if booking.path.valid} yield {
        edge -> info(edge).cancel(booking.booking)
      }

      val newTimeline = this.removeFromTimeline(booking)
      // add passes false here, so replacing a booking is reported only as an update, not as a
      // deletion.
      val delBookings = if(flagAsDeleted) this._deletedBookings + (id -> booking) else this._deletedBookings
      val newBookings = this.bookings - id

      this.copy(bookings = newBookings,
                timeline = newTimeline,
                edgeInfoMap = edgeInfoMap ++ newEdgeInfo,
                _deletedBookings = delBookings)

    // An unknown id leaves the registry unchanged and records no deletion.
    case _ => this
  }

  /**
   * @see remove(cb)
   */
  def - (cb: AllocatedConnectionBooking) =
    this.remove(cb)

  private def addToTimeline(conn: AllocatedConnectionBooking)= {
    this.timeline +
      TimelineEntry(EntryType.conn_start, conn.booking.start, conn.id) +
      TimelineEntry(EntryType.conn_end, conn.booking.end, conn.id)
  }

  private def removeFromTimeline(conn: AllocatedConnectionBooking)= {
    // Removal matches entries by value, so it rebuilds exactly the two entries addToTimeline
    // created from the stored booking's start, end and id.
    this.timeline -
      TimelineEntry(EntryType.conn_start, conn.booking.start, conn.id) -
      TimelineEntry(EntryType.conn_end, conn.booking.end, conn.id)
  }

  /**
   *  Get all events which have occurred between two time instants, excluding the first, including the last.
   * @param start_exclusive start of search range
   * @param end_inclusive end point of search range
   * @return events in this range
   */
  def getEvents(start_exclusive: DateTime, end_inclusive: DateTime) : Traversable[TimelineEntry] =
    // The false and true flags give an exclusive start and an inclusive end, as documented above.
    this.timeline.getRange(start_exclusive, end_inclusive, false, true)

  /**
   * Adds a P2MP ConnectionBooking join without a known session (a likely outcome of random event order).
   *
   * @param cb the booking to be added
   * @return a copy of this with added booking data
   */
  def addOrphan(cb: ConnectionBookingP2MPJoin) : BookingRegistry = {
    // Keyed by id, so a join with an existing id replaces the earlier one.
    this.copy(orphanJoins = orphanJoins + (cb.id -> cb))
  }

  /**
   * Removes a P2MP ConnectionBooking join without a known session (a likely outcome of random event order).
   *
   * @param cb the orphaned join to be removed
   * @return a copy of this with removed booking data
   */
  def removeOrphan(cb: ConnectionBookingP2MPJoin) : BookingRegistry = {
    this.copy(orphanJoins = orphanJoins - cb.id)
  }

  def addPendingSource(conn: ConnectionBookingP2MPSource) : BookingRegistry = {
    this.copy(pendingSources = pendingSources + (conn.id -> conn))
  }

  def removePendingSource(id: String) : BookingRegistry = {
    this.copy(pendingSources = pendingSources - id)
  }

  /**
   * Add a multicast session.
   *
   * @param session the session
   * @return a copy of this with added data
   */
  def + (session: MulticastSession): BookingRegistry = {
    val sm = sessionMap + (session.id -> session)

    val tm = getOrCreateTimeline(session.srcId)
    val t1 = tm add MulticastTimelineEntry(MulticastEntryType.multicast_start, session.start, session.id)
    val t2 = t1 add MulticastTimelineEntry(MulticastEntryType.multicast_end, session.end, session.id)

    this.copy(sessionMap = sm,
      mcastTimelines = mcastTimelines + (session.srcId -> t2))
  }

  /**
   * Remove a multicast session.
   *
   * @param session the session
   * @return a copy of this with removed data
   */
  def - (session: MulticastSession): BookingRegistry = {
    val sm = sessionMap - session.id

    mcastTimelines.get(session.srcId) match {
      case Some(timeline) =>
        // The entries are matched by value, so start and end must be the same as when the session
        // was added.
        val t1 = timeline.remove(MulticastTimelineEntry(MulticastEntryType.multicast_start, session.start, session.id))
        val t2 = t1.remove(MulticastTimelineEntry(MulticastEntryType.multicast_end, session.end, session.id))

        this.copy(sessionMap = sm,
          mcastTimelines = mcastTimelines + (session.srcId -> t2))

      // If the source has no timeline, the registry is returned unchanged, including sessionMap.
      case _ => this
    }
  }

  /**
   * Multicast Sessions are points in time when the media begins and ends to flow through the network.
   * For leaves to be able to join a multicast group iniaited by a root node,
   * a multicast session on the network path is created to allow for multicast routing.
   *
   * A session is a means to determine which resources are available to leaves for joining a group
   * and how the group will behave when leaves join.
   *
   * They "belong" to source and need to allow for traffic from the root to reach the leaves.
   *
   * This method attemps to retrieve the session that a connection booking fits in.
   *
   * @param cb the connection booking
   * @return the session if one is defined, None otherwise
   */
  def getSession(cb: ConnectionBooking) : Option[MulticastSession] = {
    mcastTimelines.get(cb.from) match {
      case Some(timeline) =>
        // A booking fits a session only if the start found before cb.start and the end found after
        // cb.end carry the same session id. For example, with a session S from 10 to 20, a booking
        // from 12 to 18 gets S. A booking from 12 to 25, whose next end belongs to another
        // session, gets None.
        val prevStart = timeline.getPrevious(cb.start, true).find(_.tp == MulticastEntryType.multicast_start)
        val nextEnd = timeline.getNext(cb.end, true).find(_.tp == MulticastEntryType.multicast_end)
        if(prevStart.isDefined && nextEnd.isDefined) {
          val s = prevStart.get.mcastSessionId
          val s1 = nextEnd.get.mcastSessionId
          if(s == s1) {
            sessionMap.get(prevStart.get.mcastSessionId)
          }
          else {
            None
          }
        }
        else {
          None
        }
      case _ => None
    }
  }

  def getSession(uuid: String): Option[MulticastSession] = {
    this.sessionMap.get(uuid)
  }

  /**
   * Checks if a connection is still possible within a multicast session.
   * MulticastTimelineEntry' points in time must not interfere with already
   * established sessions.
   *
   * It is possible to perform timeline adaptation within a session but not beyond
   * its boundaries.
   *
   * @param mc the established session
   * @return true if no collisions were detected, false otherwise
   */
  def validateSession(mc: MulticastSession) : Boolean = {
    mcastTimelines.get(mc.srcId) match {
      case Some(timeline) =>
        // Any entry of this source inside the session's span is a collision.
        val range = timeline.getRange(mc.start, mc.end, false, false)
        if(range.size != 0) {
          false
        }
        else {
          val prev = timeline.getPrevious(mc.start, true)
          // A start immediately before the session means it would sit inside another session of
          // the same source.
          if(prev.isEmpty || prev.exists(p => p.tp == MulticastEntryType.multicast_end)) {
            // if no events exist before our start, or if an end event precedes it, then we're ok
            val next = timeline.getNext(mc.end, true)
            // Likewise, an end just after mc.end would mean an open session encloses this one.
            next.isEmpty || next.exists(p => p.tp == MulticastEntryType.multicast_start)
          }
          else {
            false
          }
        }
      // A source with no timeline has no sessions yet, so nothing can collide.
      case _ => true
    }
  }

  // common functionality for adding, removing and updating edge info
  def updateEdgeInfo(edge: NetworkEdge) = {
    val newMap = edgeInfoMap.get(edge) match {
      // Keeps the existing resource usage and only swaps in the given edge. Unknown edges get a
      // fresh EdgeInfo.
      case Some(oldinfo) => edgeInfoMap + ( edge -> oldinfo.copy(edge = edge) )
      case None =>          edgeInfoMap + ( edge -> new EdgeInfo(edge) )
    }
    this.copy(edgeInfoMap = newMap)
  }
  def removeEdgeInfo(edge: NetworkEdge) =
    this.copy(edgeInfoMap = edgeInfoMap - edge)

  def info(edge: NetworkEdge) =
    // An absent edge yields a fresh EdgeInfo without storing it. add and removeBooking store the
    // result.
    if( edgeInfoMap.isDefinedAt(edge) ) edgeInfoMap(edge) else EdgeInfo(edge)

  private def getOrCreateTimeline(srcId: String) = {
    this.mcastTimelines.get(srcId).getOrElse(Timeline[MulticastTimelineEntry]())
  }
}
