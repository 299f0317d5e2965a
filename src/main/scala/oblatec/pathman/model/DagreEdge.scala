/*
 * Pairs an integer id and two integer fields with a TestEdge value.
 */
package oblatec.pathman.model

case class DagreEdge(id: Int, u: Int, v: Int, value: TestEdge)
