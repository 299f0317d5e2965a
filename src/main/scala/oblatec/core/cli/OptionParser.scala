package oblatec.core.cli

import org.rogach.scallop.ScallopConf
import org.rogach.scallop.exceptions.{Help, ScallopException}

/**
 * Options of a console command. Help requests and errors end the command with the text for the
 * console session (Cli.Abort); they never exit the program.
 */
class OptionParser(args: Seq[String]) extends ScallopConf(args) {
  // scallop parses only after every class of the chain has run a body (DelayedInit): this is ours.
  guessOptionName = true

  def helpText: String =
    (builder.bann.toList ++ List(builder.help) ++ builder.foot.toList).mkString("\n")

  override def onError(e: Throwable): Unit = e match {
    case Help("") => throw new Cli.Abort(helpText)
    case Help(subname) => throw new Cli.Abort(builder.findSubbuilder(subname).map(_.help).getOrElse(helpText))
    case ScallopException(message) => throw new Cli.Abort("Error: " + message)
    case other => throw other
  }
}

object OptionParser {
  private val Arg = "\"([^\"]*)\"|(\\S+)".r

  /** Splits a command line into arguments; double quotes keep spaces in one argument. */
  def strToArgs(cmd: String): Seq[String] =
    Arg.findAllMatchIn(cmd).map(m => Option(m.group(1)).getOrElse(m.group(2))).toList
}
