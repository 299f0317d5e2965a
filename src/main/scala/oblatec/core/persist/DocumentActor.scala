/*
 * Speaks the CouchDB HTTP API for one database and converts its documents to and from T with the
 * implicit spray-json format. Connect creates the database (one that already exists is accepted),
 * installs missing schema documents and records the update sequence. Subscribe starts a polling
 * loop, StartPolling, then Poll, then Changes, that sends an EventUpdated or EventDeleted to every
 * subscriber. The loop waits a second when nothing changed and five seconds after an error.
 * Replies go to the sender captured before each future, failures as Status.Failure, and only
 * receive changes the mutable fields.
 */
package oblatec.core.persist

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}
import akka.actor.{Actor, ActorLogging, ActorRef, Status}
import spray.client.pipelining._
import spray.http._
import spray.http.HttpMethods._
import spray.http.StatusCodes
import spray.json._
import sprouch.JsonProtocol._

/**
 * Serves one database of the CouchDB API (address: setting pathman.couchdb.url) for documents of
 * type T. Subscribers get the changes, which it polls for every second. Connect creates the
 * database and the documents that resource couchdb/<T>.json lists
 * (design documents, seed documents) when they are missing.
 */
class DocumentActor[T](val dbname: String, val config: SprouchConfig)(implicit format: JsonFormat[T], tag: ClassTag[T])
  extends Actor with ActorLogging {

  import PersistenceManager._
  import DocumentActor._
  import context.dispatcher

  val className = tag.toString
  /**
   * The trailing slash is stripped, so the base and the database name join with exactly one "/".
   */
  val dbUrl = context.system.settings.config.getString("pathman.couchdb.url").stripSuffix("/") + "/" + dbname

  private val pipeline: HttpRequest => Future[HttpResponse] =
    // Credentials are added only when a user is set; a password without a user is not sent.
    if (config.user.isEmpty) sendReceive
    else addCredentials(BasicHttpCredentials(config.user, config.password)) ~> sendReceive

  var subscribers = Set.empty[ActorRef]
  var polling = false
  /** The change sequence at the first connect: the change feed starts there, so no change is lost. */
  var connectSeq: Option[String] = None

  def request(method: HttpMethod, path: String, body: Option[JsValue] = None): Future[HttpResponse] =
    pipeline(HttpRequest(method, Uri(dbUrl + path),
      entity = body.map(b => HttpEntity(ContentTypes.`application/json`, b.compactPrint)).getOrElse(HttpEntity.Empty)))

  /** GETs a JSON reply; anything but a success status fails the future. */
  def getJson(path: String): Future[JsValue] = request(GET, path).map { r =>
    if (r.status.isSuccess) r.entity.asString.parseJson
    else sys.error(s"GET $dbname$path: ${r.status} ${r.entity.asString}")
  }

  /**
   * URLEncoder turns spaces into "+", which a URL path would keep literally, so they become %20:
   * "my doc/1" gives "/my%20doc%2F1".
   */
  def docPath(id: String) = "/" + java.net.URLEncoder.encode(id, "UTF-8").replace("+", "%20")

  /**
   * Returns "" when the object has no string _rev.
   */
  def revOf(js: JsValue) = js.asJsObject.fields.get("_rev").collect { case JsString(r) => r }.getOrElse("")

  /** Converts a database document, or logs and skips one that is not a T. */
  def convert(id: String, js: JsValue): Option[T] = Try(js.convertTo[T]) match {
    case Success(doc) => Some(doc)
    case Failure(e) =>
      log.warning(s"Skipping document $id of $dbname: ${e.getMessage}")
      None
  }

  def connect(): Future[String] = request(PUT, "").flatMap { r =>
    // CouchDB answers PreconditionFailed when the database already exists, which counts as success
    // here.
    if (r.status.isSuccess || r.status == StatusCodes.PreconditionFailed) installSchema()
    else sys.error(s"Cannot create database $dbname: ${r.status}")
  }.flatMap(_ => getJson("")).map(info => seqString(info.asJsObject.fields("update_seq")))

  def installSchema(): Future[Unit] = {
    // The simple name of T picks the resource: for T = Edge it reads /couchdb/Edge.json.
    val docs = schemaDocuments(tag.runtimeClass.getSimpleName)
    Future.sequence(docs.map { doc =>
      // A schema document without a string _id throws here, which fails the Connect.
      val id = doc.fields("_id").asInstanceOf[JsString].value
      request(GET, docPath(id)).flatMap { r =>
        // Only a NotFound answer leads to a PUT; existing documents are never overwritten, and
        // other statuses are ignored.
        if (r.status == StatusCodes.NotFound) request(PUT, docPath(id), Some(doc)).map(_ => ())
        else Future.successful(())
      }
    }).map(_ => ())
  }

  /** Writes doc under id, over the current revision if there is one. */
  def store(doc: T, id: String, replyTo: ActorRef, attempts: Int = 3): Unit =
    request(GET, docPath(id)).flatMap { r =>
      val fields = doc.toJson.asJsObject.fields + ("_id" -> JsString(id))
      // If the document exists, its current _rev goes into the body, so the PUT updates it instead
      // of conflicting; otherwise it is created.
      val body = if (r.status.isSuccess) fields + ("_rev" -> JsString(revOf(r.entity.asString.parseJson))) else fields
      request(PUT, docPath(id), Some(JsObject(body)))
    }.onComplete {
      case Success(r) if r.status.isSuccess =>
        // The new revision comes from the "rev" field of CouchDB's reply, or "" if it is missing.
        val rev = r.entity.asString.parseJson.asJsObject.fields.get("rev").collect { case JsString(v) => v }.getOrElse("")
        replyTo ! DocumentStored(id, rev, doc)
      case Success(r) if r.status == StatusCodes.Conflict && attempts > 1 =>
        // A Conflict means another writer got in between the GET and the PUT, so the whole
        // read-then-write repeats. With the default of 3, at most three PUTs are made.
        store(doc, id, replyTo, attempts - 1)
      case other =>
        val err = other match { case Failure(e) => e; case Success(r) => new RuntimeException(s"${r.status} ${r.entity.asString}") }
        log.error(s"Saving $id to $dbname failed: $err")
        replyTo ! Status.Failure(err)
    }

  def receive = {
    case Connect() =>
      val replyTo = sender
      connect().onComplete {
        case Success(seq) =>
          // The sequence goes to self rather than into connectSeq directly, so actor state changes
          // only inside receive and not on the future's thread.
          self ! ConnectedAt(seq)
          replyTo ! Connected()
        case Failure(e) =>
          log.error(s"Connecting to $dbUrl failed: $e")
          replyTo ! Status.Failure(e)
      }

    case GetAll() =>
      val replyTo = sender
      getJson("/_all_docs?include_docs=true").map(_.convertTo[AllDocsResponse[JsObject]]).onComplete {
        case Success(all) =>
          // Ids starting with "_" (design documents) are skipped, and convert drops documents that
          // are not a T, so the list can be shorter than the rows.
          val docs = all.rows.filterNot(_.id.startsWith("_")).flatMap(row => convert(row.id, row.doc).map(DocumentWithId(_, row.id, revOf(row.doc))))
          replyTo ! AllDocumentsFetched(docs, className)
        case Failure(e) =>
          log.error(s"Reading $dbname failed: $e")
          replyTo ! Status.Failure(e)
      }

    case QueryView(design, view) =>
      val replyTo = sender
      getJson(s"/_design/$design/_view/$view").onComplete {
        case Success(js) =>
          val rows = js.asJsObject.fields("rows").asInstanceOf[JsArray].elements.toList.map { row =>
            val f = row.asJsObject.fields
            ViewRow(f("id").asInstanceOf[JsString].value, f("value"))
          }
          replyTo ! ViewResponse(design, view, ViewResult(rows))
        case Failure(e) =>
          log.error(s"Querying view $design/$view of $dbname failed: $e")
          replyTo ! Status.Failure(e)
      }

    case Subscribe() =>
      // A Set, so a repeated Subscribe does not double the events; the polling flag starts the
      // loop only once.
      subscribers += sender
      if (!polling) {
        polling = true
        // After a Connect, the feed starts at the sequence seen then, so changes since connecting
        // are delivered. Otherwise StartPolling first reads the current update_seq.
        self ! connectSeq.map(Poll).getOrElse(StartPolling)
      }

    // Only the first Connect's sequence is kept.
    case ConnectedAt(seq) => if (connectSeq.isEmpty) connectSeq = Some(seq)

    case StartPolling =>
      getJson("").onComplete {
        case Success(info) => self ! Poll(seqString(info.asJsObject.fields("update_seq")))
        case Failure(e) =>
          log.warning(s"Change feed of $dbname not available: $e")
          context.system.scheduler.scheduleOnce(5.seconds, self, StartPolling)
      }

    case Poll(since) =>
      getJson("/_changes?include_docs=true&since=" + java.net.URLEncoder.encode(since, "UTF-8")).onComplete {
        case Success(js) => self ! Changes(since, js)
        case Failure(e) =>
          log.warning(s"Change feed of $dbname failed: $e")
          context.system.scheduler.scheduleOnce(5.seconds, self, Poll(since))
      }

    case Changes(since, js) =>
      val f = js.asJsObject.fields
      for (change <- f("results").asInstanceOf[JsArray].elements; c = change.asJsObject.fields) {
        val id = c("id").asInstanceOf[JsString].value
        val seq = seqString(c("seq"))
        // The revision comes from the first entry of the change's list, or "" if the list is
        // empty.
        val rev = c("changes").asInstanceOf[JsArray].elements.headOption.map(revOfChange).getOrElse("")
        if (!id.startsWith("_")) {
          // A deleted change becomes EventDeleted. Otherwise the included document is converted,
          // and one that is not a T sends no event.
          val event = if (c.get("deleted") == Some(JsTrue)) Some(EventDeleted(id, rev, className, seq))
                      else c.get("doc").flatMap(convert(id, _)).map(EventUpdated(_, id, rev, seq))
          event.foreach(e => subscribers.foreach(_ ! e))
        }
      }
      val next = Poll(f.get("last_seq").map(seqString).getOrElse(since))
      // When last_seq equals since, nothing new came, so the next poll waits a second; otherwise
      // it runs at once. Since "5" with last_seq "8" polls "8" immediately, and a following reply
      // of "8" waits.
      if (next.since == since) context.system.scheduler.scheduleOnce(1.second, self, next) else self ! next

    case Save(doc, id) => doc match {
      // The implicit ClassTag lets this pattern check the runtime class of T; a document of
      // another class is answered with DocumentTypeError.
      case d: T => store(d, id, sender)
      case other => sender ! DocumentTypeError(other)
    }
  }
}

object DocumentActor {
  private case class ConnectedAt(seq: String)
  private case object StartPolling
  private case class Poll(since: String)
  private case class Changes(since: String, result: JsValue)

  /**
   * A JSON string is used as it is, and any other value as its compact text, so the number 42
   * becomes "42".
   */
  def seqString(v: JsValue) = v match {
    case JsString(s) => s
    case other => other.compactPrint
  }

  def revOfChange(v: JsValue) = v.asJsObject.fields.get("rev").collect { case JsString(r) => r }.getOrElse("")

  /** The documents that resource couchdb/<name>.json lists, each with its _id. */
  def schemaDocuments(name: String): List[JsObject] =
    // A missing resource means no schema documents.
    Option(getClass.getResourceAsStream(s"/couchdb/$name.json")) match {
      case Some(in) =>
        // The resource must hold a JSON array of objects; the stream is closed even if parsing
        // fails.
        try scala.io.Source.fromInputStream(in, "UTF-8").mkString.parseJson.asInstanceOf[JsArray].elements.toList.map(_.asJsObject)
        finally in.close()
      case None => Nil
    }
}

/** A DocumentActor that also reads and writes the one document with the given id. */
class SingleDocumentActor[T](dbname: String, config: SprouchConfig, val id: String)(implicit format: JsonFormat[T], tag: ClassTag[T])
  extends DocumentActor[T](dbname, config) {

  import PersistenceManager._
  import context.dispatcher

  /**
   * Tries the single-document messages first, then falls back to DocumentActor's handlers.
   */
  override def receive = single orElse super.receive

  def single: Receive = {
    case GetSingle() =>
      val replyTo = sender
      getJson(docPath(id)).onComplete {
        case Success(js) => replyTo ! DocumentFetched(js.convertTo[T], id, revOf(js))
        case Failure(e) => replyTo ! Status.Failure(e)
      }

    case SaveSingle(doc) => doc match {
      // Goes through the same GET-then-PUT and conflict retry as Save, always under the fixed id.
      case d: T => store(d, id, sender)
      case other => sender ! DocumentTypeError(other)
    }
  }
}
