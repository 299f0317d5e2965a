/*
 * Provides spray-json formats for the legacy documents, one trait per model, with enumerations
 * written as their names through enumFormat. DocumentWithIdFormat wraps the format of any T so
 * that a DocumentWithId reads and writes as one flat object: the document's own fields plus _id
 * and _rev. AllFormats combines every trait for a single import.
 */
package oblatec.core.db.model.legacy.json

import spray.json._
import oblatec.core.db.model.json.CommonFormats
import oblatec.core.db.model.legacy._
import oblatec.core.persist.PersistenceManager.DocumentWithId

trait ConnectionFormat extends CommonFormats {
  implicit val ConnectionStateFormat = enumFormat(Connection.State)
  implicit val ConnectionFormat = jsonFormat12(Connection.apply)
}

trait EdgeFormat extends CommonFormats {
  implicit val EquipmentFormat = jsonFormat1(Equipment.apply)
  implicit val CapacityFormat = jsonFormat1(Capacity.apply)
  implicit val MaintenanceIntervalFormat = jsonFormat4(MaintenanceInterval.apply)
  implicit val EdgeFormat = jsonFormat7(Edge.apply)
}

trait PathFormat extends CommonFormats {
  implicit val EdgeIdAndRevFormat = jsonFormat4(EdgeIdAndRev.apply)
  implicit val PathStateFormat = enumFormat(Path.State)
  implicit val PathFormat = jsonFormat10(Path.apply)
}

trait EndpointFormat extends CommonFormats {
  implicit val EndpointFormat = jsonFormat1(Endpoint.apply)
}

trait SystemStateFormat extends CommonFormats {
  implicit val SystemStateFormat = jsonFormat1(SystemState.apply)
}

/** A document as the database holds it: its own fields beside _id and _rev. */
trait DocumentWithIdFormat extends ConnectionFormat {
  /**
   * The wrapped format must write a JSON object; asJsObject throws for any other value.
   */
  implicit def DocumentWithIdFormat[T: JsonFormat]: RootJsonFormat[DocumentWithId[T]] = new RootJsonFormat[DocumentWithId[T]] {
    def write(d: DocumentWithId[T]) = {
      // An empty rev leaves _rev out, so a document that has never been stored is written without
      // one.
      val meta = Map("_id" -> JsString(d.id)) ++ (if (d.rev.isEmpty) Nil else List("_rev" -> JsString(d.rev)))
      // meta comes last, so _id and _rev replace any fields of the same name that the document
      // writes itself.
      JsObject(d.doc.toJson.asJsObject.fields ++ meta)
    }
    def read(v: JsValue) = {
      val fields = v.asJsObject.fields
      val id = fields.get("_id").collect { case JsString(s) => s }.getOrElse(deserializationError("Document without _id"))
      // A missing or non-string _rev reads as "", the same as the write side's "no revision".
      val rev = fields.get("_rev").collect { case JsString(s) => s }.getOrElse("")
      // T's format receives the whole object, _id and _rev included, and must tolerate those extra
      // fields.
      DocumentWithId(v.convertTo[T], id, rev)
    }
  }
}

trait AllFormats extends ConnectionFormat with EdgeFormat with PathFormat with EndpointFormat
  with SystemStateFormat with DocumentWithIdFormat

object AllFormats extends AllFormats
