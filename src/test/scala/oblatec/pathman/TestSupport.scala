package oblatec.pathman

import java.net.{HttpURLConnection, ServerSocket, URL}
import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime
import oblatec.core.time.TimeProvider

/** Shared by the suites: the CouchDB server that .ci/run starts, and pathman started as Main does. */
object TestSupport {
  val couchUrl = "http://localhost:5984"

  /** One HTTP request; gives the status and the body. */
  def http(method: String, url: String, body: String = null, contentType: String = "application/json"): (Int, String) = {
    val c = new URL(url).openConnection.asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    if (body != null) {
      c.setDoOutput(true)
      c.setRequestProperty("Content-Type", contentType)
      c.getOutputStream.write(body.getBytes("UTF-8"))
    }
    val code = c.getResponseCode
    val in = if (code < 400) c.getInputStream else c.getErrorStream
    (code, if (in == null) "" else scala.io.Source.fromInputStream(in, "UTF-8").mkString)
  }

  def couch(method: String, path: String, body: String = null) = http(method, couchUrl + path, body)

  /** A database prefix no earlier run used, so each suite starts from empty databases. */
  def freshPrefix(name: String) = s"t${System.currentTimeMillis}_${name}_"

  def freePort(): Int = {
    val s = new ServerSocket(0)
    try s.getLocalPort finally s.close()
  }

  /** Starts pathman's actors the way Main does, with the console log only. */
  def startPathman(args: String*): PathManagerMain = {
    val config = ConfigFactory.parseString("""akka.loggers = ["akka.event.slf4j.Slf4jLogger"]""").withFallback(ConfigFactory.load())
    val system = ActorSystem("pathman", config)
    system.actorOf(TimeProvider.props)
    new PathManagerMain(args.toArray, ProgramInfo("0.0.1", "2013"), system)
  }

  /** Retries f until it passes or the time is up; then its last failure is thrown. */
  def eventually[T](seconds: Int = 20)(f: => T): T = {
    val deadline = System.currentTimeMillis + seconds * 1000L
    def attempt(): T = try f catch {
      case e: Throwable if System.currentTimeMillis < deadline =>
        Thread.sleep(250)
        attempt()
    }
    attempt()
  }

  def iso(t: DateTime) = t.toString()

  def edgeJson(from: String, to: String, capacity: Int = 1, active: Boolean = true) =
    s"""{"from":"$from","to":"$to","equipment":{"in":"ETH"},"capacity":{"channels":[$capacity]},"weight":1,"active":$active}"""

  def connectionJson(kind: String, from: String, to: String, start: DateTime, end: DateTime,
                     state: String = "scheduled", serviceId: String = "1") =
    s"""{"internalType":"$kind","state":"$state","start":["${iso(start)}"],"end":["${iso(end)}"],""" +
    s""""strFeed":"$from","strSink":"$to","strFeedName":"$from","strSinkName":"$to","name":"$from to $to",""" +
    s""""humanReadableServiceId":"$serviceId","user":"test","when":"${iso(DateTime.now)}"}"""
}
