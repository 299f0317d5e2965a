/*
 * Immutable value pairing the string fields id and l with the five Float fields x, y, w, h and r.
 */
package oblatec.pathman.model

case class GVNode(id: String,
                  l: String,
                  x: Float,
                  y: Float,
                  w: Float,
                  h: Float,
                  r: Float)
