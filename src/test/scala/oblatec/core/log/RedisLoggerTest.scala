/*
 * Checks that an actor system built from application.conf sends its log events to the Redis list
 * pathman:log, with the level, source and cause in each line. It also checks that a logger started
 * while Redis is down reports the failure on stderr and delivers later events once a server comes
 * up. A per-run tag in every message keeps lines from earlier runs out of the checks.
 */
package oblatec.core.log

import java.io.{ByteArrayOutputStream, PrintStream}
import scala.collection.JavaConverters._
import akka.actor.ActorSystem
import akka.event.Logging
import com.typesafe.config.ConfigFactory
import org.junit.Test
import org.junit.Assert._
import redis.clients.jedis.Jedis
import oblatec.pathman.TestSupport._

/** Log events of an actor system configured as application.conf reach the Redis list. */
class RedisLoggerTest {
  val tag = "redislogger-" + System.nanoTime

  def lines(port: Int = 6379) = {
    val j = new Jedis("localhost", port)
    // Reads only the last 1000 list entries, so the checks rely on the tagged lines being recent.
    try j.lrange("pathman:log", -1000, -1).asScala.filter(_.contains(tag)) finally j.close()
  }

  def withSystem(conf: String)(f: ActorSystem => Unit): Unit = {
    // The string config overrides the loaded application config, for example to point Redis at
    // another port.
    val system = ActorSystem("logtest", ConfigFactory.parseString(conf).withFallback(ConfigFactory.load()))
    try f(system) finally system.shutdown()
  }

  @Test def applicationConfSendsLogEventsToRedis(): Unit = withSystem("") { system =>
    Logging(system, "src").info(s"$tag hello")
    eventually() { assertTrue(lines().exists(_.endsWith(s" INFO [src(akka://logtest)] $tag hello"))) }
  }

  @Test def levelsAndCausesAreWritten(): Unit = withSystem("") { system =>
    val log = Logging(system, "src")
    log.error(s"$tag plain")
    log.error(new RuntimeException("boom"), s"$tag caused")
    log.warning(s"$tag warn")
    eventually() {
      val l = lines()
      for (s <- List(s"ERROR [src(akka://logtest)] $tag plain", s"ERROR [src(akka://logtest)] $tag caused: java.lang.RuntimeException: boom",
                     s"WARNING [src(akka://logtest)] $tag warn"))
        assertTrue(s + " in " + l, l.exists(_.endsWith(s)))
    }
  }

  @Test def unreachableRedisIsReportedThenRetried(): Unit = {
    val port = freePort()
    val err = new ByteArrayOutputStream
    val stderr = System.err
    System.setErr(new PrintStream(err, true))
    var redis: Process = null
    try withSystem(s"pathman.redis.port = $port") { system =>
      val log = Logging(system, "src")
      log.info(s"$tag lost")
      eventually() { assertTrue(err.toString.contains("Redis logger: ")) }
      redis = new ProcessBuilder("redis-server", "--port", "" + port, "--save", "", "--appendonly", "no").start()
      eventually() {
        log.info(s"$tag again")
        assertTrue(lines(port).exists(_.endsWith(s"$tag again")))
      }
      // The event logged while no server was listening must not show up afterwards.
      assertFalse(lines(port).exists(_.endsWith(s"$tag lost")))
    } finally {
      System.setErr(stderr)
      if (redis != null) redis.destroy()
    }
  }
}
