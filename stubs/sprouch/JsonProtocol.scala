/*
 * STUB: a small replacement for the part of the sprouch CouchDB client that pathman uses, which no
 * package registry serves: the JSON form of a CouchDB `_all_docs?include_docs=true` reply.
 */
package sprouch

import spray.json._

object JsonProtocol extends DefaultJsonProtocol {
  case class AllDocsRow[T](id: String, doc: T)
  case class AllDocsResponse[T](rows: List[AllDocsRow[T]])

  implicit def AllDocsRowFormat[T: JsonFormat]: RootJsonFormat[AllDocsRow[T]] = jsonFormat2(AllDocsRow.apply[T])
  implicit def AllDocsResponseFormat[T: JsonFormat]: RootJsonFormat[AllDocsResponse[T]] = jsonFormat1(AllDocsResponse.apply[T])
}
