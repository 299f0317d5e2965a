/*
 * Registers the console command log. It parses --level with an OptionParser and sets the event
 * stream's level when the name is known. It then prints the level in force, using the first name
 * in Levels that maps to it, or the level's own text if none does.
 */
package oblatec.core.cli.actors

import akka.actor.{Actor, Props}
import akka.event.Logging
import oblatec.core.cli.{CliActor, OptionParser}

object LogController {
  def props = Props[LogController]
  val Levels = List("off", "error", "warning", "info", "debug")
}

/** Console command `log`: shows the actor system's log level, and sets it with --level. */
class LogController extends Actor with CliActor {
  import LogController._

  cli("log", "Show or set the log level", cmd => {
    object Options extends OptionParser(OptionParser.strToArgs(cmd)) {
      banner("Usage: log [--level off|error|warning|info|debug]")
      val level = opt[String]("level", descr = "New log level")
    }
    val stream = context.system.eventStream
    // An unknown name aborts before anything changes, so the level stays as it was.
    if (Options.level.isDefined) Logging.levelFor(Options.level()) match {
      case Some(l) => stream.setLogLevel(l)
      case None => abort(s"Unknown log level '${Options.level()}' - use one of ${Levels.mkString(", ")}")
    }
    t_println("Log level: " + Levels.find(n => Logging.levelFor(n) == Some(stream.logLevel)).getOrElse(stream.logLevel.toString))
  })

  initializeCli

  def receive = cliReceive
}
