/*
 * Pairs an edge label with a type name, both held as plain strings.
 */
package oblatec.pathman.model

case class TestEdge(label: String, `type`: String)
