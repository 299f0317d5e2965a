package oblatec.pathman.booking

import oblatec.pathman.graph._

/** Responsible for computing paths for multicast connections */
class MulticastSessionManager(val graph: NetworkGraph, val context: BookingContext) {
  /** Book a new p2m source or update an existing one */
  def book(conn: ConnectionBookingP2MPSource, routingControl: RoutingOptions) {
    /* Invalidate and update the multicast session.

       Cases:
       a) There was no pending connection before (n/a --> valid)
       b) There was a pending connection with different id (invalid --> valid)
       c) There was a pending connection with the same id (invalid/old --> update)
    */
    val oldBooking = context.registry.get(conn.id)
    val oldSession = for {
      abooking <- oldBooking
      sessionId <- abooking.multicastSession
      session <- context.registry.getSession(sessionId)
    } yield session

    var sess = oldSession match {
      case Some(session) =>
        // Remove the old session, reuse object
        context.registry -= session
        session.copy(sourceBooking = conn)
      case None =>
        MulticastSession(conn)
    }

    val sessionValid = context.registry.validateSession(sess)

    if (!sessionValid) {
      // The session could not be validated, the source stays pending
      context.registry += AllocatedConnectionBooking(conn, multicastSession=Some(sess.id))
      context.registry = context.registry.addPendingSource(conn)

      // make all join bookings pending as well
      sess.joinBookings foreach { item =>
        book(item._2)
      }
    } else {
      // Session is valid. Compute a path for the source
      val previousOrphans = context.registry.orphanJoins

      // These options stay on the shared context after this call returns.
      context.externalRoutingOptions = routingControl

      /* Compute a path starting from the leaf */
      val path = graph.pathToRP(conn.from, context.filter(_, conn))

      /* Compute RP point, we assume all valid paths start at the same RP.

         There may be non-valid paths that start at non-synchronized RPs but there is nothing we can do about it
      */
      val rpNode = if (path.valid) Some(path.edges.last.to.id) else None
      // An invalid path leaves the rendezvous point empty, and the joins booked later will then
      // get no path.
      sess = sess.copy(rendezvousPoint=rpNode)
      context.registry += AllocatedConnectionBooking(conn, path, multicastSession=Some(sess.id))
      context.registry += sess

      // Joins are re-booked here only when the source was booked before.
      if (oldBooking.isDefined) {
        // If the multicast group was updated, re-book its joins, preferring the edges they already use
        for (item <- sess.joinBookings) {
          // A join with no booking, or with an invalid one, gets no preferred edges.
          val edges = context.registry.get(item._1) map { ab => if (ab.valid) ab.path.edges else Seq() }
          book(item._2, RoutingOptions(edges getOrElse Seq()))
        }
      }

      /** Recompute previously orphan joins */
      previousOrphans foreach { item => book(item._2) }
   }
  }

  /** Given a connection booking finds a corresponding multicast session */
  def getSession(cb: ConnectionBooking) = context.registry.getSession(cb)

  def getSession(id: String) = context.registry.sessionMap.get(id)

  def validateSession(mc: MulticastSession) = context.registry.validateSession(mc)

  /** Book a p2mp leaf node */
  def book(conn: ConnectionBookingP2MPJoin, routingControl: RoutingOptions=RoutingOptions.Default) {
    val previousSession = for {
      abooking   <- context.registry.get(conn.id)
      sessionId  <- abooking.multicastSession
      session    <- context.registry.getSession(sessionId)
    } yield session

    val newSession = context.registry.getSession(conn)

    // If there is a multicast session assigned
    newSession match {
      case Some(session) =>
        // Only a source booked with a valid path sets a rendezvous point, so an undefined point
        // means the source is pending or unroutable.
        val sourceValid = session.rendezvousPoint.isDefined

        if (sourceValid) {
          // Remove the booking from the list of orphans
          context.registry = context.registry.removeOrphan(conn)
          val oldBooking = context.registry.get(conn.id)

          val newBooking =
          oldBooking match {
            // if forceReroute is set, skip this
            case Some(old) if old.valid && previousSession == newSession && old.booking == conn && !routingControl.forceReroute =>
              // Nothing to do, no change in routing
              old.copy(booking = conn)
            case _ =>
              context.externalRoutingOptions = routingControl
              // Preferring edges already used by other joins of the session lets this join share
              // them.
              context.internalRoutingOptions = RoutingOptions(edgesToPrefer = usedJoinEdges(session).toSeq)

              // Temporarily block all other bookings to avoid loops
              val connectionsInGroup = session.joinBookings map { _._2 }
              // The ignore list is swapped in only for the path search and put back afterwards, so
              // later bookings see the list as it was before this join.
              val lastConnectionsToIgnore = context.connectionsToIgnore
              // Converting through a set drops joins that were already on the ignore list.
              val connectionsToIgnore = (lastConnectionsToIgnore ++ connectionsInGroup).toSet.toList
              context.connectionsToIgnore = connectionsToIgnore

              val path = graph.shortestPath(session.rendezvousPoint.get, conn.to, context.filter(_, conn))

              context.connectionsToIgnore = lastConnectionsToIgnore

              AllocatedConnectionBooking(conn, path, multicastSession=Some(session.id))
          }

          context.registry += newBooking
          // book returns a new session value, which must be stored back to record the join.
          context.registry += session.book(conn)
        } else {
          // book without a path; the join is kept in the session, so re-booking the source books it again
          val path = NetworkPathResult(error_msg = "No RP point found", status = StatusRpNotFound)
          context.registry += AllocatedConnectionBooking(conn, path, multicastSession=Some(session.id))
          context.registry += session.book(conn)
        }
      case None =>
        context.registry += AllocatedConnectionBooking(conn, NetworkPathResult(error_msg = "Missing multicast source", status = StatusMcSessionNotStarted), true)
        context.registry = context.registry.addOrphan(conn)
    }
    // Once the join has been booked in its new session, or made an orphan, it is removed from the
    // session it was in before. It stays if both sessions are the same.
    if (previousSession != newSession) {
      previousSession match {
        case Some(session) =>
          context.registry += session.cancel(conn)
        case None =>
      }
    }
  }

  def cancel(conn: ConnectionBookingP2MPSource) {
    // Remove the session object
    val previousSession = for {
      abooking <- context.registry.get(conn.id)
      sessionId <- abooking.multicastSession
      session <- context.registry.getSession(sessionId)
    } yield session

    previousSession match {
      case Some(session) =>
        context.registry -= session
        session.joinBookings foreach { item => book(item._2) } // All bookings become pending sessions
      case _ =>
    }
    // This runs even when no session was found, so pending and booked entries for the id are
    // always cleared.
    context.registry = context.registry.removePendingSource(conn.id).removeBooking(conn.id)
  }

  def cancel(conn: ConnectionBookingP2MPJoin) {
    val previousSession = for {
      abooking <- context.registry.get(conn.id)
      sessionId <- abooking.multicastSession
      session <- context.registry.getSession(sessionId)
    } yield session

    // Remove the join booking from the session
    previousSession match {
      case Some(session) =>
        // Re-generate a new session object to remove the join
        context.registry += session.cancel(conn)
      case None =>
    }
    // This runs even when the join had no session.
    context.registry = context.registry.removeOrphan(conn).removeBooking(conn.id)
  }

  /**
    * Computes a set of edges which are currently used by join bookings
    * */
  def usedJoinEdges(session: MulticastSession) : Set[NEdge[NNode]] = {
    val conns = for (
      conn <- session.joinBookings;
      booking <- context.registry.get(conn._1) if booking.valid
    ) yield booking

    // Edges shared by several joins appear once in the set.
    conns.flatMap(_.path.edges).toSet
  }

  /** Create a multicast session. This function may be used to pre-fill multicast sessions in order to
    * guarantee certain paths for join bookings. Session created this way will be "pending" i.e. with no rendezvous
    * point computed
    */
  def createSession(cb: ConnectionBookingP2MPSource) : MulticastSession =
    createSession(MulticastSession(cb))

  def createSession(mc: MulticastSession): MulticastSession = {
    context.registry += mc
    mc
  }

  /** Remove a multicast session. This function will remove an existing multicast session
   */
  def cancelSession(cb: ConnectionBooking) {
    context.registry.getSession(cb) match {
      case Some(session) =>
        context.registry -= session
      case None =>
    }
  }

  def dumpTimelines {
  }
}
