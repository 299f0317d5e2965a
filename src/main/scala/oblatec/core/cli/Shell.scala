/*
 * Runs a TCP console. TelnetServer binds the port and passes each accepted connection to
 * ShellManager, which starts one ShellSession for it. A session buffers incoming bytes, drops
 * telnet negotiation, queues complete lines and runs them one at a time. It answers help and exit
 * itself and sends every other command as Cli.Command to the actor registered under that name in
 * CliRegistry. The session stays busy until that actor replies Done or the 30-second Timeout
 * carrying the same command number arrives; replies come back as Cli.Output.
 */
package oblatec.core.cli

import java.net.InetSocketAddress
import scala.concurrent.duration._
import akka.actor._
import akka.io.{IO, Tcp}
import akka.util.ByteString

object ShellManager {
  def props(title: String) = Props(new ShellManager(title))
  case class NewSession(connection: ActorRef, remote: InetSocketAddress)
}

/** Starts a console session for each connection it is handed. */
class ShellManager(title: String) extends Actor with ActorLogging {
  def receive = {
    case ShellManager.NewSession(connection, remote) =>
      log.info(s"Console session from $remote")
      context.actorOf(Props(new ShellSession(title, connection)))
  }
}

object ShellSession {
  /**
   * Carries the number of the command it guards, so a late timer for an earlier command is
   * ignored.
   */
  case class Timeout(n: Int)
  val IAC = 255.toByte
}

/**
 * One console session over a TCP connection: reads lines, runs `help` and `exit` itself and hands
 * every other command to the actor that registered it.
 */
class ShellSession(title: String, connection: ActorRef) extends Actor with ActorLogging {
  import ShellSession._
  import context.dispatcher

  var input = ByteString.empty
  var busy = false
  /**
   * Numbers the commands sent to other actors; Timeout(n) acts only while n equals this, i.e. for
   * the command still running.
   */
  var count = 0
  var queued = Vector.empty[String]

  connection ! Tcp.Register(self)
  context.watch(connection)
  write(s"$title\nType 'help' for the list of commands.\n")
  prompt()

  /**
   * Telnet clients expect CRLF line ends, so every "\n" is sent as "\r\n".
   */
  def write(text: String) = connection ! Tcp.Write(ByteString(text.replace("\n", "\r\n"), "UTF-8"))
  def prompt() = write("> ")

  /** Drops telnet option negotiation (IAC and its two bytes). */
  def stripTelnet(b: ByteString): ByteString = {
    val i = b.indexOf(IAC)
    // Treats every IAC as the start of a three-byte sequence and removes all of them recursively,
    // e.g. x, IAC, p, q, y becomes x, y.
    if (i < 0) b else b.take(i) ++ stripTelnet(b.drop(i + 3))
  }

  def receive = {
    case Tcp.Received(data) =>
      input = input ++ stripTelnet(data)
      // Only complete lines leave the buffer; a partial line stays in input until its newline
      // arrives. trim also drops the '\r' of a CRLF line end.
      var nl = input.indexOf('\n'.toByte)
      while (nl >= 0) {
        queued :+= input.take(nl).utf8String.trim
        input = input.drop(nl + 1)
        nl = input.indexOf('\n'.toByte)
      }
      runQueued()

    case Cli.Output(text) => write(text)

    case Cli.Done => finish()

    case Timeout(n) if busy && n == count =>
      write("No answer to the command (the program may still be starting)\n")
      finish()

    case _: Tcp.ConnectionClosed | _: Terminated => context.stop(self)
  }

  def finish() = {
    busy = false
    prompt()
    runQueued()
  }

  /**
   * Stops at the first line handed to another actor, because run then sets busy; the rest waits
   * until finish calls this again.
   */
  def runQueued(): Unit = while (!busy && queued.nonEmpty) {
    val line = queued.head
    queued = queued.tail
    run(line)
  }

  def run(line: String): Unit = {
    val name = line.takeWhile(!_.isWhitespace)
    val args = line.drop(name.length).trim
    name match {
      case "" => prompt()
      case "help" =>
        write("Commands:\n  help - Show this list\n  exit - Leave the session\n")
        CliRegistry(context.system).all.foreach { case (n, d) => write(s"  $n - $d\n") }
        prompt()
      case "exit" | "quit" =>
        write("Bye\n")
        connection ! Tcp.Close
      case _ => CliRegistry(context.system).get(name) match {
        case Some((_, actor)) =>
          busy = true
          count += 1
          actor ! Cli.Command(name, args, self)
          // Passes the count of this command, so finish followed by a new command makes this timer
          // stale.
          context.system.scheduler.scheduleOnce(30.seconds, self, Timeout(count))
        case None =>
          write(s"Unknown command: $name\n")
          prompt()
      }
    }
  }
}

object TelnetServer {
  def props(shellman: ActorRef, port: Int, address: String) = Props(new TelnetServer(shellman, port, address))
}

/** Accepts console connections on address:port and hands them to the shell manager. */
class TelnetServer(shellman: ActorRef, port: Int, address: String) extends Actor with ActorLogging {
  IO(Tcp)(context.system) ! Tcp.Bind(self, new InetSocketAddress(address, port))

  def receive = {
    case Tcp.Bound(local) => log.info(s"Console listening on $local")
    case Tcp.CommandFailed(_: Tcp.Bind) => log.error(s"Console cannot listen on $address:$port")
    // sender here is the connection actor, which the session must register with.
    case Tcp.Connected(remote, _) => shellman ! ShellManager.NewSession(sender, remote)
  }
}
