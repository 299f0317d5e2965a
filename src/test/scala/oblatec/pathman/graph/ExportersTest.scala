/*
 * Checks the two topology exporters on graphs built by BookingManagerTest.edge. DagreExporter
 * keeps every node and edge with its label, and DotExporter lays the graph out through Graphviz
 * and writes graph.svg to the working directory.
 */
package oblatec.pathman.graph

import java.io.File
import org.junit.Test
import org.junit.Assert._
import oblatec.pathman.booking.BookingManager
import oblatec.pathman.booking.BookingManagerTest.edge

class ExportersTest {
  def graph(ids: String*) = { val bm = new BookingManager; ids.foreach(edge(bm, _)); bm.graph }

  @Test def dagreGivesNodesAndEdges(): Unit = {
    val g = graph("A::B", "B::C", "A::C")
    val t = DagreExporter.topology(g)
    assertEquals(Set("A", "B", "C"), t.nodes.map(_.value.label).toSet)
    val label = t.nodes.map(n => n.id -> n.value.label).toMap
    // Dagre edges refer to node ids, so they are mapped back to labels before comparing with the
    // graph's edges.
    assertEquals(g.edges.map(e => (e.from.id, e.to.id, e.id)).toSet, t.edges.map(e => (label(e.u), label(e.v), e.value.label)).toSet)
  }

  @Test def dotLaysOutGraphAndWritesSvg(): Unit = {
    val svg = new File("graph.svg")
    // Deleting first means that exists proves this run wrote the file.
    svg.delete()
    val g = graph("H-1::A", "H-1::B", "H-1::C", "H-1::D", "E::H-1", "A::10.1")
    val t = DotExporter.topology(g)
    assertTrue(svg.exists)
    // Ids get an n or e prefix, and "." becomes "_".
    assertEquals(Set("nH-1", "nA", "nB", "nC", "nD", "nE", "n10_1"), t.nodes.map(_.id).toSet)
    assertEquals(Set("eH-1-A", "eH-1-B", "eH-1-C", "eH-1-D", "eE-H-1", "eA-10_1"), t.edges.map(_.id).toSet)
    val hub = t.nodes.find(_.id == "nH-1").get
    // The hub node H-1 has width 144 and r 0, against width 18 for node A.
    assertEquals((144f, 0f), (hub.w, hub.r))
    assertEquals(18f, t.nodes.find(_.id == "nA").get.w, 0f)
    assertTrue(t.w > 0 && t.h > 0)
  }
}
