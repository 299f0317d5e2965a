/*
 * Lays out a NetworkGraph with Graphviz twopi and reads the positions back for display. It writes
 * DOT text, renders it to SVG XML, saves that as graph.svg, then takes node centers, radii and
 * edge paths from the SVG groups. The canvas size and the graph0 transform give the scaled size
 * and the layout center that orients minor nodes.
 */
package oblatec.pathman.graph

import java.io.{File, PrintWriter}
import uk.co.turingatemyhamster.graphvizs.exec._
import oblatec.pathman.model.{GVNetworkTopology, GVNode, GVEdge}

object DotExporter {

  def topology(graph: NetworkGraph) : GVNetworkTopology = {

    val edgeCount = graph.countEdges
    var gv = """digraph network {
      rankdir=LR;
      size="6,8";
      dpi="100";
      orientation="portrait";
      ranksep=3.0; nodesep=4.0;
      fontname="Helvetica"; fontsize=13;
      overlap=scale
      splines=spline
      splines=true
      node [id="\N"]
      edge [id="\T-\H"]
      node [shape=ellipse, fixedsize=true, width=4, height=2];
      """
    // Nodes with more than four edges are listed here, before the circle default below, so they
    // keep the 4 by 2 ellipse shape.
    val mainNodes = graph.nodes.filter(edgeCount(_)>4).map(_.id)
    gv = gv + mainNodes.map(e => "\"" + e + "\";\n").mkString
    gv = gv + "      node [shape=circle, fixedsize=true, width=0.5, height=0.5];\n"
    gv = gv + "      edge [arrowsize=0.4, penwidth=1.2, weight=0.1];\n"
    // map runs only for its side effect, appending one quoted edge statement per edge.
    graph.edges.map(e => {
      gv = gv + ("\"" + e.from.id + "\" -> \"" + e.to.id + "\";\n")
    })
    gv = gv + "}\n"

    val dotOut = dot2dot(gv, DotFormat.svg, DotLayout.twopi, StringInputHandler(), xmlOutputHandler())

    // Overwrites graph.svg in the working directory on every call.
    val graphwriter = new PrintWriter(new File( "graph.svg" ))
    graphwriter.write(dotOut.toString())
    graphwriter.close()

    // Takes the leading integer of a length, so "432.5pt" gives 432; a missing attribute gives
    // 100.
    val lengthRegex = "(\\d+)\\s*(\\w*)".r
    val width: Int = lengthRegex.findFirstIn(dotOut.head.attribute("width").mkString) match {
      case Some(lengthRegex(len, _)) => len.toInt
      case None => 100
    }
    val height: Int = lengthRegex.findFirstIn(dotOut.head.attribute("height").mkString) match {
      case Some(lengthRegex(len, _)) => len.toInt
      case None => 100
    }

    val transformString = (dotOut \\("g")).filter(g => (g.attribute("id").mkString == "graph0")).head.attribute("transform").mkString
    // Only unsigned decimals match; any other transform text falls back to scale 1 and zero
    // translate.
    val transformRegex = "scale\\((\\d*\\.?\\d*)\\s(\\d*\\.?\\d*)\\)\\s+rotate\\((\\d+)\\)\\s+translate\\((\\d*\\.?\\d*)\\s+(\\d*\\.?\\d*)\\)".r
    val (xScale, yScale, rotation, xTranslate, yTranslate) = transformRegex.findFirstIn(transformString) match {
      case Some(transformRegex(xs, ys, r, xt, yt)) => (xs.toFloat, ys.toFloat, r.toFloat, xt.toFloat, yt.toFloat)
      case None => (1f, 1f, 0f, 0f, 0f)
    }
    // Example: width 400 with xScale 0.5 gives 800, and with xTranslate 4 the x center is 400 - 4
    // = 396.
    val scaledWidth = width/xScale
    val scaledHeight = height/yScale
    val xCenter = scaledWidth/2 - xTranslate
    val yCenter = scaledHeight/2 - yTranslate
    GVNetworkTopology(123, "Network Topology", scaledWidth.ceil.toInt, scaledHeight.ceil.toInt, xTranslate.ceil.toInt, yTranslate.ceil.toInt,
      nodes =
        (dotOut \\("g")).filter(g => (g.attribute("class").mkString == "node")).map(node => {
          val id = node.attribute("id").mkString
          val x = ((node \\ ("ellipse")).head.attribute("cx").mkString).toFloat
          // The rotation computed next uses atan, so angles stay within -90 to 90 degrees, and x
          // equal to xCenter divides by zero and yields ±90.
          val y = ((node \\ ("ellipse")).head.attribute("cy").mkString).toFloat
          // main nodes stay upright, the others point away from the layout center
          val r = mainNodes.contains(id) match { case true => 0f case  false => scala.math.toDegrees(scala.math.atan((y - yCenter)/(x - xCenter))).toFloat }

          GVNode(
            id = "n" + id.replaceAll("\\.", "_"),
            l = (node \\ ("title")).text,
            x = x,
            y = y,
            w = ((node \\ ("ellipse")).head.attribute("rx").mkString).toInt,
            h = ((node \\ ("ellipse")).head.attribute("ry").mkString).toInt,
            r = r
          )
        }).toList,
      edges = (dotOut \\("g")).filter(g => g.attribute("class").mkString == "edge").map(g => {
        // The path data comes from the first path element of the edge group.
        GVEdge(
          id = "e" + g.attribute("id").mkString.replaceAll("\\.", "_") ,
          l = (g \\ "title").text,
          d = (g \\ "path").head.attribute("d").mkString
        )
      }).toList
    )
  }
}
