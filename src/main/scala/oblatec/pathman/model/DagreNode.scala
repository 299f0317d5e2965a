/*
 * Pairs an integer id with a Node value, compared by value.
 */
package oblatec.pathman.model

case class DagreNode(id: Int, value: Node)
