package oblatec.pathman

import akka.pattern.ask
import akka.actor.{ActorRef, ActorSystem, Props}
import akka.io.IO
import akka.util.Timeout

import scala.concurrent.duration._
import spray.can._
import spray.http.HttpHeaders.{Connection, `Cache-Control`}
import spray.routing._
import spray.http._
import spray.httpx.SprayJsonSupport._
import oblatec.conman.ConnectionManager
import oblatec.conman.model.{GetNextServiceIdResponse, GetNextServiceId}
import oblatec.core.db.model.{EmptyResponse, ResponseHeader}
import oblatec.pathman.PathManager._
import oblatec.pathman.booking.{GenericResult, BookResult, StatusOk, StatusSrcAndDstNotFound}
import oblatec.pathman.model.{GetPathsResponse, WebPath, WebNEdge, GetPaths, ValidateConnsResponse, ValidateConns}
import oblatec.pathman.model.json.AllFormats._
import oblatec.core.db.model.json.AllFormats._

class HttpServer(val system : ActorSystem, val conman : ActorRef, val pathman : ActorRef, val listen_address : String, val listen_port : Int) extends HttpServiceActor with PathmanHttpService {

  implicit val timeout: Timeout = 10.seconds
  implicit val sys = system

  IO(Http) ! Http.Bind(self, interface = listen_address, port = listen_port)

  system.scheduler.schedule(30.seconds, 30.seconds, pathman, PublishTopology)(sys.dispatcher, self)

  def receive = runRoute(pathmanRoutes)
}

trait PathmanHttpService extends HttpService {
  this: HttpServer =>

  implicit val ec = scala.concurrent.ExecutionContext.Implicits.global

  val EventStream = MediaTypes.register(MediaType.custom("text", "event-stream", compressible = true, binary = false))

  def respondAsEventStream =
    respondWithHeader(`Cache-Control`(CacheDirectives.`no-cache`)) &
      respondWithHeader(Connection("Keep-Alive")) &
      respondWithMediaType(EventStream)

  import ResponseHeader.Status
  import spray.httpx.unmarshalling._
  def respond(stat : Status.Value, messages : List[String]) : Route =
    respondWithMediaType(MediaTypes.`application/json`) {
      handleWith { str : String =>
        EmptyResponse(ResponseHeader(0, stat, messages))
      }
    }

  implicit def rejectionHandler: RejectionHandler =
    RejectionHandler {
      case UnsupportedRequestContentTypeRejection(errMsg)::_ =>
        respond(Status.STAT_DESERIALIZATION_ERROR, List(s"The request was rejected because the requests content-type is unsupported (${errMsg})"))
      case MalformedRequestContentRejection(msg, _)::_ =>
        respond(Status.STAT_DESERIALIZATION_ERROR, List(s"The request was rejected because there was an error while unmarshalling the request content (${msg})"))
    }
  def pathmanRoutes : Route = dynamicIf(false) {
    path("validateConnections") {
      post {
        respondWithMediaType(MediaTypes.`application/json`) {
          handleWith { req: ValidateConns =>
            (pathman ? ValidateConnections(req.conns))
              .mapTo[ValidateConnectionsResult]
              .map { valRes =>
              val h = ResponseHeader(1, ResponseHeader.Status.STAT_OK, List())
              val ok = valRes.result.details.foldLeft(true)((acc, kv) => acc && (kv._2 == StatusOk || kv._2 == StatusSrcAndDstNotFound))
              val r = BookResult(GenericResult(ok, ""), valRes.result.details)

              ValidateConnsResponse(h, r)
            }.recover {
              case _ =>
                val h = ResponseHeader(1, ResponseHeader.Status.STAT_OTHER_ERROR, List())
                val r = BookResult(GenericResult(false, ""), Map())
                ValidateConnsResponse(h, r)
            }
          }
        }
      }
    } ~
      path("getPaths") {
        post {
          respondWithMediaType(MediaTypes.`application/json`) {
            handleWith { req: GetPaths =>
              (pathman ? PathManager.GetPaths(req.connIds))
                .mapTo[GetPathsResult]
                .map { res =>
                val webpaths = res.paths.map { p =>
                  val path = p._2 match {
                    case Some(networkPath) => networkPath.edges.map(WebNEdge.create(_))
                    case None => List()
                  }

                  WebPath(p._1, path)
                }
                val h = ResponseHeader(1, ResponseHeader.Status.STAT_OK, List())
                GetPathsResponse(h, webpaths)
              }
            }
          }
        }
      } ~
      path("topology") {
        get {
          respondWithMediaType(MediaTypes.`application/json`) {
            handleWith { req: String =>
              (pathman ? GetTopology)
                .mapTo[Topology]
            }
          }
        }
      } ~
      path("getNextServiceId") {
        post {
          respondWithMediaType(MediaTypes.`application/json`) {
            handleWith { req: GetNextServiceId =>
              val srcIdString = req.createSrc match {
                case true => None
                case false => Some(req.srcId)
              }
              (conman ? ConnectionManager.GetServiceId(srcIdString))
                .mapTo[ConnectionManager.GetServiceIdResult]
                .map { res =>
                val h = ResponseHeader(1, ResponseHeader.Status.STAT_OK, List())
                GetNextServiceIdResponse(h, res.srcSID, res.dstIdx)
              }
            }
          }
        }
      } ~
      path("hello") {
        get {
          respondWithMediaType(MediaTypes.`text/html`) { // XML is marshalled to `text/xml` by default, so we simply override here
            complete {
              <html>
                <body>
                  <h1>VideoIPath <i>Path Manager</i> is alive!</h1>
                </body>
              </html>
            }
          }
        }
      } ~
      pathPrefix("typescripttest") {
        getFromResourceDirectory("typescripttest")
      } ~
      pathPrefix("pathman-js") {
        pathSingleSlash {
          getFromResource("pathman-js/app/index.html")
        } ~ getFromResourceDirectory("pathman-js/app")
      } ~
      (get & pathPrefix("streaming")) {
        respondAsEventStream {
          path("topology") {
            parameters('nid.as[Int].?).as(TopologyRequest) { topologyReq =>
              ctx: RequestContext =>
                pathman ! AddListener(actorRefFactory.actorOf(Props(new SSEActor(ctx))), topologyReq)
            }
          }
        }
      }
  }
}
