/*
 * Starts pathman once for the class against fresh edge and connection databases and waits until
 * both pathman and conman answer. The tests then drive the HTTP API: connection validation, path
 * lookup, topology, service-id allocation, static pages, error replies and the server-sent
 * topology stream. Methods run in name order because the last one replaces the graph the others
 * route on. Helpers parse replies with spray-json and walk nested fields by key.
 */
package oblatec.pathman

import java.net.{Socket, SocketTimeoutException}
import akka.actor.{ActorIdentity, DeadLetter, Identify}
import akka.testkit.TestProbe
import org.joda.time.DateTime
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters
import org.junit.Assert._
import scala.concurrent.duration._
import spray.json._, DefaultJsonProtocol._
import TestSupport._

/** The HTTP API, bound on a free port, with pathman and conman fed from fresh databases. */
object HttpServerTest {
  val prefix = freshPrefix("http")
  val port = freePort()
  var app: PathManagerMain = _
  val start = new DateTime(2030, 1, 1, 10, 0)

  /**
   * Builds a connection document for a one-hour slot beginning at at, with the given service id.
   */
  def conn(kind: String, from: String, to: String, sid: String = "1", at: DateTime = start) = connectionJson(kind, from, to, at, at.plusHours(1), serviceId = sid)

  @BeforeClass def setUp(): Unit = {
    for (db <- List("edge", "connection")) couch("PUT", s"/$prefix$db")
    // Edges A::B and B::C give c1, from A to C, its two-edge route.
    couch("PUT", s"/${prefix}edge/A::B", edgeJson("A", "B"))
    couch("PUT", s"/${prefix}edge/B::C", edgeJson("B", "C"))
    couch("PUT", s"/${prefix}connection/c1", conn("p2p", "A", "C"))
    // nextDestinationIndexFollowsCachedJoins expects 6 for source 17, so neither the 170-9 join
    // nor the p2p 17-9 may raise it.
    for ((id, kind, sid) <- List(("j2", "p2mp-join", "17-2"), ("j5", "p2mp-join", "17-5"), ("j9", "p2mp-join", "170-9"), ("p9", "p2p", "17-9")))
      couch("PUT", s"/${prefix}connection/$id", conn(kind, "X", "Y", sid))
    // Redis logging is off, and the console gets its own free port.
    app = startPathman("--noredis", "--dbprefix", prefix, "--port", port.toString, "--cport", freePort().toString)
    val probe = TestProbe()(app.system)
    // Retries until pathman returns statistics and conman answers a service-id query, so tests
    // start only after both have loaded.
    eventually() {
      probe.send(app.pathman, PathManager.GetStatistics())
      probe.expectMsgType[PathManager.Statistics]
      probe.send(app.conman, oblatec.conman.ConnectionManager.GetServiceId(Some("0")))
      probe.expectMsgType[oblatec.conman.ConnectionManager.GetServiceIdResult]
    }
  }

  @AfterClass def tearDown(): Unit = app.system.shutdown()
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HttpServerTest {
  import HttpServerTest._
  val base = s"http://localhost:$port"

  def post(route: String, body: String, ct: String = "application/json") = http("POST", s"$base/$route", body, ct)._2.parseJson
  /**
   * Follows a key path through nested objects; for example, f(r, "result", "details") returns
   * r.result.details. A missing key throws.
   */
  def f(j: JsValue, keys: String*): JsValue = keys.foldLeft(j)(_.asJsObject.fields(_))
  def status(j: JsValue) = f(j, "header", "status")
  /**
   * Puts an _id first by dropping the opening brace of json, so json must begin with {.
   */
  def withId(id: String, json: String) = s"""{"_id":"$id",""" + json.drop(1)
  def serviceId(createSrc: Boolean, srcId: String = "") = post("getNextServiceId", s"""{"header":{"n":1},"createSrc":$createSrc,"srcId":"$srcId"}""")
  /**
   * Reads the service-id counter directly from the system.state document.
   */
  def lastUsed = f(couch("GET", s"/${prefix}system_configuration/system.state")._2.parseJson, "lastUsedServiceId").convertTo[Int]

  /**
   * Sends a raw GET for the topology stream. The 300 ms read timeout lets poll return whatever has
   * arrived so far, and poll appends each read to text.
   */
  class Sse(query: String) {
    val s = new Socket("localhost", port)
    s.setSoTimeout(300)
    s.getOutputStream.write(s"GET /streaming/topology$query HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes)
    var text = ""
    def poll(): String = {
      val b = new Array[Byte](65536)
      try { val n = s.getInputStream.read(b); if (n > 0) text += new String(b, 0, n, "UTF-8") } catch { case _: SocketTimeoutException => }
      text
    }
    /**
     * Counts every "data: " marker in all the text received so far.
     */
    def events = "data: ".r.findAllIn(poll()).size
  }

  @Test def validateConnectionsGivesStatusesAndBooksNothing(): Unit = {
    val conns = List("v1" -> ("A", "C"), "v2" -> ("Q", "C"), "v3" -> ("A", "Q"), "v4" -> ("Q", "R"))
      .map { case (id, (a, b)) => withId(id, conn("p2p", a, b, at = start.plusDays(1))) }
    val r = post("validateConnections", s"""{"header":{"n":1},"conns":[${conns.mkString(",")}]}""")
    assertEquals(JsString("STAT_OK"), status(r))
    assertEquals("""{"v1":"StatusOk","v2":"StatusSrcNotFound","v3":"StatusDstNotFound","v4":"StatusSrcAndDstNotFound"}""".parseJson, f(r, "result", "details"))
    // A single failing connection makes the overall ok false, while v1 validated alone passes.
    assertEquals(JsFalse, f(r, "result", "result", "ok"))
    val one = post("validateConnections", s"""{"header":{"n":2},"conns":[${conns.head}]}""")
    assertEquals(JsTrue, f(one, "result", "result", "ok"))
    // Validation books nothing, so v1 still has an empty path.
    assertEquals("""[{"id":"v1","path":[]}]""".parseJson, f(post("getPaths", """{"header":{"n":3},"connIds":["v1"]}"""), "paths"))
  }

  @Test def getPathsGivesBookedEdgesAndEmptyForUnknown(): Unit = {
    val r = post("getPaths", """{"header":{"n":1},"connIds":["c1","nope"]}""")
    assertEquals(JsString("STAT_OK"), status(r))
    // An unknown id gets an empty path rather than an error.
    assertEquals("""[{"id":"c1","path":[{"from":"A","to":"B","id":"A::B"},{"from":"B","to":"C","id":"B::C"}]},{"id":"nope","path":[]}]""".parseJson, f(r, "paths"))
  }

  @Test def topologyIsNetworkTopologyJson(): Unit = {
    import oblatec.pathman.model.json.AllFormats._
    val (code, body) = http("GET", s"$base/topology")
    assertEquals(200, code)
    val t = body.parseJson.convertTo[model.NetworkTopology]
    assertEquals("a sample network", t.name)
    // Accepts either sample topology: id 1 with 4 nodes or id 2 with 5.
    assertTrue(Set(1 -> 4, 2 -> 5).contains(t.id -> t.nodes.size))
  }

  @Test def nextServiceIdIsSavedWrapsAndNeverRepeats(): Unit = {
    val n = lastUsed
    // Each call advances the saved counter by one. If the counter was n, the first call returns
    // n+1 and the second returns n+2 with destination index 1.
    assertEquals(JsString((n + 1).toString), f(serviceId(true), "srcSID"))
    val r = serviceId(true)
    assertEquals(JsString((n + 2).toString), f(r, "srcSID"))
    assertEquals(JsNumber(1), f(r, "dstIdx"))
    assertEquals(n + 2, lastUsed)
    import scala.concurrent._, ExecutionContext.Implicits.global
    // Four concurrent requests must get four distinct ids, n+3 to n+6, so no id is handed out
    // twice.
    val ids = Await.result(Future.sequence((1 to 4).map(_ => Future(blocking(f(serviceId(true), "srcSID"))))), 30.seconds)
    assertEquals((n + 3 to n + 6).map(i => JsString(i.toString)).toSet, ids.toSet)
    val rev = f(couch("GET", s"/${prefix}system_configuration/system.state")._2.parseJson, "_rev")
    // The update needs the current _rev. Setting the counter to 999999 makes the next allocation
    // wrap to 0.
    couch("PUT", s"/${prefix}system_configuration/system.state", s"""{"_rev":$rev,"lastUsedServiceId":999999}""")
    assertEquals(JsString("0"), f(serviceId(true), "srcSID"))
  }

  @Test def nextDestinationIndexFollowsCachedJoins(): Unit = {
    val r = serviceId(false, "17")
    assertEquals(JsString("STAT_OK"), status(r))
    // Joins 17-2 and 17-5 are cached, so the next index for 17 is 6, one past the highest. Source
    // 18 has no joins and starts at 1.
    assertEquals((JsString("17"), JsNumber(6)), (f(r, "srcSID"), f(r, "dstIdx")))
    assertEquals(JsNumber(1), f(serviceId(false, "18"), "dstIdx"))
  }

  @Test def helloAndPageAreHtml(): Unit = {
    val c = new java.net.URL(s"$base/hello").openConnection
    assertTrue(c.getContentType.startsWith("text/html"))
    assertTrue(scala.io.Source.fromInputStream(c.getInputStream).mkString.contains("Path Manager</i> is alive!"))
    val (code, page) = http("GET", s"$base/pathman-js/")
    assertEquals(200, code)
    assertTrue(page.contains("new EventSource('/streaming/topology')"))
  }

  @Test def wrongBodyOrContentTypeIsDeserializationError(): Unit = {
    val bad = List(post("getPaths", """{"header":"""), post("getPaths", """{"header":{"n":1},"connIds":[]}""", "text/plain"))
    for (r <- bad) {
      // For a broken body or a non-JSON content type, the reply holds only a header carrying the
      // deserialization status.
      assertEquals(Set("header"), r.asJsObject.fields.keySet)
      assertEquals(JsString("STAT_DESERIALIZATION_ERROR"), status(r))
    }
  }

  /** Runs last: load-graph replaces the graph the other tests route on. */
  @Test def zLoadGraphIsStreamedToMatchingListenersAndClosedOnesAreDropped(): Unit = {
    // There are three listeners: no filter, nid 123 and nid 5. After the load, only the first two
    // receive events.
    val all = new Sse("")
    val same = new Sse("?nid=123")
    val other = new Sse("?nid=5")
    eventually() {
      // The load is sent again on each retry until both matching streams have received an event.
      app.pathman ! PathManager.LoadTestGraph("unit")
      assertTrue(all.events > 0 && same.events > 0)
    }
    assertTrue(all.text, all.text.contains("Content-Type: text/event-stream"))
    // Takes the text after the first "data: " marker up to the newline as the topology JSON, whose
    // node labels must be A to D.
    val t = all.text.split("data: ")(1).takeWhile(_ != '\n').parseJson
    assertEquals(List("A", "B", "C", "D"), f(t, "nodes").asInstanceOf[JsArray].elements.map(f(_, "value", "label").convertTo[String]).sorted)
    assertEquals(0, other.events)
    all.s.close()
    val probe = TestProbe()(app.system)
    app.system.eventStream.subscribe(probe.ref, classOf[DeadLetter])
    val ids = TestProbe()(app.system)
    // Counts stream actors under /user/http by asking each one to identify itself, collecting
    // replies for 300 ms.
    def streams = { app.system.actorSelection("/user/http/*").tell(Identify(0), ids.ref); ids.receiveWhile(300.millis)({ case i: ActorIdentity => i }).size }
    // Closing one socket must stop its stream actor, which leaves two.
    eventually()(assertEquals(2, streams))
    eventually() {
      val n = same.events
      app.pathman ! PathManager.PublishTopology
      eventually(5)(assertTrue(same.events > n))
      // A publish after the close must not send any SSEEvent to dead letters.
      val lost = probe.receiveWhile(300.millis)({ case d: DeadLetter => d.message })
      assertFalse(lost.toString, lost.exists(_.isInstanceOf[SSEActor.SSEEvent]))
    }
    same.s.close(); other.s.close()
  }
}
