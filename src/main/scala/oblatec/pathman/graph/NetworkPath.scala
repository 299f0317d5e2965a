/*
 * An ordered sequence of edges with helpers for its end node ids, its edge and node id lists, and
 * joining paths; NetworkPathResult adds validity, error text, weight, status and a creation time.
 */
package oblatec.pathman.graph

import org.joda.time.DateTime

import oblatec.pathman.booking.{StatusOk, StatusCode}

case class NetworkPath(edges:Seq[NetworkEdge] = Nil) {
  /**
   * An empty path gives "" for both ends instead of failing.
   */
  def lastNodeId = if (edges.isEmpty) "" else edges.last.to.id
  def firstNodeId = if (edges.isEmpty) "" else edges.head.from.id

  def toEdgeIdList: Seq[String] = edges.map(e => e.id)
  def toEdgeIdSet: Set[String] = edges.map(e=>e.id).toSet

  def toNodeIdList: Seq[String] = {
    if (edges.isEmpty) return Seq()
    // The first edge's source, then each edge's target: edges a→b, b→c give a, b, c.
    edges.head.from.id :: edges.map(e=>e.to.id).toList
  }

  def + (other:NetworkPath) = NetworkPath(edges++other.edges)
}

class NetworkPathResult(val valid:Boolean = false, edges:Seq[NetworkEdge] = Seq(), val error_msg:String = "", val weight:Long = 1, val status : StatusCode = StatusOk) extends NetworkPath(edges) {
  /**
   * Taken from the clock once, when the result is built.
   */
  val timestamp = DateTime.now()
}

object NetworkPathResult {
  def apply(valid:Boolean = false, edges:Seq[NetworkEdge] = Seq(), error_msg:String = "", weight:Long = 1, status : StatusCode = StatusOk) =
    new NetworkPathResult(valid, edges, error_msg, weight, status)
}
