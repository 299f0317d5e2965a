package oblatec.pathman.booking

import com.github.nscala_time.time.Imports._

import oblatec.pathman.graph._

/** Allocated booking, wrapping user requested connection booking
  * and containing routing details 
  */
case class AllocatedConnectionBooking(booking: ConnectionBooking,
                                      path: NetworkPathResult = NetworkPathResult(),
                                      pending: Boolean = false,
                                      multicastSession: Option[String] = None) {
  def id = booking.id
  def error_msg = path.error_msg
  def valid = path.valid
}

/**
 * Ids are taken from the wrapped bookings; an empty default means nothing changed.
 */
case class BookingChangeInfo(updated: Iterable[AllocatedConnectionBooking] = Seq(),
                             deleted: Iterable[AllocatedConnectionBooking] = Seq()) {
  def isChanged = hasUpdates || hasDeletes
  def hasUpdates = ! updated.isEmpty
  def hasDeletes = ! deleted.isEmpty
  def updatedIds = updated.map(_.id)
  def deletedIds = deleted.map(_.id)
}

/**
 * Counters add the size of each event set, so they count edges or nodes, not events.
 */
class BookingManagerStats {
  var edgeAdds      = 0
  var edgeUpdates   = 0
  var nodeAdds      = 0
  var nodeUpdates   = 0
  var edgeRemoves   = 0
  var nodeRemoves   = 0
}

/** Network graph, receiving network graph events and booking requests,
  * performing routing 
  */
class BookingManager extends NetworkGraphEventListenerLike
{
  val defRoutingOptions = RoutingOptions()

  private val stats = new BookingManagerStats

  private val context = new BookingContext

  def registry = context.registry

  val graph = new NetworkGraph(context, this)

  private val multicastSessionManager = new MulticastSessionManager(graph, context)

  def numBookings: Int =
    registry.numBookings

  def numValidBookings: Int =
    registry.numValidBookings

  def numInvalidBookings: Int =
    registry.numInvalidBookings

  def allBookings: Iterable[AllocatedConnectionBooking] =
    registry.all

  def bookings(ids: Iterable[String]): Iterable[AllocatedConnectionBooking] =
    ids.flatMap(registry.get(_))

  def booking(id: String): Option[AllocatedConnectionBooking] =
    registry.get(id)

  def booking(cb: ConnectionBooking): Option[AllocatedConnectionBooking] =
    registry.get(cb.id)

  def impossibleBookings: Iterable[AllocatedConnectionBooking] =
    registry.allImpossible

  def numEdgeStateConnectionReferences: Int = {
    // A booking that spans several states of an edge's timeline, or several edges, is counted once
    // per state.
    graph.edges.foldLeft(0)((last, edge) => {
      last + context.info(edge).timeline.toList.foldLeft(0)((acc, state) => 
        acc + state.bookings.size
      )
    })
  }

  /** Retrieve network events that occur between the specified start time
    * (exclusive) and end time (inclusive).
    */
  def getEvents(start_exclusive: DateTime, end_inclusive: DateTime): Traversable[TimelineEntry] = {
    registry.getEvents(start_exclusive, end_inclusive)
  }

  /** Resolve full network path that includes a primary source path and a receiver p2p path */ 
  def pathFor(c: ConnectionBooking, includeSource: Boolean): Option[NetworkPath] = {
    pathFor(c.id, includeSource)
  }

  /** Resolve full network path that includes a primary source path and a receiver p2p path */ 
  def pathFor(id: String, includeSource: Boolean = false, validOnly: Boolean = false): Option[NetworkPath] = {
    registry.get(id).filter(_.valid || !validOnly) match {
      case Some(wrapper) =>
        wrapper.booking match {
          // A join's full path is the source's path followed by its own. None is returned if the
          // session, the source booking or a valid source path is missing.
          case _: ConnectionBookingP2MPJoin if includeSource =>
            val sourceBooking = wrapper.multicastSession.flatMap(sessionId => {
              multicastSessionManager.getSession(sessionId).map(session => {
                  (session, session.sourceBooking)
                }).flatMap { case (session, sourceBooking) => booking(sourceBooking) }
              })
            sourceBooking match {
              case Some(source) if source.valid => Some(source.path + wrapper.path)
              case _ => None 
            }
          case _ => Some(wrapper.path)
        }
      case _ => None 
    }
  }

  /** Check if timelines are all empty */
  def allTimelinesEmpty: Boolean = {
    // True when no state holds a booking, even if timelines still contain states.
    numEdgeStateConnectionReferences == 0
  }

  /** Book connection with specified routing options */
  def book(conn: ConnectionBooking, routing: RoutingOptions = defRoutingOptions): BookResult = {
    book(List((conn, routing)))
  }

  /** Book a list of connections, no cross connection routing optimization */
  def bookMulti(conns: Iterable[ConnectionBooking]): BookResult =
    book(conns.map(c => (c, RoutingOptions.Default)))

  /** Run f and collect the bookings it updated and deleted */
  def getBookingChanges[A](f: BookingManager => A): (BookingChangeInfo, A) = {
    // Clears change tracking so the returned BookingChangeInfo covers only what f changed; book
    // also clears it, so f should make a single book or cancel call.
    context.registry = registry.clearChangedBookings()
    val res = f(this)
    (BookingChangeInfo(registry.updatedBookings, registry.deletedBookings), res)
  }

  /** Book a list of connections, with detailed routing options for each */
  def book(conns: Iterable[(ConnectionBooking, RoutingOptions)]): BookResult = {
    // Resets change tracking so that updatedBookings after the loop reports only what this call
    // touched.
    context.registry = registry.clearChangedBookings()
    context.resetRouting
    // Computed before the loop, so it reflects the registry as it was before this call: requested
    // bookings that are already registered and not pending.
    context.connectionsToIgnore = conns.map(x => x._1).filter(c => {
      registry.isDefinedAt(c.id) && registry(c.id).pending == false
    })

    for ((conn, routingCtl) <- conns) {
      conn match {
        case p2p: ConnectionBookingP2P => {
          // The context is shared across iterations, so both option sets are reassigned for every
          // P2P request; multicast requests go to the session manager with their own options
          // instead.
          context.internalRoutingOptions = defRoutingOptions
          context.externalRoutingOptions = routingCtl

          val path = graph.shortestPath(conn.from, conn.to, context.filter(_, conn))
          context.registry = context.registry + AllocatedConnectionBooking(conn, path)
        }
        case source: ConnectionBookingP2MPSource =>
          multicastSessionManager.book(source, routingCtl)
        case join: ConnectionBookingP2MPJoin =>
          multicastSessionManager.book(join, routingCtl)
      }
    }

    val updatedBookings = registry.updatedBookings
    // An empty update set gives ok = true. With 3 updated bookings of which 1 is invalid, ok is
    // false and msg reads "1 bookings failed".
    val ok = updatedBookings.foldLeft(true)(_ && _.valid)
    val num_failed = updatedBookings.foldLeft(0)((a, booking) => a + (if (booking.valid) 0 else 1))
    val msg = if (!ok) {
      s"${num_failed} bookings failed"
    } else {
      ""
    }
    BookResult(
      GenericResult(ok, msg),
      updatedBookings.map(b => (b.id, b.path.status)).toMap
    )
  }

  /** Attempt to re-book currently impossible bookings */
  def rebookInvalid(): Int = {
    // Captured before rebooking. With 5 impossible before and 2 invalid after, the result is 3;
    // numInvalidBookings counts every invalid booking, not only these.
    val impossible = impossibleBookings
    impossibleBookings.foreach(b => book(b.booking))
    impossible.size - numInvalidBookings
  }

  /** Cancel booking corresponding to specified connection */
  def cancel(conn: ConnectionBooking): CancelResult =
    cancel(List(conn))

  /** Cancel booking corresponding to specified connection identifier */
  def cancelById(id: String): CancelResult =
    cancelById(List(id))

  /** Cancel bookings corresponding to specified connections */
  def cancel(conns: Iterable[ConnectionBooking]): CancelResult = 
    cancelById(conns.map(_.id))

  /** Cancel bookings corresponding to specified connection identifiers */
  def cancelById(ids: Iterable[String]): CancelResult = {
    // Unknown IDs are skipped silently, and the result always reports success.
    context.registry = registry.clearChangedBookings()
    ids.foreach(id => {
      registry.get(id).map(_.booking) match { // booking exists?
        case Some(source: ConnectionBookingP2MPSource) =>
          multicastSessionManager.cancel(source)
        case Some(join: ConnectionBookingP2MPJoin) =>
          multicastSessionManager.cancel(join)
        case Some(booking: ConnectionBookingP2P) =>
          context.registry = registry.removeBooking(booking.id)
        case _ => 
      }
    })
    CancelResult(GenericResult(true, ""))
  }

  /** Cancel all expired bookings */
  def cancelExpired(time_now: DateTime): CancelResult =
    // A booking whose end equals time_now is not yet expired.
    cancel(registry.all.map(_.booking).filter(_.end < time_now))

  def validate(conn: ConnectionBooking): BookResult = {
    validate(List(conn))
  }

  def validate(conns: List[ConnectionBooking]): BookResult = {
    // The registry is an immutable value replaced on every change, so restoring this snapshot
    // undoes the registry effects of the trial booking.
    val startRegistry = context.registry
    val res = bookMulti(conns)
    context.registry = startRegistry
    res
  }

  /** Compact all timelines */
  def compact() = {
    graph.edges.foreach(x => context.registry = registry.copy(edgeInfoMap = registry.edgeInfoMap + (x -> context.info(x).compact)))
  }

  /** Return textual dump of entire network graph */
  def dumpGraphEdges(showAll: Boolean = true): String = {
    val s = StringBuilder.newBuilder
    s ++= "Graph dump:\n"
    s ++= "=======================================================\n"
    graph.edges.foreach(edge => {
      // With showAll false, edges whose timelines are empty are left out.
      if(context.info(edge).timeline.size > 0 || showAll == true) {
        s ++= "  EDGE: " + edge.id.toString + "\n"
        s ++= "    <" + edge.from.id + "> -> <" + edge.to.id +  ">\n"
        val events = context.info(edge).timeline.toList

        val msg = if(events.isEmpty) "[Empty]" else ""
        s ++= s"    Timeline: ${msg}\n"

        events.foreach(state => {
          // Every dumped state is sanity-checked, so a dump can also surface timeline
          // inconsistencies.
          state.checkSanity()
          s ++= s"    ${state.time}:\n"
          if(state.bookings.size == 0) {
            s ++= s"      (Empty)\n"
          }
          state.bookings.toList.foreach(c => 
            s ++= s"      Connection: ${c.id}   ${c.from} -> ${c.to}   ${c.start} : ${c.end}\n"
          )
        })
      }
    })
    s.toString
  }

  /** Compute set of IDs of connections affected by a collection of edges */
  def affectedConnectionBookingIds(edges: Set[NetworkEdge]): Set[String] = {
    // The Set result removes IDs shared by several edges or states.
    edges.flatMap(e => {
      val states = context.info(e).timeline.toList
      states.flatMap(_.bookings.toIdList)
    })
  }

  def affectedConnectionBookings(edge: NetworkEdge, start: DateTime, end: DateTime): Iterable[AllocatedConnectionBooking] = {
    context.info(edge)
      .affectedBookings(start,end)
      .flatMap(e => booking(e.id))
  }

  /** Attempt re-validate the specified collection of connections,
    * using the connection's previous routing as a routing hint
    */
  private def revalidateConnections(connIds: Iterable[String]): BookResult = {
    // Each booking's current path becomes the preferred route, with forceReroute set. Invalid
    // bookings are left for rebookInvalid.
    val connectionBookingRequest =
      connIds
        .flatMap(registry.get(_))
        .filter(_.valid) // only revalidate currently valid bookings
        .map(abooking => (abooking.booking, 
            RoutingOptions(abooking.path, forcePreferred = true, forceReroute = true)
          ))
    book(connectionBookingRequest)
  }

  /** Process edge update 
    * 1. update edge graph information
    * 2. attempt to re-route affected connection bookings
    */
  override def onEdgeUpdate(edges: Set[NetworkEdge]): Unit = {
    stats.edgeUpdates += edges.size
    edges.foreach(e => context.updateEdgeInfo(e))

    // Edge info is updated first, so re-routing sees the new edge state.
    revalidateConnections(affectedConnectionBookingIds(edges))
  }

  /** Process edge removal
    * 1. attempt to re-route affected bookings
    * 2. remove any remaining booking references and then the edge info itself
    */
  override def onEdgeRemove(edges: Set[NetworkEdge]) = {
    stats.edgeRemoves += edges.size

    // Re-book affected connections
    revalidateConnections(affectedConnectionBookingIds(edges))

    // Remove any remaining references
    edges.foreach(edge => {
      context.removeEdgeInfo(edge)
    })
  }

  override def onEdgeAdd(edges: Set[NetworkEdge]) = {
    stats.edgeAdds += edges.size
  }

  override def onNodeAdd(nodes: Set[NetworkNode]) = {
    stats.nodeAdds += nodes.size
  }

  override def onNodeUpdate(nodes: Set[NetworkNode]) = {
    stats.nodeUpdates += nodes.size
  }

  override def onNodeRemove(nodes: Set[NetworkNode]) = {
    stats.nodeRemoves += nodes.size
  }
}
