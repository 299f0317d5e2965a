package oblatec.pathman

import org.rogach.scallop.throwError
import org.rogach.scallop.exceptions.{Help, ScallopException, ScallopResult, Version}
import oblatec.app.BaseCLIOptions

/** Commandline options for pathman
  * Note: no subcommands, all options common for any command usage
  *
  * @param args commandline args
  * @param pinfo program info
  */
class PathManagerCLIOptions(args:Seq[String], val pinfo:ProgramInfo) extends BaseCLIOptions(args) {
  version(s"pathman ${pinfo.version} (c) ${pinfo.year} Examplecorp")
  banner("""Usage: pathman [OPTIONS]
           |Pathmanager manages path allocation and connection bookings in the videoipath system.
           |Options:
           |""".stripMargin)
  footer("\nFor all other tricks, consult the documentation!")

  val interval = opt[Int]("interval",default=Some(1000),descr="Interval between tick printouts")
  val listen = opt[String]("listen",default=Some("0.0.0.0"),descr="Listen address for HTTP server")
  val dbprefix = opt[String]("dbprefix",default=Some(""),descr="Prefix to use for database access")
  val port = opt[Int]("port",default=Some(9000),descr="Listen port for HTTP server")
  val cport = opt[Int]("cport",default=Some(10001),descr="Listen port for Telnet command line interface server")
  val clisten = opt[String]("clisten",default=Some("127.0.0.1"),descr="Listen address for Telnet command line interface server")
  val postponed_start = opt[Boolean]("postponed_start",default=Some(false),descr="Postpone start of PathManager actor")
  val noredis = opt[Boolean]("noredis",default=Some(false),descr="Don't start redis logger")

  // name displayed in error messages
  printedName = "pathman"
  /**
    * prints the error message prefixed with the program name (in red on a console),
    * then exits.
    */
  errorMessageHandler = { message =>
    // Without an attached console, such as when output is redirected, the name is printed without
    // colour escape codes.
    if (System.console != null)
      println("[%s] Error: %s" format( Console.RED + printedName + Console.RESET, message))
    else
      println("[%s] Error: %s" format(printedName,message))
    // Parse errors exit with status 1, while help and version exit with 0.
    sys.exit(1)
  }

  // help and version requests exit the program, parse errors go to errorMessageHandler
  override def onError(e: Throwable): Unit = e match {
    // When throwError is set, help, version and parse results are rethrown by the last case
    // instead of printing and exiting.
    case r: ScallopResult if !throwError.value => r match {
      // An empty name means top-level help. Any other name is a subcommand, and .get throws if no
      // such subbuilder exists.
      case Help("") =>
        builder.printHelp
        sys.exit(0)
      case Help(subname) =>
        builder.findSubbuilder(subname).get.printHelp
        sys.exit(0)
      case Version =>
        builder.vers.foreach(println)
        sys.exit(0)
      case ScallopException(message) => errorMessageHandler(message)
    }
    case other => throw other
  }
}
