package oblatec.pathman

import akka.actor.{Actor, ActorLogging}
import spray.can.Http
import spray.http._
import spray.routing.RequestContext

object SSEActor {
  /** One server-sent event: an optional event name and its data lines. */
  case class SSEEvent(event: Option[String] = None, data: List[String] = Nil) {
    def render: String = event.map("event: " + _ + "\n").getOrElse("") + data.map("data: " + _ + "\n").mkString + "\n"
  }
  val EventStreamType = ContentType(MediaType.custom("text", "event-stream", compressible = true, binary = false))
}

/**
 * Keeps a text/event-stream response open and sends it every SSEEvent it gets. It stops when the
 * client closes the connection, so whoever watches it can drop it.
 */
class SSEActor(ctx: RequestContext) extends Actor with ActorLogging {
  import SSEActor._

  ctx.responder ! ChunkedResponseStart(HttpResponse(entity = HttpEntity(EventStreamType, ":\n\n")))

  def receive = {
    case e: SSEEvent => ctx.responder ! MessageChunk(e.render)
    case _: Http.ConnectionClosed =>
      log.debug("Event stream closed")
      context.stop(self)
  }
}
