/*
 * An Akka actor that keeps an in-memory cache of scheduled and active connections and hands out
 * service IDs with destination indexes. It moves through three receive states. The first waits for
 * document actors from the persistence manager and for both databases to connect. The initializing
 * state fills the cache from the "list"/"active" view. The active state applies update and delete
 * events and serves GetServiceId requests one at a time: later requests queue until a
 * _GetServiceIdCompleted reply releases the next. Future callbacks never touch the cache or queue
 * directly; they report back by telling self.
 */
package oblatec.conman

import akka.actor.{Actor, ActorSystem, Props}
import org.joda.time.DateTime
import oblatec.pathman.BootedDocumentActors
import akka.event.Logging
import akka.util.Timeout
import scala.concurrent.duration._
import oblatec.core.db.model.legacy.{Connection, SystemState}
import scala.collection.mutable
import akka.actor.ActorRef
import akka.actor.Status
import akka.pattern.ask
import scala.concurrent.Future
import scala.util.{Failure, Success}

object ConnectionManager {
  /**
   * With postponed_start true, maintenance ticks never send Start, so startup waits until some
   * other actor sends Start.
   */
  def props(system : ActorSystem, persman : ActorRef, postponed_start : Boolean) =
    Props( new ConnectionManager(system, persman, postponed_start) )

  case class Start()
  case class Ping()
  case class DBConnected() 
  
  // Periodic execution of connection database maintenance
  case class RegularMaintenance()
  case class SlowMaintenance()
  

  /**
   * Allocate new service ID and destination index.
   * If client is building a connection segment which connects to a predecessor connection,
   * it can supply srcId of this predecessor.
   * ConnectionManager returns new service ID and destination index.
   */
  case class _GetServiceId(srcId : Option[String])
  /**
   * result is a (String, Int) pair for a caller-supplied service ID, an (Int, Int) pair for a
   * newly allocated one, or a Throwable.
   */
  case class _GetServiceIdCompleted(result : Any)
  case class GetServiceId(srcId : Option[String])
  case class GetServiceIdResult( srcSID : String, dstIdx: Int)
}
/**
 * The connection manager keeps a cache of scheduled and active connections, updated from
 * connection database events, and allocates service IDs and destination indexes.
 */
class ConnectionManager(val system : ActorSystem, val persman : ActorRef, val postponed_start : Boolean)  extends Actor {
  import ConnectionManager._
  /**
   * Applies to every ask in this actor, including the database Connect and system state calls.
   */
  implicit val timeout: Timeout = 10.seconds
  val log = Logging(context.system, this)
  import system.dispatcher
  import oblatec.core.db.model.legacy.json.AllFormats._
  import oblatec.core.persist.PersistenceManager._
  type BootedActors = Option[BootedDocumentActors]



  var bda : BootedActors = None     // booted document actors
  /**
   * Lets `bda.connection` be written directly on the Option; it raises an error if no document
   * actors have arrived.
   */
  implicit def convertToActors(os : BootedActors): BootedDocumentActors = os match {
    case Some(list) => list
    case _       => val msg = "Missing document actors"
      log.error(msg)
      sys.error(msg)
  }



  /**
   * In the first state each 5-second tick sends Start, so GetDocumentActors keeps being requested
   * until DBConnected switches state; in initializing the tick only reaches the catch-all log.
   */
  val regularMaintenanceTick =
    system.scheduler.schedule(1.second, 5.seconds, self, RegularMaintenance())
  val slowMaintenanceTick =
    system.scheduler.schedule(10.seconds, 60.seconds, self, SlowMaintenance())
  /**
   * Cancelling stops the scheduler from sending ticks after the actor has stopped.
   */
  override def postStop() = { regularMaintenanceTick.cancel(); slowMaintenanceTick.cancel() }

  // Subscribe to time events published on the event stream
  val timeSubscription = system.eventStream.subscribe(self, classOf[oblatec.core.time.TimeEvents.Time])
  var timelineLastTime = new DateTime(0L)

  /**
   * Used as a stable identifier in the EventDeleted pattern, so that case matches only when the
   * event's fourth field equals this string.
   */
  val ConnectionClassName = scala.reflect.classTag[Connection].toString()
  type ConnectionMap = mutable.Map[String, DocumentWithId[Connection]]

  val connectionCache : ConnectionMap = mutable.Map.empty
  /**
   * The flag plus queue serialize allocation, so two requests cannot both read the same
   * lastUsedServiceId before either saves it.
   */
  var getServiceIdInProgress = false
  val pendingServiceIdRequests = mutable.Queue.empty[Tuple2[_GetServiceId,ActorRef]]

  def receive = {

    /** Regular housekeeping */
    case m: RegularMaintenance =>
      log.info("Connection manager is alive. Asking persistence manager for actors")

      if (!postponed_start) self ! Start()

    case _: Start =>
      log.info("Connection manager starting; asking for document actors")
      persman ! GetDocumentActors()

    case a : BootedDocumentActors =>
      bda = Some(a)

      log.info("Got actor list; connecting to databases...")
      // Future.sequence fails if either Connect fails; that case is only logged.
      val dbList = (bda.connection ?  Connect()).mapTo[Connected] ::
        (bda.systemState ? Connect()).mapTo[Connected] :: Nil

      val dbListFuture = Future sequence dbList
      dbListFuture onComplete {
        case Success(results) =>
          log.info("Connected to databases")
          // The callback runs outside the actor, so it messages self instead of calling
          // context.become itself.
          self ! DBConnected()
        case Failure(err) => log.error("Database connect failed: " + err.toString)
      }

    case _: DBConnected =>
      log.info("Got connected event; switching state to initializing!")
      context.become( initializing )
      // Re-sending Start makes the new initializing state issue the view query.
      self ! Start()
  }

  def initializing : Receive = {
    case _: Start =>
      log.info("Initializing connection manager...")

      bda.connection ! QueryView("list", "active" )

    case response: ViewResponse if response.designDoc == "list" && response.viewName == "active" =>
      log.info("Got connection view response: " + response.result.rows.size + " docs")

      response.result.rows.foreach(row => {
        // Entries are stored with an empty revision, the same as entries built from events, so
        // cache comparisons ignore revisions.
        connectionCache( row.id ) = DocumentWithId(row.value.convertTo[Connection], row.id, "")
      })

      // Becoming active before subscribing means every subscription event is handled by the active
      // state.
      context.become( active )
      bda.connection ! Subscribe()

    case msg: Any => log.info("Unhandled message in Initializing state: " + msg.toString)
  }

  def active : Receive = {
    /** Regular housekeeping */
    case RegularMaintenance() =>
      log.debug("Regular maintenance")

    case SlowMaintenance() =>
      log.debug("Slow maintenance")

    case Ping() =>
      log.info("Connection manager is alive!")

    /** Manage connection cache */
    case EventUpdated(connection: Connection, id : String, rev: String, _) =>
      // Any state other than scheduled or active drops the id; removing an absent id does nothing.
      connection.state match {
        case Connection.State.scheduled | Connection.State.active =>
          val idc = DocumentWithId(connection, id, "")

          connectionCache.get(id) match {
            case Some(cached) =>
              // Updated connection in cache
              if ( cached != idc ) {
                connectionCache( id ) = idc
              }
            case None =>
              // New connection being added to cache
              connectionCache( id ) = idc
          }


        case _ => connectionCache.remove(id)
      }

    case EventDeleted(id: String, rev: String, ConnectionClassName, _) =>
      connectionCache.remove(id)

    /** Actual logic */
    case GetServiceId(srcId: Option[String]) =>
      if (getServiceIdInProgress) {
        // The original sender is kept with the request so the eventual reply reaches it.
        pendingServiceIdRequests enqueue Tuple2(_GetServiceId(srcId), sender)
      } else {
        getServiceIdInProgress = true
        // Passing sender as the message's sender routes the completion reply back to the
        // requester.
        self.tell(_GetServiceId(srcId), sender)
      }

    case _GetServiceId(srcId: Option[String]) =>
      srcId match {
        case Some(service_id) =>
          // Service ID is given. Find and return next free destination index
          self.tell(_GetServiceIdCompleted((service_id, getNextDstIdx(service_id))), sender)
        case _ =>
          // Service ID is not given. Consult systemState for lastUsedServiceId
          // and increment/update
          val sysState = ( bda.systemState ? GetSingle() ).mapTo[DocumentFetched[SystemState]]
          // sender is captured here because it no longer refers to this requester once the future
          // completes.
          val dest = sender
          sysState onComplete {
            case Success(systemState) =>
              // Wraps below one million, e.g. 41 becomes 42 and 999999 becomes 0; the new ID is
              // saved before replying with (42, 1).
              val serviceId = (systemState.doc.lastUsedServiceId + 1) % 1000000
              val sys_update = (bda.systemState ? SaveSingle[SystemState]( SystemState( serviceId ) )).mapTo[DocumentStored[SystemState]]

              sys_update onComplete {
                case Success(stored) =>
                  self.tell(_GetServiceIdCompleted( Tuple2(serviceId, 1)) , dest)
                case Failure(err) =>
                  // On either failure the requester gets the error as a Status.Failure, and the
                  // queue keeps moving.
                  log.error("Save system state failed: " + err.toString)
                  self.tell(_GetServiceIdCompleted( err ) , dest)
              }
            case Failure(err) =>
              log.error("Fetch system state failed: " + err.toString)
              self.tell( _GetServiceIdCompleted( err ) , dest)
          }
      }

    case _GetServiceIdCompleted(result: Any) => {
      result match {
        case (srcId: String, dstIdx : Int) =>
          sender ! GetServiceIdResult( srcId, dstIdx )
        // Newly allocated IDs arrive as Int and are turned into strings for the reply.
        case (srcId: Int, dstIdx : Int) =>
          sender ! GetServiceIdResult( srcId.toString, dstIdx )
        case e: Throwable =>
          sender ! Status.Failure(e)
      }
      // The flag clears only when the queue is empty; otherwise the next request starts at once
      // with its original requester as sender.
      if (pendingServiceIdRequests.isEmpty) {
        getServiceIdInProgress = false
      } else {
        val (msg, requester) = pendingServiceIdRequests.dequeue()
        self.tell(msg, requester)
      }
    }
  }

  /**
   * Scans every cached p2mp-join connection whose humanReadableServiceId, split on '-', has
   * serviceId as its first part, and returns the largest second part plus one, or 1 if none match.
   */
  def getNextDstIdx( serviceId : String ) : Int = {
    var idx : Int = 0
    log.info("Find next dest serviceID for " + serviceId + "/" + connectionCache.size)
    connectionCache.foreach {
      case (s, c) =>
        if (c.doc.internalType == "p2mp-join") {
          val split = c.doc.humanReadableServiceId.split('-')
          split(0) match {
            case `serviceId` => idx = math.max(idx, split(1).toInt )
            case _ =>
          }
        }
    }
    idx+1
  }
}
