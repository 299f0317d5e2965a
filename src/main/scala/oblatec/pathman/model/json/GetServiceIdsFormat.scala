/*
 * Defines spray-json formats for the next-service-id request and response, each as a mixable trait
 * plus an object whose members can be imported directly.
 */
package oblatec.pathman.model.json

import spray.json._
import spray.json.DefaultJsonProtocol

import oblatec.core.db
import oblatec.core.db.model.json._

import oblatec.conman.model.{GetNextServiceId, GetNextServiceIdResponse}

trait GetNextServiceIdFormat extends DefaultJsonProtocol with db.model.json.RequestHeaderFormat with db.model.legacy.json.ConnectionFormat
{
  /**
   * jsonFormat3 needs an implicit format for each of the three constructor fields, so the mixed-in
   * traits must cover any field type DefaultJsonProtocol lacks.
   */
  implicit val GetNextServiceIdFormat = jsonFormat3(GetNextServiceId.apply)
}

object GetNextServiceIdFormat extends GetNextServiceIdFormat

trait GetNextServiceIdResponseFormat extends DefaultJsonProtocol with db.model.json.ResponseHeaderFormat
{
  implicit val GetNextServiceIdResponseFormat = jsonFormat3(GetNextServiceIdResponse.apply)
}

object GetNextServiceIdResponseFormat extends GetNextServiceIdResponseFormat
