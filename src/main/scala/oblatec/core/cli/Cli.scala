package oblatec.core.cli

import java.util.concurrent.ConcurrentHashMap
import scala.collection.JavaConverters._
import akka.actor._
import org.joda.time.{DateTime, DateTimeZone}
import org.joda.time.format.{DateTimeFormat, ISODateTimeFormat}

object Cli {
  /** Runs the registered command name with the rest of the line; output goes to session. */
  case class Command(name: String, args: String, session: ActorRef)
  case class Output(text: String)
  /** The command has finished. */
  case object Done
  /** Ends a command with its message. */
  class Abort(message: String) extends RuntimeException(message)
}

/** The console commands of the actor system: name -> (description, actor that runs it). */
class CliRegistry extends Extension {
  private val commands = new ConcurrentHashMap[String, (String, ActorRef)]()
  def register(name: String, description: String, actor: ActorRef): Unit = commands.put(name, (description, actor))
  def get(name: String): Option[(String, ActorRef)] = Option(commands.get(name))
  def all: List[(String, String)] = commands.asScala.toList.map { case (n, (d, _)) => (n, d) }.sortBy(_._1)
}

object CliRegistry extends ExtensionId[CliRegistry] with ExtensionIdProvider {
  def lookup = CliRegistry
  def createExtension(system: ExtendedActorSystem) = new CliRegistry
}

/**
 * Console commands for an actor: cli(...) registers a command, initializeCli makes the actor's
 * commands known to the console sessions, and cliReceive runs them, printing with t_println.
 */
trait CliActor { this: Actor =>
  private var cliCommands = Map.empty[String, (String, String => Unit)]
  private var cliInitialized = false
  private var cliSession: Option[ActorRef] = None

  def cli(name: String, description: String, handler: String => Unit): Unit = {
    cliCommands += name -> (description, handler)
    if (cliInitialized) CliRegistry(context.system).register(name, description, self)
  }

  def initializeCli: Unit = {
    cliInitialized = true
    cliCommands.foreach { case (name, (description, _)) => CliRegistry(context.system).register(name, description, self) }
  }

  def cliReceive: Actor.Receive = {
    case Cli.Command(name, args, session) if cliCommands.contains(name) =>
      cliSession = Some(session)
      try cliCommands(name)._2(args)
      catch {
        case a: Cli.Abort => t_println(a.getMessage)
        case e: Exception => t_println("Error: " + e)
      } finally {
        session ! Cli.Done
        cliSession = None
      }
  }

  def t_println(s: String = ""): Unit = cliSession match {
    case Some(session) => session ! Cli.Output(s + "\n")
    case None => println(s)
  }

  def t_hline(width: Int): Unit = t_println("-" * width)

  def help(parser: OptionParser): Unit = t_println(parser.helpText)

  def abort(msg: String): Nothing = throw new Cli.Abort(msg)

  /** In UTC, the zone a stored document's zero-offset time reads back in, so equal times compare equal. */
  def parseDate(s: String): DateTime = ISODateTimeFormat.dateTimeParser.parseDateTime(s).withZone(DateTimeZone.UTC)

  def dateToString(d: DateTime): String = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(d)
}
