/*
 * Runs pathman's Main as a child JVM and drives its console through stdin, checking the replies
 * that a background thread collects from the merged stdout and stderr. Terminal starts the process
 * with free ports and a database prefix. send notes the buffer length before it writes, so expect
 * searches only the output that came after the command, and retries until every text shows up. The
 * shared booked terminal is created lazily, after CouchDB databases are filled with two edges and
 * two connections, and the process of every started terminal is destroyed after the class.
 */
package oblatec.pathman

import java.io.{InputStreamReader, PrintWriter}
import java.net.URL
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.junit.{AfterClass, Test}
import org.junit.Assert._
import TestSupport._

object TerminalTest {
  /**
   * Each Terminal prepends itself when it is built, so stop can destroy its process even if a test
   * fails before the process ends.
   */
  var started = List.empty[Terminal]
  /** Main's terminal, run as its own process; commands go to its stdin, replies come on stdout. */
  class Terminal(prefix: String, init: Boolean = true) {
    val port = freePort()
    /**
     * Uses the class path that surefire sets when there is one, and otherwise this JVM's own.
     */
    val cp = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
    val p = new ProcessBuilder(sys.props("java.home") + "/bin/java", "-Dpathman.redis.port=" + freePort(), "-cp", cp,
      "oblatec.pathman.Main", "--noredis", "--port", "" + port, "--cport", "" + freePort(), "--dbprefix", prefix)
      .redirectErrorStream(true).start()
    started ::= this
    /**
     * StringBuffer is synchronized, which matters because the reader thread appends while the test
     * thread reads the length and takes substrings.
     */
    val out = new StringBuffer
    new Thread(new Runnable { def run() = {
      val in = new InputStreamReader(p.getInputStream)
      // Reads one char at a time until read returns -1, which happens when the process closes its
      // output.
      Iterator.continually(in.read()).takeWhile(_ >= 0).foreach(c => out.append(c.toChar))
    }}).start()
    /**
     * Autoflush is on, so each println reaches the process at once.
     */
    val stdin = new PrintWriter(p.getOutputStream, true)
    // Pass init = false when a test checks the startup output itself.
    if (init) expect(0, "Initial booking result")

    /**
     * Retries for up to 40 seconds, and returns all output from `from` onwards; the failure
     * message shows the text that was searched.
     */
    def expect(from: Int, texts: String*): String = eventually(40) {
      val s = out.substring(from)
      for (t <- texts) assertTrue(t + " in:\n" + s, s.contains(t))
      s
    }
    def send(cmd: String, texts: String*): String = {
      // Taking the length before writing matters: after "bogus", the second "Unknown command!"
      // must come from the new command and not from the old reply.
      val from = out.length
      stdin.println(cmd)
      expect(from, texts: _*)
    }
    /**
     * True only if the process exits within 20 seconds with code 0; if waitFor returns false,
     * exitValue is never called on a running process.
     */
    def ended() = p.waitFor(20, TimeUnit.SECONDS) && p.exitValue == 0
  }

  val prefix = freshPrefix("terminal")
  lazy val booked = {
    for (db <- List("edge", "connection")) couch("PUT", "/" + prefix + db)
    couch("PUT", s"/${prefix}edge/A::B", edgeJson("A", "B"))
    couch("PUT", s"/${prefix}edge/B::C", edgeJson("B", "C"))
    val t = DateTime.now.plusDays(1)
    couch("PUT", s"/${prefix}connection/c1", connectionJson("p2p", "A", "C", t, t.plusHours(1)))
    couch("PUT", s"/${prefix}connection/c2", connectionJson("p2p", "A", "X", t, t.plusHours(1)))
    new Terminal(prefix)
  }
  @AfterClass def stop(): Unit = started.foreach(_.p.destroy())
}

class TerminalTest {
  import TerminalTest._

  @Test def statusAsksPathmanForStatistics(): Unit =
    // c2 leads to X, which no edge touches, so one of the two bookings is invalid.
    booked.send("status", "System status: 2 bookings, 1 invalid")

  @Test def bookingsListsEachBookingWithItsPath(): Unit = {
    val s = booked.send("bookings", "Bookings: Total = 2, Invalid = 1", "c1 - A to C:  <A> -> <C>",
      "<A> -> <B>  (ID=A::B)", "<B> -> <C>  (ID=B::C)", "c2 - A to X:  <A> -> <X>", "Path: INVALID")
    // Only c1 has a route, so exactly one "Path: OK" appears.
    assertEquals(1, "Path: OK".r.findAllIn(s).size)
  }

  @Test def graphDumpsEdgesWithTimelines(): Unit = {
    val s = booked.send("graph", "EDGE: A::B", "EDGE: B::C", "(Empty)")
    // c1 runs over both A::B and B::C, so it appears once in each edge's timeline.
    assertEquals(2, "Connection: c1   A -> C".r.findAllIn(s).size)
  }

  @Test def loadGraphReplacesGraphAndPublishesTopology(): Unit = {
    val t = new Terminal(freshPrefix("loadgraph"))
    val c = new URL(s"http://localhost:${t.port}/streaming/topology").openConnection
    c.setReadTimeout(20000)
    val sse = scala.io.Source.fromInputStream(c.getInputStream).getLines
    // Reading the ":" line first means the subscription is open before load-graph publishes.
    assertEquals(":", sse.next())
    t.send("load-graph 2", "Loaded 5 nodes and 8 edges")
    // Consumes lines until one matches or the 20-second read timeout ends the stream.
    assertTrue(sse.exists(_.contains("\"label\":\"CAM1::CORE1\"")))
    val ids = List("CAM1::CORE1", "CORE1::CAM1", "CORE1::CORE2", "CORE2::CORE1", "CORE2::MON1", "MON1::CORE2", "CORE1::MON2", "MON2::CORE1")
    val dump = t.send("graph", ids.map("EDGE: " + _): _*)
    assertEquals(8, "EDGE: ".r.findAllIn(dump).size)
    t.send("load-graph bt", "edge-database-dump-bt.json", "Loaded 6 nodes and 14 edges")
    t.send("load-graph unit", "unit-test-network.json", "Loaded 4 nodes and 4 edges")
    t.send("load-graph other", "edge-database-dump.json", "Loaded 6 nodes and 12 edges")
    // Closing stdin gives pathman end of input.
    t.stdin.close()
    assertTrue("end of input ends pathman", t.ended())
  }

  @Test def unknownCommandAcreateAndExitWithoutRedis(): Unit = {
    val t = new Terminal(freshPrefix("exit"), init = false)
    t.expect(0, "Application started")
    t.send("bogus", "Unknown command!")
    t.send("load-graph", "Unknown command!")
    for (i <- 1 to 2) t.send("acreate", "Created 4 actors")
    t.send("exit")
    assertTrue("exit ends pathman", t.ended())
    assertFalse(t.out.toString, t.out.toString.contains("Redis logger"))
  }
}
