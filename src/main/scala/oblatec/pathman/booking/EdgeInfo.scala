package oblatec.pathman.booking

import oblatec.pathman.graph.NetworkEdge
import oblatec.core.time.TimelineSimple
import com.github.nscala_time.time.Imports._

/**
 *
 * Edge with knowledge about events / bookings
 *
 * @param edge The underlying edge object
 * @param timeline a timeline of edge states
 */
case class EdgeInfo(edge: NetworkEdge, timeline: TimelineSimple[EdgeState] = new TimelineSimple[EdgeState]) {

  //precomputed static weight for routing.
  lazy val staticEdgeWeight = edge.props.weight * EdgeInfo.WeightFactor

  /** add booking to a clone of the edge object */
  def book(c: ConnectionBooking): EdgeInfo = {

    //split timeline at start time
    val startState = timeline.getPrevious(c.start) match {
      // A state already at c.start is changed in place rather than duplicated.
      case Some(st) if st.time == c.start =>
        st.copy(bookings = st.bookings.include(c))
      case Some(st) => //st.time < c.start
        st.copy(time = c.start, bookings = st.bookings.include(c))
      case None =>
        // With no earlier state, the booking is the only entry at its start.
        EdgeState(c.start, bookings = new ConnectionBookingList().include(c))
    }

    //split timeline at end time
    val endState = timeline.getPrevious(c.end) match {
      case Some(st) if st.time == c.end  =>
        // The booking is excluded here, so it stops taking effect at c.end.
        st.copy(bookings = st.bookings.exclude(c))
      case Some(st) => //st.time < c.end
        st.copy(time = c.end, bookings = st.bookings.exclude(c))
      case None =>
        //add state with empty bookings
        EdgeState(c.end, bookings = new ConnectionBookingList())
    }

    //add booking to all states in between
    val otherStates =
      // The two split states plus copies of the states strictly between them, each now holding the
      // booking, go back into the timeline.
      startState :: endState ::
        timeline.getRange(c.start, c.end, fromInclusive = false, toInclusive = false).map{ st => st.copy(bookings = st.bookings.include(c)) }

    new EdgeInfo(edge, timeline.add(otherStates) )
  }

  /**
   * Only states already on the timeline in the range are rewritten; no split states are added.
   */
  def cancel(c:ConnectionBooking) : EdgeInfo = {
    new EdgeInfo(edge,
      timeline = timeline.add(
        //cancel in each state the booking had effect
        for (st <- timeline.getRange(c.start, c.end)) yield {
          st.copy(bookings = st.bookings.exclude(c))
        }
      )
    )
  }

  def affectedBookings(start:DateTime, end:DateTime) : Iterable[ConnectionBooking] = {
    //no affected bookings for invalid or zero length intervals
    if (start >= end) return Seq()

    val startBookings = timeline.getPrevious(start) match {
      case Some(st) =>
        //collect all bookings that will run into the interval
        st.bookings.toMap
      case None =>
        Map[String, ConnectionBooking]() //empty map
    }

    // Both ends are excluded: the state at or before start comes from getPrevious, and a state at
    // end does not overlap the interval.
    val statesInRange = timeline.getRange(start, end, false, false)

    // Merging maps by key reports a booking seen in several states once.
    val allBookings = statesInRange.foldLeft(startBookings)( (set, state) => { set ++ state.bookings.toMap } )

    return allBookings.map(_._2)
  }

  /** check if booking is possible without conflicts (they might be resolvable by booking preferences) */
  def canBook(c: ConnectionBooking, ignoreIDs : Set[String], externalRoutingOptions : RoutingOptions): Boolean = {
    //no zero-length or negative intervals allowed
    if (c.end <= c.start)
      return false

    //if only preferred edges are allowd but this is no preffered edge then booking can fail right away
    if (externalRoutingOptions.forcePreferred && !externalRoutingOptions.edgeSetToPrefer(edge))
      return false

    //inspect all states the booking hits, including the start state
    //(the state cloest to the period of the booking. It counts to the booking, too)
    val statesInRange = timeline.getRange(c.start, c.end, false, false)
    val states = timeline.getPrevious(c.start) match {
      case Some(state) => state :: statesInRange
      case None => EdgeState(c.start) :: statesInRange
    }

    //validate booking in all those states. all must match.
    val results = states.map(state => validate(state, c, ignoreIDs))
    // Every state is validated; with no earlier state an empty start state stands for it.
    results.foldLeft(true)((a,b) => a && b)
  }

  /** removes obsolete states from the timeline, i.e. those which do not hold information */
  def compact(): EdgeInfo = {
    // A state whose bookings are those of the state before it (or none, for the first) adds nothing.
    val kept = timeline.toList.foldLeft(List[EdgeState]()) { (acc, st) =>
      if (st.bookings.ids == acc.headOption.map(_.bookings.ids).getOrElse(Set())) acc else st :: acc
    }
    copy(timeline = new TimelineSimple[EdgeState]().add(kept))
  }

  /** Calculate edge's weight for routing algorithms.
   * Edges to prefer get a fixed low weight, all other edges use the static weight
   * derived from the EdgeProperties.
   * */
  def weight(edgesToPreferExternal : Set[NetworkEdge], edgesToPreferInternal : Set[NetworkEdge]): Long = {
    // External preference is checked first, so an edge in both sets gets 0.
    if(edgesToPreferExternal(edge)) {
      EdgeInfo.ExternalWeight
    }
    else if(edgesToPreferInternal(edge)) {
      EdgeInfo.InternalWeight
    }
    else {
      staticEdgeWeight
    }
  }

  /** check booking against edge properties. works on a single state */
  def validate(state: EdgeState, c: ConnectionBooking, ignoreIDs: Set[String]) : Boolean = {
    //check if edge is inactive during booking
    if ( !edge.props.active || edge.props.hitsMaintenance(c) ) return false

    //remove bookings that may block this one by booking preferences
    val realBookings = state.bookings.clone(ignoreIDs)

    // The check is strict: with capacity 2, one remaining booking passes and two block.
    realBookings.size < edge.props.capacity
  }
}

object EdgeInfo {
  //internal constant to weight more important factors higher than doubles
  val WeightFactor = 10
  val InternalWeight = 1L
  val ExternalWeight = 0L
}
