/*
 * Immutable node with a label and a type string; `type` needs backticks because it is a Scala
 * keyword.
 */
package oblatec.pathman.model

case class Node(label: String, `type`: String)
