/*
 * Starts pathman against databases under a fresh prefix and checks several behaviours. These are
 * start-up loading, booking of p2p and multicast connections through their states, reactions to
 * edge and connection changes, conman's destination-index cache and service-id counter, and
 * retrying an unreachable database. JUnit makes a new instance for each test, so each test gets
 * its own prefix. Documents are written through put, which carries the current _rev so that
 * updates are accepted. running waits until both actors follow the connection feed before the test
 * body runs.
 */
package oblatec.pathman

import org.junit.Test
import org.junit.Assert._
import scala.concurrent.Await
import scala.concurrent.duration._
import akka.actor.{Actor, ActorRef, Props}
import akka.event.Logging
import akka.pattern.ask
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime
import spray.json._
import oblatec.conman.ConnectionManager._
import oblatec.core.db.model.legacy.{Connection, Edge}
import oblatec.core.db.model.legacy.json.AllFormats._
import oblatec.core.persist.PersistenceManager.DocumentWithId
import PathManager._
import TestSupport._

/** pathman's actors against the databases of pouchdb-server. */
class PersistenceTest {
  val p = freshPrefix("db")
  /**
   * far lies a day after the test starts, so connections built with the default times stay
   * scheduled for the whole test.
   */
  val far = DateTime.now.plusDays(1)

  def start() = startPathman("--noredis", "--dbprefix", p, "--port", freePort.toString, "--cport", freePort.toString)
  /**
   * Asks and waits up to s seconds, throwing on timeout. The reply is cast to T without a check,
   * so a wrong type fails only where it is used.
   */
  def ask1[T](a: ActorRef, m: Any, s: Int = 3): T = Await.result((a ? m)(s.seconds), s.seconds).asInstanceOf[T]
  def doc(db: String, id: String) = couch("GET", s"/$p$db/$id")._2.parseJson.asJsObject.fields
  def put(db: String, id: String, json: String) = {
    // For an existing document the current revision is spliced in, so {"a":1} becomes
    // {"_rev":<rev>,"a":1}. A new document gets no _rev.
    val rev = doc(db, id).get("_rev").map(r => s""""_rev":$r,""").getOrElse("")
    // Any status of 300 or more fails the test.
    assertTrue(couch("PUT", s"/$p$db/$id", "{" + rev + json.drop(1))._1 < 300)
  }
  /**
   * A delete must name the current revision, which is fetched first.
   */
  def del(db: String, id: String) = couch("DELETE", s"/$p$db/$id?rev=" + doc(db, id)("_rev").convertTo[String])
  def conn(kind: String, from: String, to: String, s: DateTime = far, e: DateTime = far.plusHours(1), sid: String = "1") =
    connectionJson(kind, from, to, s, e, serviceId = sid)
  def route(app: PathManagerMain, id: String) =
    // Asks for one connection's path and returns its edge ids, or None when it has no path.
    ask1[GetPathsResult](app.pathman, GetPaths(Seq(id))).paths.head._2.map(_.toEdgeIdList)
  /**
   * Validates a p2p connection without booking it and returns only the overall ok flag.
   */
  def routable(app: PathManagerMain, from: String, to: String) = ask1[ValidateConnectionsResult](app.pathman,
    ValidateConnections(Seq(DocumentWithId(conn("p2p", from, to).parseJson.convertTo[Connection], "v")))).result.result.ok
  def nextIdx(app: PathManagerMain, sid: String) = ask1[GetServiceIdResult](app.conman, GetServiceId(Some(sid))).dstIdx
  def field(db: String, id: String, f: String) = doc(db, id)(f)
  def strs(s: String*) = JsArray(s.map(JsString(_)).toVector)

  /** Runs f once pathman is active and the connection feed reaches both actors. */
  def running(f: PathManagerMain => Unit) = {
    val app = start()
    try {
      // Each retry writes a probe join P-1 under a new id until conman reports index 2 for P. The
      // statistics ask first shows that pathman answers.
      eventually(30) {
        ask1[Statistics](app.pathman, GetStatistics(), 1)
        put("connection", "probe" + System.nanoTime, conn("p2mp-join", "P", "Q", sid = "P-1"))
        eventually(3)(assertEquals(2, nextIdx(app, "P")))
      }
      f(app)
    } finally app.system.shutdown()
  }

  def edges(es: (String, String)*) = {
    // Creates the edge database before any edge is written.
    couch("PUT", s"/${p}edge")
    for ((a, b) <- es) put("edge", s"$a::$b", edgeJson(a, b))
  }

  @Test def startUpReadsEdgesPathsAndConnections(): Unit = {
    edges("A" -> "B", "B" -> "C")
    // A::C, weighted 5, is heavier than A-B-C. The stored path c0 still pins A::C, so the loaded
    // booking comes from the path database.
    put("edge", "A::C", edgeJson("A", "C").replace("\"weight\":1", "\"weight\":5"))
    for (db <- List("path", "connection")) couch("PUT", s"/$p$db")
    put("path", "c0", """{"join":false,"mcast":false,"redundant":false,"path":[{"_id":"A::C","_rev":"","from":"A","to":"C"}],"spf":["A","C"],"valid":false,"vlan":7,"state":"scheduled"}""")
    put("connection", "c0", conn("p2p", "A", "C"))
    // Join 5-2 makes the next index for source 5 equal 3.
    put("connection", "j0", conn("p2mp-join", "S", "D", sid = "5-2"))
    running { app =>
      assertEquals(Some(Seq("A::C")), route(app, "c0"))
      assertEquals(3, nextIdx(app, "5"))
      // Start-up also creates the design documents and the system.state document.
      for ((db, id) <- List("path" -> "_design/get", "connection" -> "_design/list", "system_configuration" -> "system.state"))
        assertEquals(200, couch("GET", s"/$p$db/$id")._1)
    }
  }

  @Test def p2pConnectionIsBookedWrittenAndFollowedThroughTime(): Unit = {
    edges("A" -> "B", "B" -> "C")
    running { app =>
      val t = DateTime.now
      // The slot starts 3 s from now and ends 6 s from now, so the test sees scheduled, active and
      // ended in turn.
      put("connection", "c1", conn("p2p", "A", "C", t.plusSeconds(3), t.plusSeconds(6)))
      eventually() {
        assertEquals(JsString("scheduled"), field("path", "c1", "state"))
        assertEquals(strs("A", "B", "C"), field("path", "c1", "spf"))
        assertEquals(strs("A::B", "B::C"), JsArray(field("path", "c1", "path").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("_id"))))
        // A booked path is given a non-zero vlan.
        assertNotEquals(JsNumber(0), field("path", "c1", "vlan"))
      }
      eventually() {
        assertEquals(JsString("active"), field("connection", "c1", "state"))
        assertEquals(JsTrue, field("path", "c1", "valid"))
      }
      eventually() {
        assertEquals(JsString("ended"), field("connection", "c1", "state"))
        assertEquals(JsString("ended"), field("path", "c1", "state"))
      }
    }
  }

  @Test def edgeAndConnectionChangesWhileRunning(): Unit = {
    edges("A" -> "B", "B" -> "C")
    running { app =>
      put("edge", "C::D", edgeJson("C", "D"))
      eventually()(assertTrue(routable(app, "A", "D")))
      put("connection", "c2", conn("p2p", "A", "D"))
      eventually()(assertEquals(Some(Seq("A::B", "B::C", "C::D")), route(app, "c2")))
      // Deactivating B::C leaves c2 without a route, so its path turns to conflict. Adding B::D
      // then reroutes it as A-B-D.
      put("edge", "B::C", edgeJson("B", "C", active = false))
      eventually() {
        assertEquals(None, route(app, "c2"))
        assertEquals(JsString("conflict"), field("path", "c2", "state"))
      }
      put("edge", "B::D", edgeJson("B", "D"))
      eventually()(assertEquals(Some(Seq("A::B", "B::D")), route(app, "c2")))
      del("connection", "c2")
      del("edge", "C::D")
      // After the deletes, C to D is no longer routable and c2's path is canceled.
      eventually() {
        assertFalse(routable(app, "C", "D"))
        assertEquals(JsString("canceled"), field("path", "c2", "state"))
      }

      // Z is not a known node, so the connection is stored as a conflict path marked invalid.
      put("connection", "bad", conn("p2p", "A", "Z"))
      eventually() {
        assertEquals(JsString("conflict"), field("path", "bad", "state"))
        assertEquals(JsFalse, field("path", "bad", "valid"))
      }
      put("connection", "c3", conn("p2p", "A", "B"))
      eventually()(assertEquals(Some(Seq("A::B")), route(app, "c3")))
      val n = ask1[Statistics](app.pathman, GetStatistics()).numBookings
      del("connection", "c3")
      // Deleting a booked connection lowers numBookings by exactly one.
      eventually()(assertEquals(n - 1, ask1[Statistics](app.pathman, GetStatistics()).numBookings))
    }
  }

  @Test def multicastJoinIsRoutedFromTheRendezvousPoint(): Unit = {
    edges("R" -> "D")
    put("edge", "S::R", edgeJson("S", "R").replace("ETH", "MX9"))
    running { app =>
      val t = DateTime.now
      // Source 3 runs from S to R. Its join 3-1, from S to D, is routed from R, the rendezvous
      // point, so the join's spf starts at R.
      put("connection", "src", conn("p2mp-src", "S", "R", t.plusSeconds(3), t.plusSeconds(60), "3"))
      put("connection", "j1", conn("p2mp-join", "S", "D", t.plusSeconds(3), t.plusSeconds(60), "3-1"))
      eventually() {
        assertEquals(strs("S", "R"), field("path", "src", "spf"))
        assertEquals(JsTrue, field("path", "src", "mcast"))
        assertEquals(strs("R", "D"), field("path", "j1", "spf"))
        assertEquals(JsTrue, field("path", "j1", "join"))
      }
      eventually() {
        for (id <- List("src", "j1")) {
          assertEquals(JsString("active"), field("connection", id, "state"))
          assertEquals(JsString("active"), field("path", id, "state"))
        }
      }
    }
  }

  /**
   * Joins 9-4 and 9-6 give next index 7. Ending 9-6 drops it to 5, and deleting 9-4 leaves no
   * joins, so the index becomes 1.
   */
  @Test def conmanCacheFollowsTheConnectionDatabase(): Unit = running { app =>
    put("connection", "a", conn("p2mp-join", "S", "D", sid = "9-4"))
    put("connection", "b", conn("p2mp-join", "S", "E", sid = "9-6"))
    eventually()(assertEquals(7, nextIdx(app, "9")))
    put("connection", "b", conn("p2mp-join", "S", "E", sid = "9-6").replace("scheduled", "ended"))
    eventually()(assertEquals(5, nextIdx(app, "9")))
    del("connection", "a")
    eventually()(assertEquals(1, nextIdx(app, "9")))
    // With no source id, conman allocates new service ids 1 and then 2, each at index 1, and saves
    // the counter.
    assertEquals(GetServiceIdResult("1", 1), ask1[GetServiceIdResult](app.conman, GetServiceId(None)))
    assertEquals(GetServiceIdResult("2", 1), ask1[GetServiceIdResult](app.conman, GetServiceId(None)))
    assertEquals(JsNumber(2), field("system_configuration", "system.state", "lastUsedServiceId"))
    // A validation function that rejects counters above 2 makes the next save fail, so the ask
    // fails instead of returning an id.
    put("system_configuration", "_design/v", """{"validate_doc_update":"function(d) { if (d.lastUsedServiceId > 2) throw({forbidden: 'full'}); }"}""")
    assertTrue(scala.util.Try(ask1[GetServiceIdResult](app.conman, GetServiceId(None))).isFailure)
  }

  @Test def edgeDocumentAddedAgainCountsItsEndpointsOnce(): Unit = {
    val ed = new legacy.EdgeDirectory
    val e = DocumentWithId(edgeJson("A", "B").parseJson.convertTo[Edge], "A::B")
    // Adding the same edge document twice and removing it once must leave zero references for both
    // endpoints.
    ed.add(Seq(e, e))
    ed.remove("A::B")
    assertEquals(Seq(0, 0), Seq("A", "B").map(ed.numEndPointReferences))
  }

  @Test def databaseThatDoesNotAnswerIsLoggedAndRetriedWithCredentials(): Unit = {
    // A bare socket server records each request's header block and closes the connection without
    // replying, so every database request fails.
    val server = new java.net.ServerSocket(0)
    val heads = new java.util.concurrent.ConcurrentLinkedQueue[String]
    new Thread { override def run() = try while (true) {
      val s = server.accept()
      val in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream))
      heads.add(Iterator.continually(in.readLine).takeWhile(l => l != null && l.nonEmpty).mkString("\n"))
      s.close()
    } catch { case _: java.io.IOException => } }.start()
    // The database URL is overridden through a system property. Config caches are invalidated
    // before start-up so it is read, and again after clearing so later tests do not see it.
    System.setProperty("pathman.couchdb.url", "http://localhost:" + server.getLocalPort)
    ConfigFactory.invalidateCaches()
    val app = try startPathman("--noredis", "--dbprefix", p, "--port", freePort.toString, "--cport", freePort.toString, "--dbuser", "u", "--dbpass", "pw")
      finally { System.clearProperty("pathman.couchdb.url"); ConfigFactory.invalidateCaches() }
    val errors = new java.util.concurrent.ConcurrentLinkedQueue[Logging.Error]
    val listener = app.system.actorOf(Props(new Actor { def receive = { case e: Logging.Error => errors.add(e) } }))
    app.system.eventStream.subscribe(listener, classOf[Logging.Error])
    try eventually(30) {
      val failed = errors.toArray(Array[Logging.Error]()).filter(_.message.toString.startsWith("Database connect failed"))
      // At least two connect failures logged from the pathman actor show that the connection is
      // retried.
      assertTrue(failed.count(_.logSource.endsWith("/pathman")) >= 2)
      // Every recorded request must carry the expected Basic authorization header, and one of them
      // must be the PUT that creates the edge database.
      assertTrue(heads.toString, heads.toArray.forall(_.toString.contains("Authorization: Basic dTpwdw==")))
      assertTrue(heads.toString, heads.toArray.exists(_.toString.startsWith(s"PUT /${p}edge ")))
    } finally { app.system.shutdown(); server.close() }
  }
}
