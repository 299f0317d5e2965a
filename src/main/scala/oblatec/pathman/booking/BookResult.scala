/*
 * Pairs an overall GenericResult with a StatusCode recorded for each string key in details.
 */
package oblatec.pathman.booking

case class BookResult(result: GenericResult, details: Map[String, StatusCode])
