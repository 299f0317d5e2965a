/*
 * Main builds an Akka config, starts a "pathman" actor system with a TimeProvider actor and hands
 * both to PathManagerMain. PathManagerMain reads its settings lazily from the command-line
 * arguments, runs the inherited terminal startup, then reads console lines in a recursive loop.
 * Each line is matched against the Commands patterns, and most commands become messages to the
 * pathman and inspector actors. The loop ends on "exit" or end of input, and then the actor system
 * is shut down.
 */
package oblatec.pathman

import oblatec.app.BaseApp
import scala.tools.jline.console.ConsoleReader
import akka.actor.{Actor, ActorSystem, Props}
import com.typesafe.config.{ConfigFactory,ConfigValueFactory}
import oblatec.core.time.TimeProvider
import akka.pattern.ask
import scala.concurrent.Await
import scala.concurrent.duration._

class TestActor extends Actor {
  def receive = {
    case "test" => println("Actor is alive!")
  }
}

object TestActor {
  def props = Props(new TestActor())
}

/**
 * Every setting is a lazy val, so an option is only read from the parsed arguments when first
 * used.
 */
class PathManagerMain(_args:Array[String], pinfo:ProgramInfo, actorSystem:ActorSystem) extends BaseApp[PathManagerCLIOptions] with CoreActors with Core {
	lazy val args = _args
	lazy val system = actorSystem
	lazy val cli_options = new PathManagerCLIOptions(_args, pinfo)
	lazy val listen_address = cli_options.listen()
	lazy val listen_port = cli_options.port()
	lazy val console_listen_port = cli_options.cport()
	lazy val console_listen_address = cli_options.clisten()
	lazy val db_user = cli_options.dbuser()
	lazy val db_password = cli_options.dbpass()
	lazy val db_prefix = cli_options.dbprefix()
	lazy val postponed_start = cli_options.postponed_start()

	object Commands {
		/**
		 * A Regex used as a match pattern must match the whole line, so "list 12" binds "12" while
		 * "list" or "list x" falls through to the unknown-command case.
		 */
		val ListCommand = "list (\\d+)".r
		val CountCommand = "count"
		val ExitCommand = "exit"
		val EmptyCommand = ""
		val StatusCommand = "status"
		val HelpCommand = "help"
		val PingCommand = "ping"
		val LoadGraphCommand = "load-graph (.*)".r
		val ScanCommand = "scan (.*)".r
		val ActorsCommand = "actors"
		val CreateActors = "acreate"
		val DumpGraph = "graph"
		val Bookings = "bookings"
	}

	override def startTerminal() {
		println(s"Starting VideoIPath Path Manager... Using interval ${cli_options.interval()}")
	     	super.startTerminal()

		val reader = new ConsoleReader()
		reader.setBellEnabled(false)
		reader.setPrompt("pathman> ")

		println("Application started - ready to accept commands (use command 'help' for usage)")

		// The recursive call is the last action, so the compiler turns it into a loop and long
		// sessions do not grow the stack.
		@scala.annotation.tailrec
		def commandLoop(): Unit = {
			// True means stop the loop. readLine returns null at end of input, which also stops
			// it.
			var done = try {
				reader.readLine() match {
					// end of input
					case null =>
						true
					case Commands.EmptyCommand =>
						false
					case Commands.ExitCommand =>
						true
					case Commands.HelpCommand =>
						println("Commands: ")
						println("  exit        - Terminate pathman")
						println("  help        - Show this list")
						println("  ping        - Check that path manager is alive")
						println("  status      - Show status from path manager")
						println("  graph       - Dump graph")
						println("  bookings    - Show bookings")
						println("  load-graph  - Load graph from file. Warning: Will replace entire graph!")
						false
					case Commands.StatusCommand =>
						// The ask and Await each wait up to 10 seconds, blocking the console
						// meanwhile. A timeout throws, and the handler below reports it.
						val stats = Await.result((pathman ? PathManager.GetStatistics())(10.seconds).mapTo[PathManager.Statistics], 10.seconds)
						println(s"System status: ${stats.numBookings} bookings, ${stats.numInvalidBookings} invalid")
						false
					case Commands.ScanCommand(commandName) =>
						println("scan")
						false
					case Commands.ListCommand(path) =>
						println("list")
						false
					case Commands.PingCommand =>
						pathman ! PathManager.Ping()
						false
					case Commands.DumpGraph =>
						pathman ! PathManager.DumpGraph
						false
					case Commands.Bookings =>
						pathman ! PathManager.ShowBookings
						false
					// Everything after "load-graph " is passed unchanged as the message argument.
					case Commands.LoadGraphCommand(number) =>
						pathman ! PathManager.LoadTestGraph(number)
						false
					case Commands.CountCommand =>
						println("bub")
						false
					case Commands.ActorsCommand =>
						println("Asking inspector to check the system...")
						inspector ! Inspector.DoIdentify
						false
					case Commands.CreateActors =>
						system.actorOf(TestActor.props)
						system.actorOf(TestActor.props)
						system.actorOf(TestActor.props)
						system.actorOf(TestActor.props)
						println("Created 4 actors")
						false
					case _ =>
						println("Unknown command!")
						false
				}
			} catch {
				// Catching Throwable and returning false keeps the console running after any
				// failing command.
				case e:Throwable =>
					println("GOT EXCEPTION: " + e.toString())
					false
			}

			if (!done)
				commandLoop();
		}

		commandLoop()
		// Runs only after the loop has ended, stopping the actor system together with the console.
		system.shutdown()
	}
}

object Main {
	def main(args: Array[String]) {
		val pinfo = ProgramInfo("0.0.1", "2013")
		val opt = new PathManagerCLIOptions(args, pinfo)

		// With the noredis option, akka.loggers is set to the SLF4J logger over the loaded config.
		// Otherwise the loaded config is used unchanged.
		val config = if (opt.noredis()) {
			import scala.collection.JavaConverters._
			ConfigFactory.empty.withValue("akka.loggers", ConfigValueFactory.fromIterable(List("akka.event.slf4j.Slf4jLogger").asJava))
				.withFallback(ConfigFactory.load())
		} else
			ConfigFactory.load()

		val sys = ActorSystem("pathman", config)
		// The TimeProvider actor is created before the application object is built.
		sys.actorOf(TimeProvider.props)

		val app = new PathManagerMain(args, pinfo, sys)
		app.startTerminal()
	}
}
