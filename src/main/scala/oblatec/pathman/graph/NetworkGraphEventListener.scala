/*
 * Listener in which all six callbacks do nothing; NetworkGraph uses it by default, so graph
 * changes trigger no side effects unless another listener is supplied.
 */
package oblatec.pathman.graph

class NetworkGraphEventListener extends NetworkGraphEventListenerLike {
  override def onEdgeAdd(edges: Set[NEdge[NNode]]): Unit = { }

  override def onEdgeUpdate(edges: Set[NEdge[NNode]]): Unit = { }

  override def onNodeAdd(nodes: Set[NNode]): Unit = { }

  override def onNodeUpdate(nodes: Set[NNode]): Unit = { }

  override def onEdgeRemove(edges: Set[NEdge[NNode]]): Unit = { }

  override def onNodeRemove(nodes: Set[NNode]): Unit = { }
}

object NetworkGraphEventListener {
  def apply(): NetworkGraphEventListener = new NetworkGraphEventListener()
}
