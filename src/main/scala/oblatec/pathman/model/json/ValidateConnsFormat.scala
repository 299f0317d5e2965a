/*
 * Defines spray-json formats for the ValidateConns request and its response, each built with
 * jsonFormat2 for a two-field case class; the header, document and booking-result format traits
 * are mixed in so their implicits are in scope, and companion objects allow importing them.
 */
package oblatec.pathman.model.json

import spray.json.DefaultJsonProtocol
import oblatec.core.db.model.json.{ RequestHeaderFormat, ResponseHeaderFormat }
import oblatec.core.db.model.legacy.json.DocumentWithIdFormat
import oblatec.pathman.booking.json.BookResultFormat
import oblatec.pathman.model.{ ValidateConns, ValidateConnsResponse }

trait ValidateConnsFormat extends DefaultJsonProtocol
  with RequestHeaderFormat
  with DocumentWithIdFormat {
  /**
   * The implicit val shares the trait's name but is a term, not a type, so the two do not clash.
   */
  implicit val ValidateConnsFormat = jsonFormat2(ValidateConns.apply)
}

object ValidateConnsFormat extends ValidateConnsFormat

trait ValidateConnsResponseFormat extends DefaultJsonProtocol
  with ResponseHeaderFormat
  with BookResultFormat {
  implicit val ValidateConnsResponseFormat = jsonFormat2(ValidateConnsResponse.apply)
}

object ValidateConnsResponseFormat extends ValidateConnsResponseFormat
