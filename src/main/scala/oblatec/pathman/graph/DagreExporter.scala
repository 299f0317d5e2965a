/*
 * Turns a NetworkGraph into a NetworkTopology: nodes are numbered from 1 in iteration order, edges
 * from 0, and each edge's endpoints become those node numbers.
 */
package oblatec.pathman.graph

import oblatec.pathman.model.{DagreEdge, DagreNode, NetworkTopology, Node, TestEdge}

object DagreExporter {

  def topology(graph: NetworkGraph) : NetworkTopology = {

    var count = 1
    var nodemap = Map[String, Int]()
    val dagreNodes = graph.nodes.map(n => {
      val res = DagreNode(count, Node(n.id, ""))
      nodemap = nodemap + (n.id -> count)
      count = count + 1
      res
    })
    count = 0
    val dagreEdges = graph.edges.map(e => {
      // An endpoint id that is not among graph.nodes makes the nodemap lookup throw.
      val res = DagreEdge(count, nodemap(e.from.id), nodemap(e.to.id), TestEdge(e.id, "fiber"))
      count = count + 1
      res
    })
    NetworkTopology(123, "Network Topology", dagreNodes, dagreEdges)
  }
}
