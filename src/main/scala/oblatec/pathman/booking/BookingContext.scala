package oblatec.pathman.booking

import oblatec.pathman.graph._

import scala.collection.mutable

/**
  * Pathfinder options.
  * Allows to pass on information about the routing criteria for this booking.
  *
  * @param edgesToPrefer List of edges to prefer.
  * @param forcePreferred When this is set, the pathfinder will be forced to only consider the "preferred" edges
  */
case class RoutingOptions(edgesToPrefer: Seq[NetworkEdge] = Seq(), forcePreferred: Boolean = false, forceReroute: Boolean = false) {
  /**
   * Built once per instance, since weightFor reads it for every edge.
   */
  lazy val edgeSetToPrefer = edgesToPrefer.toSet
}

object RoutingOptions {
  def apply(p: NetworkPath) = new RoutingOptions(edgesToPrefer=p.edges)
  def apply(p: NetworkPath, forcePreferred: Boolean, forceReroute: Boolean) = new RoutingOptions(p.edges, forcePreferred, forceReroute)
  def apply(p: Option[NetworkPath]) =
    p match {
      case Some(np) => new RoutingOptions(edgesToPrefer=np.edges)
      case _ => new RoutingOptions()
    }
  def apply(p: Option[NetworkPath], forcePreferred: Boolean, forceReroute: Boolean) =
    p match {
      case Some(np) => new RoutingOptions(np.edges, forcePreferred, forceReroute)
      // Without a path the flags are still kept, with no preferred edges.
      case _ => new RoutingOptions(Seq(), forcePreferred, forceReroute)
    }

  val Default: RoutingOptions = RoutingOptions()
}

class BookingContext extends GraphContext[NNode] {

  /** Saved registries, restored by `popState` */
  val stateStack = mutable.Stack[BookingRegistry]()

  var registry: BookingRegistry = new BookingRegistry(this)

  /**
    * Options for routing internal connections
    */
  var internalRoutingOptions = RoutingOptions()

  /**
    * Options for routing non-internal connections
    */
  var externalRoutingOptions = RoutingOptions()

  private[this] var _connectionsToIgnore: Iterable[ConnectionBooking] = Seq()
  private[this] var _connectionIdsToIgnore: Set[String] = Set()

  /** Connections to ignore. */
  def connectionsToIgnore_=(conns: Iterable[ConnectionBooking]) = {
    _connectionsToIgnore = conns
    // The ID set is rebuilt only here, so assigning through this setter is the only way to keep it
    // matching connectionsToIgnore; filter reads the set on every call.
    _connectionIdsToIgnore = conns.map(_.id).toSet
  }

  def connectionsToIgnore = _connectionsToIgnore

  /** IDs of connections to ignore. (calculated from `connectionsToIgnore`) */
  def connectionIdsToIgnore: Set[String] = _connectionIdsToIgnore

  def info(edge: NetworkEdge): EdgeInfo = registry.info(edge)

  def updateEdgeInfo(edge: NetworkEdge) = registry = registry.updateEdgeInfo(edge)

  def removeEdgeInfo(edge: NetworkEdge) = registry = registry.removeEdgeInfo(edge)

  def pushState(): Unit = stateStack.push(registry)

  /**
   * Restores the registry saved by the matching pushState. Popping an empty stack, e.g. after
   * commitState, throws.
   */
  def popState() = registry = stateStack.pop()

  /**
   * Keeps the current registry and drops every saved one.
   */
  def commitState(): Unit = stateStack.clear()

  def resetRouting() = {
    internalRoutingOptions = RoutingOptions()
    externalRoutingOptions = RoutingOptions()
    // Assigning through the setter also empties the cached ID set.
    connectionsToIgnore = Seq()
  }

  override def clear() = {
    super.clear()
    resetRouting()
    this.registry = new BookingRegistry(this)
  }

  def filter(edge: NetworkEdge, current: ConnectionBooking): Boolean =
    // Only the external options are passed here; internal options affect weights alone.
    info(edge).canBook(current, connectionIdsToIgnore, externalRoutingOptions)

  override def weightFor(edge: NetworkEdge): Long = info(edge).weight(edgesToPreferExternal = externalRoutingOptions.edgeSetToPrefer, edgesToPreferInternal = internalRoutingOptions.edgeSetToPrefer)
}
