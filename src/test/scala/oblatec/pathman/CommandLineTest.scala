/*
 * Runs Main as a separate JVM on the test class path, with stderr merged into stdout. It then
 * checks the exit code and printed text for help, version and bad options.
 */
package oblatec.pathman

import org.junit.Test
import org.junit.Assert._

/** The command line, run as its own process since help, version and errors exit. */
class CommandLineTest {
  def run(args: String*): (Int, String) = {
    // Under surefire the test class path is in its own property, and java.class.path is used when
    // that property is absent.
    val cp = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
    val java = sys.props("java.home") + "/bin/java"
    val p = new ProcessBuilder((Seq(java, "-cp", cp, "oblatec.pathman.Main") ++ args): _*).redirectErrorStream(true).start()
    // Stdin is closed at once, so the child process cannot block waiting for input.
    p.getOutputStream.close()
    val out = scala.io.Source.fromInputStream(p.getInputStream).mkString
    (p.waitFor(), out)
  }

  @Test def helpPrintsBannerOptionsAndFooter(): Unit = {
    val (rc, out) = run("--help")
    assertEquals(0, rc)
    assertTrue(out, out.contains("Usage: pathman [OPTIONS]"))
    for (o <- List("--port", "--listen", "--cport", "--clisten", "--dbprefix", "--dbuser", "--dbpass", "--postponed_start", "--noredis", "--interval"))
      assertTrue(o, out.contains(o))
    assertTrue(out, out.contains("For all other tricks, consult the documentation!"))
  }

  @Test def versionPrintsProgramInfo(): Unit = {
    val (rc, out) = run("--version")
    assertEquals(0, rc)
    assertEquals("pathman 0.0.1 (c) 2013 Examplecorp", out.trim)
  }

  @Test def badOptionIsAnErrorExit(): Unit = {
    val (rc, out) = run("--bogus")
    assertEquals(1, rc)
    assertTrue(out, out.startsWith("[pathman] Error: "))
    // A non-numeric port value must also exit with code 1.
    assertEquals(1, run("--port", "notanumber")._1)
  }
}
