/*
 * Spray-json formats for the get-paths request and response, with each trait mixing in the formats
 * its nested fields need and a same-named object for importing them.
 */
package oblatec.pathman.model.json

import spray.json._

import oblatec.core.db.model.json.{
  RequestHeaderFormat,
  ResponseHeaderFormat
}
import oblatec.pathman.model._

trait GetPathsFormat
  extends DefaultJsonProtocol
  with RequestHeaderFormat
{
  /**
   * jsonFormat2 maps both constructor fields to JSON keys, taking each field's format from the
   * implicits in scope.
   */
  implicit val GetPathsFormat =
    jsonFormat2(GetPaths.apply)
}

object GetPathsFormat extends GetPathsFormat

trait GetPathsResponseFormat
  extends DefaultJsonProtocol
  with ResponseHeaderFormat
  with WebPathFormat
{
  /**
   * Nested fields resolve through the mixed-in header and web-path formats.
   */
  implicit val GetPathsResponseFormat =
    jsonFormat2(GetPathsResponse.apply)
}

object GetPathsResponseFormat extends GetPathsResponseFormat
