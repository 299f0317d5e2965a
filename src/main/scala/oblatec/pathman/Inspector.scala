/*
 * Prints actor paths by walking the actor tree: DoIdentify sends Identify from the root, and each
 * reply re-sends Identify to that actor's children.
 */
package oblatec.pathman

import akka.actor.Actor
import akka.actor.actorRef2Scala
import akka.actor.ActorIdentity
import akka.actor.Identify

object Inspector {
  case object DoIdentify
}
class Inspector extends Actor {
  import Inspector._
  /**
   * Correlation id; the backquoted patterns match only replies carrying it, so replies with other
   * ids match no case.
   */
  val identifyid = 1
  def receive = {
    case DoIdentify ⇒
      println("Identifying actors...")
      context.actorSelection("/*") ! Identify(identifyid)

    // walk down the tree: identify the children of every actor found
    case ActorIdentity(`identifyid`, Some(ref)) ⇒
      println("ACTOR: " + ref.path)
      context.actorSelection(ref.path.toString() + "/*") ! Identify(identifyid)

    case ActorIdentity(`identifyid`, None) ⇒
      println("Got msg: Non-eksisting actor!!")

  }
}
