package oblatec.core.log

import akka.actor.Actor
import akka.event.Logging._
import org.joda.time.DateTime
import redis.clients.jedis.Jedis

/**
 * Akka logger that appends each log event as a line to a Redis list (settings pathman.redis.host,
 * .port and .key). When Redis cannot be reached the event is reported on stderr and the next event
 * tries again.
 */
class RedisLogger extends Actor {
  val config = context.system.settings.config.getConfig("pathman.redis")
  val key = config.getString("key")
  var redis: Option[Jedis] = None

  def connection = redis.getOrElse {
    val j = new Jedis(config.getString("host"), config.getInt("port"))
    redis = Some(j)
    j
  }

  def write(level: String, source: String, message: Any): Unit =
    try connection.rpush(key, s"${DateTime.now} $level [$source] $message")
    catch {
      case e: Exception =>
        System.err.println("Redis logger: " + e.getMessage)
        redis.foreach(j => try j.close() catch { case _: Exception => })
        redis = None
    }

  override def postStop() = redis.foreach(_.close())

  def receive = {
    case InitializeLogger(_) => sender ! LoggerInitialized
    case Error(cause, source, _, message) => write("ERROR", source, if (cause == Error.NoCause) message else s"$message: $cause")
    case Warning(source, _, message) => write("WARNING", source, message)
    case Info(source, _, message) => write("INFO", source, message)
    case Debug(source, _, message) => write("DEBUG", source, message)
  }
}
