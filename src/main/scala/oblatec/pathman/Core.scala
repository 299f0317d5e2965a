/*
 * Requires mixing-in types to supply the actor system they run on.
 */
package oblatec.pathman

import akka.actor.ActorSystem

trait Core {
  val system: ActorSystem
}
