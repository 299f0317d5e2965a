package oblatec.app

import org.rogach.scallop.ScallopConf

/** Options every program has: the database user and password. */
class BaseCLIOptions(args: Seq[String]) extends ScallopConf(args) {
  val dbuser = opt[String]("dbuser", default = Some(""), descr = "User name for database access")
  val dbpass = opt[String]("dbpass", default = Some(""), descr = "Password for database access")
}

/** A program with command line options T and an interactive terminal. */
trait BaseApp[T <: BaseCLIOptions] {
  def args: Array[String]
  def cli_options: T

  /** What every program does before its own terminal starts: nothing so far. */
  def startTerminal(): Unit = {}
}
