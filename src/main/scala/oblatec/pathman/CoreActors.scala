package oblatec.pathman

import oblatec.core.cli.ShellManager
import oblatec.core.cli.TelnetServer
import oblatec.core.cli.actors.LogController
import oblatec.conman.ConnectionManager
import akka.actor.Props
import oblatec.core.persist.SprouchConfig

/**
 * Canvas for wiring actors together, sort of a Dependency Injection thing, but not really.
 */
trait CoreActors extends SystemConfig {
 // Self-type: mixable only into Core, which provides the system these actors are created in.
 this: Core =>
  // the shell manager for the console sessions
  val shellman = system.actorOf(ShellManager.props("VideoIPath Console"))

  // the telnet server for console terminals, backed by shellman
  val telnetserver = system.actorOf(TelnetServer.props(shellman, console_listen_port, console_listen_address))

  val reaper = system.actorOf(Props[ProductionReaper], name = "reaper")

  val persman = system.actorOf(Props(new BootedPersistenceManager(
    new SprouchConfig(db_user, db_password),
    db_prefix)), name = "persman")

  // Trait vals initialise in declaration order, so persman must stay above these or they get null.
  val conman = system.actorOf(ConnectionManager.props(system, persman, postponed_start), name = "conman")
  val pathman = system.actorOf(PathManager.props(system, persman, postponed_start), name = "pathman")

  // Needs conman and pathman built first; duplicate actor names make actorOf throw.
  val httpServer = system.actorOf(Props(classOf[HttpServer], system, conman, pathman, listen_address, listen_port), name = "http")
  val inspector = system.actorOf(Props[Inspector], "inspector")
  val logctrl = system.actorOf(LogController.props, "logcontroller")
}
