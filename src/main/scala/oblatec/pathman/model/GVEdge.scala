/*
 * Holds a string id and two further string fields, compared by value.
 */
package oblatec.pathman.model

case class GVEdge(id: String, l: String, d: String)
