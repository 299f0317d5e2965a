/*
 * Rebuilds a stored legacy path as a NetworkPath by looking up each recorded edge in the given
 * graph.
 */
package oblatec.pathman.legacy

import oblatec.core.db.model.legacy.Path
import oblatec.core.persist.PersistenceManager.DocumentWithIdLike
import oblatec.pathman.graph.{NetworkGraph, NetworkPath}
object PathFactory {
  def makePath(like: DocumentWithIdLike[Path], graph: NetworkGraph) : Option[NetworkPath] = {
    val edges = like.doc.path.map {
      edge => graph.getEdge(edge.from, edge.to, edge._id)
    }
    // Any edge the graph cannot find gives None, never a path with gaps.
    if (edges.contains(None)) None
    else Some(new NetworkPath(edges.flatten))
  }
}
