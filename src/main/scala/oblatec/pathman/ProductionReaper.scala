package oblatec.pathman

import akka.actor.{Actor, ActorLogging, ActorRef, Terminated}

object ProductionReaper {
  case class WatchMe(ref: ActorRef)
}

/** Shuts the actor system down once every actor it was asked to watch has stopped. */
class ProductionReaper extends Actor with ActorLogging {
  import ProductionReaper._
  var watched = Set.empty[ActorRef]

  def receive = {
    case WatchMe(ref) =>
      context.watch(ref)
      watched += ref
    case Terminated(ref) =>
      watched -= ref
      if (watched.isEmpty) {
        log.info("All watched actors stopped - shutting down")
        context.system.shutdown()
      }
  }
}
