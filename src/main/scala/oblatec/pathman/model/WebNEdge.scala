/*
 * Flattens network edges into plain string ids and groups them into identified paths.
 */
package oblatec.pathman.model

import oblatec.pathman.graph.NetworkEdge

case class WebNEdge(from: String, to: String, id: String)

object WebNEdge {
  /**
   * Copies just the ids of both endpoint nodes and of the edge itself.
   */
  def create(edge: NetworkEdge) = new WebNEdge(edge.from.id, edge.to.id, edge.id)
}

case class WebPath(id: String, path: Seq[WebNEdge])
