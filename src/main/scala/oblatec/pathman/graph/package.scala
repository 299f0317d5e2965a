/*
 * Short aliases for the node and edge types used across the graph code.
 */
package oblatec.pathman

package object graph {

  type NetworkEdge = NEdge[NNode]
  type NetworkNode = NNode
  type NodeRef = String

}
