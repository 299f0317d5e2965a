/*
 * Seeds the edge and connection databases, starts pathman with the console on a free port and
 * drives the telnet console through real sockets. The tests cover help, edge listing, info, usage
 * and changes, path listing, log level, error messages and parallel sessions. A Session reads
 * output up to the prompt after each command, so each call returns one reply. Changes made through
 * the console are checked again after they come back through the database feed.
 */
package oblatec.pathman

import java.io.BufferedInputStream
import java.net.Socket
import scala.concurrent.Await
import scala.concurrent.duration._
import akka.pattern.ask
import org.joda.time.DateTime
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._
import TestSupport._

/** The telnet console, through a socket to the real TelnetServer. */
object TelnetTest {
  val prefix = freshPrefix("telnet")
  val cport = freePort()
  var app: PathManagerMain = _

  @BeforeClass def start(): Unit = {
    for (db <- List("edge", "connection")) couch("PUT", s"/$prefix$db")
    def put(db: String, id: String, json: String) = assertTrue(couch("PUT", s"/$prefix$db/$id", json)._1 < 300)
    // A::B has capacity 3. B::C is stored without a capacity field, so it shows as unlimited. E::F
    // is inactive, and G::H carries one maintenance interval.
    put("edge", "A::B", edgeJson("A", "B", 3))
    put("edge", "B::C", """{"from":"B","to":"C","equipment":{"in":"ETH"},"weight":1,"active":true}""")
    put("edge", "E::F", edgeJson("E", "F", active = false))
    put("edge", "G::H", """{"from":"G","to":"H","equipment":{"in":"ETH"},"weight":1,"active":true,"maintenance":""" +
      """[{"start":"2031-01-01T00:00:00Z","end":"2031-01-02T00:00:00Z","reason":"planned","user":"ops"}]}""")
    // Only the tests that change edges use P::Q and M::N, so those changes leave the other
    // expectations intact.
    put("edge", "P::Q", edgeJson("P", "Q"))
    put("edge", "M::N", edgeJson("M", "N"))
    val t = DateTime.now.plusDays(1)
    // c1 books the route A -> B -> C, and c2 books P::Q.
    put("connection", "c1", connectionJson("p2p", "A", "C", t, t.plusHours(1)))
    put("connection", "c2", connectionJson("p2p", "P", "Q", t, t.plusHours(1), serviceId = "2"))
    app = startPathman("--noredis", "--port", freePort().toString, "--cport", cport.toString, "--dbprefix", prefix)
    // Waits until pathman answers a statistics request before any test runs.
    eventually(60) { Await.result(app.pathman.ask(PathManager.GetStatistics())(5.seconds), 5.seconds) }
  }

  @AfterClass def stop(): Unit = app.system.shutdown()
}

class TelnetTest {
  import TelnetTest._

  class Session {
    val socket = new Socket("127.0.0.1", cport)
    socket.setSoTimeout(40000)
    val in = new BufferedInputStream(socket.getInputStream)
    /** Reads up to the next prompt; stops early at end of stream. */
    def read(): String = {
      val b = new StringBuilder
      // Reads one byte at a time until the output ends with a newline followed by "> ", the
      // prompt.
      while (!(b.length >= 3 && b.substring(b.length - 3) == "\n> ")) {
        val c = in.read()
        // At end of stream, returns what has been read without removing carriage returns.
        if (c < 0) return b.toString
        b += c.toChar
      }
      // Carriage returns are dropped so expectations can use \n alone.
      b.toString.replace("\r", "")
    }
    // Consumes the greeting up to the first prompt, so the first command's reply starts clean.
    read()
    def apply(cmd: String) = {
      socket.getOutputStream.write((cmd + "\r\n").getBytes("UTF-8"))
      read()
    }
  }

  def has(out: String, parts: String*) = parts.foreach(p => assertTrue(s"[$p] in:\n$out", out.contains(p)))

  @Test def helpListsRegisteredCommands(): Unit =
    has(new Session()("help"), "edge - Operations related to edge manipulation",
      "path - Operations related to path manipulation", "log - Show or set the log level", "exit - Leave the session")

  @Test def edgeListPrintsCountsAndFilteredTable(): Unit = {
    val s = new Session
    val counts = s("edge list")
    // Six edges with distinct endpoints A, B, C, E, F, G, H, M, N, P and Q make 11 nodes. Without
    // --all, only the counts are printed.
    has(counts, "Number of edges: 6", "Number of nodes: 11")
    assertFalse(counts, counts.contains("Edge ID"))
    has(s("edge list --all"), "Showing 6 out of total 6 edges", "Edge ID : From -> To", "A::B : A -> B", "G::H : G -> H")
    has(s("edge list --all --details"), "E::F : E -> F\n  Active:   NO", "B::C : B -> C\n  Active:   YES\n  Capacity: unlimited")
    // The regex is matched against edge ids, so ^[AB] selects A::B and B::C.
    has(s("edge list --regex ^[AB]"), "Showing 2 out of total 6 edges", "A::B : A -> B", "B::C : B -> C")
    // --inactive must show E::F, --maintenance must show G::H, and neither may list A::B.
    for ((opt, id) <- List("--inactive" -> "E::F", "--maintenance" -> "G::H")) {
      val out = s("edge list " + opt)
      has(out, id)
      assertFalse(out, out.contains("A::B"))
    }
  }

  @Test def edgeInfoShowsTheStoredDocument(): Unit = {
    val s = new Session
    has(s("edge info --id A::B"), "Edge: ID=A::B   A -> B", "Active:   YES", "Capacity: 3", "Maintenance: (No intervals defined)")
    has(s("edge info --id B::C"), "Capacity: unlimited")
    has(s("edge info --id E::F"), "Active:   NO")
    has(s("edge info --id G::H"), "From: 2031-01-01 00:00:00  To: 2031-01-02 00:00:00  planned [ops]")
  }

  @Test def edgeUsageListsBookingsInTheInterval(): Unit = {
    val s = new Session
    // c1 books A::B, so the default interval finds one booking. An interval long before c1's slot
    // finds none.
    has(s("edge usage --id A::B"), "Registered bookings for edge 'A::B' (A -> B)", "Found 1 booking(s)", "A -> C", "[c1]")
    has(s("edge usage --id A::B --from 2000-01-01 --to 2001-01-01"), "NO bookings found in interval!")
  }

  @Test def edgeSetActiveSavesAndComesBackThroughTheFeed(): Unit = {
    val s = new Session
    has(s("edge set --id P::Q --active false"), "Setting active to false", "Saving document")
    // The change is checked first in the database and then in the console once the feed brings it
    // back. Finally c2, booked over P::Q, turns to conflict.
    eventually() { has(couch("GET", s"/${prefix}edge/P::Q")._2, "\"active\":false") }
    eventually() { has(s("edge info --id P::Q"), "Active:   NO") }
    eventually() { has(s("path list"), "c2: conflict") }
  }

  @Test def edgeSetMaintAddsAndRemovesAnInterval(): Unit = {
    val s = new Session
    val add = "edge set --id M::N --maint true --from 2031-01-01T00:00:00Z --to 2031-01-02T00:00:00Z"
    has(s(add), "Adding new maintenance interval", "Saving document")
    eventually() { has(s("edge info --id M::N"), "From: 2031-01-01 00:00:00  To: 2031-01-02 00:00:00") }
    // Adding the same interval again changes nothing, so no save is made.
    has(s(add), "Interval already defined - ignoring", "No changes - ignoring save")
    has(s("edge set --id M::N --maint false"), "Match for interval 2031-01-01 00:00:00 -> 2031-01-02 00:00:00 - removing", "Saving document")
    eventually() { has(s("edge info --id M::N"), "Maintenance: (No intervals defined)") }
    // After the removal, the stored document no longer contains the interval.
    assertFalse(couch("GET", s"/${prefix}edge/M::N")._2.contains("2031"))
  }

  @Test def pathListPrintsThePathDirectory(): Unit = {
    val out = new Session()("path list")
    assertTrue(out, out.startsWith("Paths:\n"))
    // Each path line gives the id, state, node chain and vlan.
    has(out, "  c1: scheduled A -> B -> C vlan=")
  }

  @Test def logShowsAndSetsTheLevel(): Unit = {
    val s = new Session
    // The level set is reported back and kept for later queries, while an unknown level name is
    // rejected.
    has(s("log --level warning"), "Log level: warning")
    has(s("log"), "Log level: warning")
    has(s("log --level loud"), "Unknown log level 'loud'")
    has(s("log --level info"), "Log level: info")
  }

  @Test def errorsPrintTheirMessageAndTheSessionGoesOn(): Unit = {
    val s = new Session
    // Each error prints its message while the same session keeps answering, as the final edge list
    // shows. None of the failed set commands changes A::B.
    has(s("edge info"), "Error: Required option 'id' not found")
    has(s("edge info --id X::Y"), "Edge 'X::Y' not found!")
    has(s("edge set --id X::Y --active true"), "Edge 'X::Y' not found!")
    has(s("edge list --regex ("), "Illegal filter regular expression: (")
    has(s("edge usage --id A::B --from notadate"), "Illegal time format")
    has(s("edge set --id A::B --to notadate --maint true"), "Illegal time format")
    has(s("edge set --id A::B --active maybe"), "--active option need to be true or false")
    has(s("edge set --id A::B --maint maybe"), "--maint option need to be true or false")
    has(s("edge set --id A::B"), "Need to specify at least one option (active or maint)")
    has(s("edge frob"), "Error: ")
    has(s("edge"), "Usage: edge [list|info|usage|set]", "Subcommand: set")
    has(s("frob"), "Unknown command: frob")
    has(s("edge list"), "Number of edges: 6")
    assertFalse(couch("GET", s"/${prefix}edge/A::B")._2.contains("\"active\":false"))
  }

  @Test def sessionsRunSideBySideAndCanBeLeft(): Unit = {
    val (s1, s2) = (new Session, new Session)
    has(s1("edge list"), "Number of edges: 6")
    has(s2("path list"), "Paths:")
    has(s1("exit"), "Bye")
    // After exit the server closes the socket, so read returns -1, while the other session keeps
    // working.
    assertEquals(-1, s1.in.read())
    has(s2("edge info --id A::B"), "Capacity: 3")
  }
}
