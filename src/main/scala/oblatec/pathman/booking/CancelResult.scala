/*
 * Same single-GenericResult wrapper shape, kept as a distinct type so cancel outcomes aren't mixed
 * with validation results.
 */
package oblatec.pathman.booking

case class CancelResult(
                        result: GenericResult
                       )
