/*
 * Provides spray-json formats for the API headers. CommonFormats writes DateTime as ISO 8601 text
 * and offers enumFormat, which maps Enumeration values to and from their names. The header traits
 * build on these, and AllFormats gathers every implicit so that one import brings them all.
 */
package oblatec.core.db.model.json

import spray.json._
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import oblatec.core.db.model.{EmptyResponse, RequestHeader, ResponseHeader}

/** Formats shared by the document models: ISO 8601 times and enumerations as their names. */
trait CommonFormats extends DefaultJsonProtocol {
  implicit object DateTimeFormat extends JsonFormat[DateTime] {
    def write(t: DateTime) = JsString(ISODateTimeFormat.dateTime.print(t))
    def read(v: JsValue) = v match {
      // withOffsetParsed keeps the offset written in the text instead of converting the time to
      // the default zone.
      case JsString(s) => ISODateTimeFormat.dateTimeParser.withOffsetParsed.parseDateTime(s)
      case other => deserializationError("Expected an ISO date/time string, got " + other)
    }
  }

  def enumFormat[E <: Enumeration](e: E): JsonFormat[E#Value] = new JsonFormat[E#Value] {
    def write(v: E#Value) = JsString(v.toString)
    def read(v: JsValue) = v match {
      // Matching is by exact, case-sensitive name; any other string fails with a deserialization
      // error.
      case JsString(s) => e.values.find(_.toString == s).getOrElse(deserializationError(s"Unknown value '$s'"))
      case other => deserializationError("Expected a string, got " + other)
    }
  }
}

trait RequestHeaderFormat extends DefaultJsonProtocol {
  implicit val RequestHeaderFormat = jsonFormat1(RequestHeader.apply)
}

trait ResponseHeaderFormat extends CommonFormats {
  implicit val ResponseHeaderStatusFormat = enumFormat(ResponseHeader.Status)
  implicit val ResponseHeaderFormat = jsonFormat3(ResponseHeader.apply)
}

trait AllFormats extends RequestHeaderFormat with ResponseHeaderFormat {
  implicit val EmptyResponseFormat = jsonFormat1(EmptyResponse.apply)
}

object AllFormats extends AllFormats
