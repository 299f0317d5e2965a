/*
 * Provides spray-json formats for booking results. Each StatusCode is written as its toString name
 * and read back by matching that name against the StatusCodes list. The companion object lets
 * callers import the formats without mixing in the trait.
 */
package oblatec.pathman.booking.json

import spray.json._
import oblatec.pathman.booking._

/** BookResult as JSON; a status code is written as its name, e.g. "StatusOk". */
trait BookResultFormat extends DefaultJsonProtocol {
  val StatusCodes: List[StatusCode] = List(StatusOk, StatusNoPath, StatusDstNotFound, StatusSrcNotFound,
    StatusSrcAndDstNotFound, StatusMcSessionNotStarted, StatusRpNotFound)

  implicit object StatusCodeFormat extends JsonFormat[StatusCode] {
    def write(s: StatusCode) = JsString(s.toString)
    def read(v: JsValue) = v match {
      // A name that matches no listed code fails with a deserialization error rather than yielding
      // a value.
      case JsString(name) => StatusCodes.find(_.toString == name).getOrElse(deserializationError(s"Unknown status $name"))
      case other => deserializationError("Expected a status name, got " + other)
    }
  }

  implicit val GenericResultFormat = jsonFormat2(GenericResult.apply)
  implicit val BookResultFormat = jsonFormat2(BookResult.apply)
}

object BookResultFormat extends BookResultFormat
