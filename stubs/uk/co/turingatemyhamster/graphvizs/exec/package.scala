/*
 * STUB: a small replacement for the graphvizs exec API that DotExporter calls, which no package
 * registry serves. dot2dot runs the Graphviz `dot` program (Debian package graphviz) on the given
 * source and hands its output to the output handler.
 */
package uk.co.turingatemyhamster.graphvizs

import java.io.InputStream
import scala.sys.process._
import scala.xml.Elem

package object exec {

  sealed abstract class DotFormat(val name: String)
  object DotFormat {
    case object svg extends DotFormat("svg")
  }

  sealed abstract class DotLayout(val name: String)
  object DotLayout {
    case object twopi extends DotLayout("twopi")
  }

  trait InputHandler[I] { def bytes(input: I): Array[Byte] }
  trait OutputHandler[O] { def read(output: InputStream): O }

  case class StringInputHandler() extends InputHandler[String] {
    def bytes(input: String) = input.getBytes("UTF-8")
  }

  /** Parses the output as XML, without fetching the DTD that Graphviz's SVG names. */
  def xmlOutputHandler(): OutputHandler[Elem] = new OutputHandler[Elem] {
    def read(output: InputStream) = {
      val factory = javax.xml.parsers.SAXParserFactory.newInstance()
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      scala.xml.XML.withSAXParser(factory.newSAXParser).load(output)
    }
  }

  def dot2dot[I, O](input: I, format: DotFormat, layout: DotLayout, in: InputHandler[I], out: OutputHandler[O]): O = {
    var result: Option[O] = None
    val io = new ProcessIO(
      w => { w.write(in.bytes(input)); w.close() },
      r => { result = Some(out.read(r)); r.close() },
      e => { scala.io.Source.fromInputStream(e).getLines.foreach(System.err.println); e.close() })
    val exit = Seq("dot", "-T" + format.name, "-K" + layout.name).run(io).exitValue()
    if (exit != 0) sys.error(s"dot exited with $exit")
    result.getOrElse(sys.error("dot gave no output"))
  }
}
