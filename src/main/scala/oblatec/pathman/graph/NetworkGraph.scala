/*
 * Keeps an immutable scala-graph Graph in a private var, replacing it on every change and
 * comparing the old and new snapshots to tell the listener which edges and nodes were added,
 * updated or removed. Lookups build a probe NNode or NEdge and find the equal element in the
 * current snapshot. Path queries turn string ids into nodes, walk only edges that pass a
 * caller-supplied filter, and wrap the outcome in a NetworkPathResult with a status. Most methods
 * copy gr into a local val g first, so that casts to g.NodeT or g.EdgeT refer to one fixed
 * snapshot.
 */
package oblatec.pathman.graph

import oblatec.pathman.booking.{StatusDstNotFound, StatusNoPath, StatusOk, StatusSrcAndDstNotFound, StatusSrcNotFound}

import scalax.collection._
import scalax.collection.edge.Implicits._

/** Represents a networkgraph with RPNodes
  *
  * @param context The graphcontext to be used
  */
class NetworkGraph(val context: GraphContext[NNode],
                   val listener: NetworkGraphEventListenerLike = NetworkGraphEventListener.apply,
                   private var gr: Graph[NNode, NEdge] = Graph[NNode, NEdge]()) {

  override def toString: String = gr.toString()

  def clear(): Unit = {
    val orig = gr
    gr = Graph[NNode, NEdge]()
    // The graph is swapped before notifying, and removed edges are reported before removed nodes.
    // Unlike the other mutators, the listener is called here even when the sets are empty.
    listener.onEdgeRemove(orig.edges.map(_.toEdgeIn).toSet)
    listener.onNodeRemove(orig.nodes.map(_.value).toSet)
  }

  def add(edge: NEdge[NNode]): Unit = add(List(edge))

  def add(edgelist: Seq[NEdge[NNode]]): Unit = {
    val old = gr
    // Removing and then re-adding the list means an equal edge that is already present is replaced
    // by the given instance rather than kept.
    gr = (gr -- edgelist) ++ edgelist
    // Find which ones are actually added and not updated
    val g = gr

    val oldEdges = old.edges.map(_.toEdgeIn).toSet
    val allEdges = g.edges.map(_.toEdgeIn).toSet
    val newEdges = allEdges -- oldEdges
    // Passed edges that are not new were already present, so they count as updates. For example,
    // adding A-B (present) and C-D (absent) reports C-D as added and A-B as updated.
    val updatedEdges = edgelist.toSet -- newEdges

    // Nodes can appear only as the ends of the added edges.
    val newNodes =  g.nodes.map(_.value).toSet -- old.nodes.map(_.value).toSet

    if (newEdges.nonEmpty) listener.onEdgeAdd(newEdges)
    if (updatedEdges.nonEmpty) listener.onEdgeUpdate(updatedEdges)
    if (newNodes.nonEmpty) listener.onNodeAdd(newNodes)
  }

  def removeOrphans(): Unit = {
    /* Remove orphans */
    val g = gr
    // Since && binds tighter than ||, every edge is kept, and a node is kept only if its degree is
    // not zero. The difference g -- gr is therefore exactly the dropped isolated nodes.
    gr = gr filter (
      entry => entry.isEdge || entry.isNode && entry.asInstanceOf[g.NodeT].degree != 0
      )
    val res = g -- gr
    val removed = res.nodes.map(_.value).toSet
    if (removed.nonEmpty) listener.onNodeRemove(removed)
  }

  def remove(edge: NEdge[NNode]): Unit = removeEdges(List(edge))

  def removeEdges(edges: Seq[NEdge[NNode]]): Unit = {
    val orig = gr
    // The end nodes stay in the graph even if they become isolated; call removeOrphans to drop
    // them. Passed edges that were not present produce no event.
    gr = gr -- edges

    /* Check which ones are really removed and not updated */
    val g = gr

    val oldEdges = orig.edges.map(_.toEdgeIn).toSet
    val allEdges = g.edges.map(_.toEdgeIn).toSet
    val removedEdges = oldEdges -- allEdges

    if (removedEdges.nonEmpty) listener.onEdgeRemove(removedEdges)
  }

  def add(node: NNode): Unit = {
    val orig = gr
    gr = (gr -? node) + node

    /* Check which ones are really added and not updated */
    val g = gr

    val oldNodes = orig.nodes.map(_.value).toSet
    val newNodes = g.nodes.map(_.value).toSet
    // Only nodes absent before are reported; adding a node that is already present fires no event,
    // and onNodeUpdate is never called.
    val added = newNodes -- oldNodes

    if (added.nonEmpty) listener.onNodeAdd(added)
  }

  /**
   * False both for unknown ids and for nodes the context does not class as RP.
   */
  def isRPNode(id: String): Boolean = {
    getNode(id) match {
      case Some(node) => context.isRP(node)
      case _ => false
    }
  }

  def getNode(id: String): Option[NNode] = {
    val seek = NNode(id)
    val g = gr
    g.find(seek) map (f => f.value)
  }

  def getPath(path: Seq[(String, String, String)]): Option[NetworkPath] = {
    val edges = path.map(e => getEdge(e))
    // A single unresolved triple makes the whole result None; an empty input gives Some path with
    // no edges.
    if (edges.contains(None)) None
    else Some(NetworkPath(edges.flatten.toSeq))
  }

  def getEdge(id: (String, String, String)): Option[NEdge[NNode]] = getEdge(id._1, id._2, id._3)

  def getEdge(from: String, to: String, id: String = ""): Option[NEdge[NNode]] = {
    val seek = NEdge(from, to, id)(context)
    val g = gr
    g.find(seek) map (f => f.toEdgeIn)
  }

  def getEdgeByName(name: String): Option[NEdge[NNode]] = {
    val g = gr
    // Linear scan over all elements; returns the first edge found with that name.
    g.find(entry => entry.isEdge && entry.asInstanceOf[g.EdgeT].name == name) map (f => f.asInstanceOf[g.EdgeT].toEdgeIn)
  }

  /** Returns a list of all NNode objects of the networkgraph
    *
    * @return list of all nodes
    */
  def nodes: List[NNode] = {
    val g = gr
    g.nodes.map(_.value).toList
  }

  def nodeRefs: List[String] = nodes.map(_.id)

  /** Returns a list of all NEdge objects of the networkgraph
    *
    * @return list of all edges
    */
  def edges: List[NEdge[NNode]] = {
    val g = gr
    g.edges.map(_.toEdgeIn).toList
  }

  def graph: Graph[NNode, NEdge] = gr

  /** Returns information about this object as a String
    *
    * @return Information
    */
  def showInfo: String = gr.mkString("-")

  def shortestPath(from: String, to: String, eFilter: NEdge[NNode] => Boolean): NetworkPathResult = {
    (getNode(from), getNode(to)) match {
      case (Some(_from), Some(_to)) => shortestPathUsingNodes(_from, _to, eFilter)
      case (None, Some(_)) => new NetworkPathResult(valid = false, Nil, "Start node not found", status = StatusSrcNotFound)
      case (Some(_), None) => new NetworkPathResult(valid = false, Nil, "End node not found", status = StatusDstNotFound)
      case _ => new NetworkPathResult(valid = false, Nil, "Neither start nor end node found", status = StatusSrcAndDstNotFound)
    }
  }

  def pathToRP(from: String, eFilter: NEdge[NNode] => Boolean): NetworkPathResult = {
    getNode(from) match {
      case Some(node) => pathToRPUsingNodes(node, eFilter)
      case _ => new NetworkPathResult(valid = false, Nil, "Start node not found", status = StatusSrcNotFound)
    }
  }

  /**
   * The search runs on a view limited to edges passing eFilter and stops at the first node that
   * isRPNode accepts. On success the result carries no explicit weight.
   */
  def pathToRPUsingNodes(from: NNode, eFilter: NEdge[NNode] => Boolean): NetworkPathResult = {
    // Get start node
    val g = gr

    val start = g.find(from)
    start match {
      case Some(outerStart) =>
        // Get the first found RPNode on a path from start
        outerStart.withSubgraph(edges = edge => eFilter(edge.toEdgeIn)).pathUntil(node => isRPNode(node.value.id)) match {
          case Some(path) => new NetworkPathResult(valid = true, path.edges.map(_.toEdgeIn).toSeq, "")
          case None => new NetworkPathResult(valid = false, Nil, "No path found", status = StatusNoPath)
        }
      case _ => new NetworkPathResult(valid = false, Nil, "Start node not found", status = StatusSrcNotFound)
    }
  }

  def shortestPathUsingNodes(from: NNode, to: NNode, eFilter: NEdge[NNode] => Boolean): NetworkPathResult = {
    // Get start and end nodes
    val g = gr

    // Both lookups are matched together, so a missing start, a missing end, or both map to
    // distinct statuses and messages.
    val (errorMsg, possiblePath, statusCode) = (g.find(from), g.find(to)) match {
      case (Some(outerStart), Some(outerEnd)) =>
        // Calculate shortest path
        outerStart.withSubgraph(edges = edge => eFilter(edge.toEdgeIn)) shortestPathTo(outerEnd) match {
          case Some(path) => ("", Some(path), StatusOk)
          case None => ("No path found", None, StatusNoPath)
        }
      case (None, None) => ("Neither start nor end node found", None, StatusSrcAndDstNotFound)
      case (Some(outerStart), None) => ("End node not found", None, StatusDstNotFound)
      case (None, Some(outerEnd)) => ("Start node not found", None, StatusSrcNotFound)
    }

    possiblePath match {
      case Some(path)=> new NetworkPathResult(
        valid = true,
        path.edges.map(f => f.toEdgeIn).toSeq,
        errorMsg,
        weight = path.weight,
        status = statusCode
      )
      // Failed results carry a weight of 1, not the weight of any path.
      case None => new NetworkPathResult(
        valid = false, Nil, errorMsg, weight = 1, status = statusCode
      )
    }
  }

  /** Counts for each node how many edges it is an end of
    *
    * @return A map where the key is the node and the value is the number of edges it belongs to
    */
  def countEdges: Map[NNode, Int] = edges.flatten.foldLeft(Map[NNode, Int]().withDefaultValue(0)) {
    (m, n) => m + (n -> (1 + m(n)))
  }
}

/**
 * Builds an empty graph, by default with a GenericGraphContext and a listener that ignores every
 * event.
 */
object NetworkGraph {
  def apply(context: GraphContext[NNode] = new GenericGraphContext,
            listener: NetworkGraphEventListenerLike = NetworkGraphEventListener.apply): NetworkGraph =
    new NetworkGraph(context, listener)
}
