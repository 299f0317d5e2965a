package oblatec.core.persist

import akka.actor.Actor
import spray.json.JsValue

/** Database user and password; empty ones are not sent. */
case class SprouchConfig(user: String, password: String)

/** The set of document actors a persistence manager hands out. */
trait DocumentActorList

object PersistenceManager {
  trait DocumentWithIdLike[+T] {
    def doc: T
    def id: String
    def rev: String
  }
  case class DocumentWithId[+T](doc: T, id: String, rev: String = "") extends DocumentWithIdLike[T]

  case class GetDocumentActors()

  case class Connect()
  case class Connected()

  case class GetAll()
  case class AllDocumentsFetched[+T](docs: List[DocumentWithId[T]], className: String)

  case class QueryView(designDoc: String, viewName: String)
  case class ViewRow(id: String, value: JsValue)
  case class ViewResult(rows: List[ViewRow])
  case class ViewResponse(designDoc: String, viewName: String, result: ViewResult)

  /** The sender gets an EventUpdated or EventDeleted for each later change of the database. */
  case class Subscribe()
  case class EventUpdated[T](doc: T, id: String, rev: String, seq: String)
  case class EventDeleted(id: String, rev: String, className: String, seq: String)

  case class Save[T](doc: T, id: String)
  case class DocumentStored[T](id: String, rev: String, doc: T)
  case class DocumentTypeError(doc: Any)

  case class GetSingle()
  case class SaveSingle[T](doc: T)
  case class DocumentFetched[T](doc: T, id: String, rev: String) extends DocumentWithIdLike[T]
}

/** Hands out its document actors to whoever asks. */
trait PersistenceManager extends Actor {
  import PersistenceManager._

  def documentActorList: DocumentActorList

  def receive = {
    case GetDocumentActors() => sender ! documentActorList
  }
}
