/*
 * Immutable graph with an integer id and a name, holding lists of DagreNode and DagreEdge.
 */
package oblatec.pathman.model

case class NetworkTopology(id: Int, name: String, nodes: List[DagreNode], edges: List[DagreEdge])
