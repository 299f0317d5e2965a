/*
 * Bundles an integer id, a string, four integers, and lists of GVNode and GVEdge records.
 */
package oblatec.pathman.model

case class GVNetworkTopology(id: Int, l: String, w: Int, h: Int, xt: Int, yt: Int, nodes: List[GVNode], edges: List[GVEdge])
