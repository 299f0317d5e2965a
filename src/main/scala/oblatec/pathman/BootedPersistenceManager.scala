/*
 * Builds the persistence actors for connections, endpoints, edges, paths and system state, each
 * bound to a database whose name starts with dbprefix. BootedPersistenceManager creates them once,
 * as children in its actor context, and returns them through documentActorList, which
 * BootedDocumentActors satisfies.
 */
package oblatec.pathman

import akka.actor.ActorRef
import akka.actor.Props
import oblatec.core.persist._
import oblatec.core.db.model.legacy._
import oblatec.core.db.model.legacy.json.AllFormats._

case class BootedDocumentActors(
  connection: ActorRef,
  endpoint: ActorRef,
  edge: ActorRef,
  path: ActorRef,
  systemState: ActorRef
) extends DocumentActorList

class BootedPersistenceManager(val sprouchconfig: SprouchConfig, val dbprefix: String = "") extends PersistenceManager {

  /**
   * With dbprefix "test_", the name "edge" becomes "test_edge".
   */
  def dbname(name:String) : String =
    dbprefix + name

  /**
   * Child actor names must be unique within this context; system state is one document,
   * "system.state", in system_configuration.
   */
  val bootedActors = BootedDocumentActors(
    context.actorOf(Props(new DocumentActor[Connection](dbname("connection"), sprouchconfig)), "connection"),
    context.actorOf(Props(new DocumentActor[Endpoint](dbname("endpoint"), sprouchconfig)), "endpoint"),
    context.actorOf(Props(new DocumentActor[Edge](dbname("edge"), sprouchconfig)), "edge"),
    context.actorOf(Props(new DocumentActor[Path](dbname("path"), sprouchconfig)), "path"),
    context.actorOf(Props(new SingleDocumentActor[SystemState](dbname("system_configuration"), sprouchconfig, id = "system.state")), "systemState")
  )

  override def documentActorList: DocumentActorList = bootedActors

}
