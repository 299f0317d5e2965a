package oblatec.pathman.graph

/* Allows external classes to listen to
    addition, update and removal of edges
 */
trait NetworkGraphEventListenerLike {
  /**
   * Called after the graph is swapped; only clear() may pass empty sets.
   */
  def onEdgeAdd(edges: Set[NEdge[NNode]]): Unit
  def onEdgeUpdate(edges: Set[NEdge[NNode]]): Unit
  def onNodeAdd(nodes: Set[NNode]): Unit
  def onNodeUpdate(nodes: Set[NNode]): Unit
  def onEdgeRemove(edges: Set[NEdge[NNode]]): Unit
  def onNodeRemove(nodes: Set[NNode]): Unit
}
