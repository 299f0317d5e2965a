/*
 * Pairs a boolean success flag with a free-text message.
 */
package oblatec.pathman.booking

case class GenericResult(ok: Boolean, message: String)
