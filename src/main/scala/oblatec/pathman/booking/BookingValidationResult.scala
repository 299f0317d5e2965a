/*
 * Immutable case class that wraps one GenericResult, giving booking validation outcomes their own
 * type.
 */
package oblatec.pathman.booking

case class BookingValidationResult(
                                  result: GenericResult
                                  )
