/*
 * Builds BookingManager graphs directly from edge and connection documents, and checks routing,
 * capacity, maintenance, multicast joins, cancelling, rebooking, compacting and events. All times
 * are hours after t0, converted by h, so a booking's window reads as plain numbers such as 10 to
 * 11. net gives two ways from A to C: A-B-C and the detour A-D-E-C. The assertions show how
 * capacity is spent, for example which booking takes the detour once the short path is full.
 */
package oblatec.pathman.booking

import org.junit.Test
import org.junit.Assert._
import org.joda.time.{DateTime, DateTimeZone}
import oblatec.core.db.model.legacy._
import oblatec.core.persist.PersistenceManager.DocumentWithId
import oblatec.pathman.legacy.{ConnectionBookingFactory, EdgeFactory}

object BookingManagerTest {
  val t0 = new DateTime(2030, 1, 1, 0, 0, DateTimeZone.UTC)
  /**
   * Fractions become whole minutes, so h(10.5) is t0 plus 630 minutes, which is 10:30 UTC.
   */
  def h(x: Double) = t0.plusMinutes((x * 60).toInt)

  /** Adds the edge document "A::B" to the graph, as PathManager does. */
  def edge(bm: BookingManager, id: String, cap: Int = 1, active: Boolean = true, equipment: String = "ETH",
           maint: Option[(Double, Double)] = None): Unit = {
    // The id must contain exactly one "::"; any other form throws a MatchError.
    val Array(from, to) = id.split("::")
    // cap becomes a one-element channel array, and the maintenance pair in hours becomes a single
    // interval.
    val doc = Edge(from, to, Equipment(equipment), Some(Capacity(Some(Array(cap)))),
      maint.map { case (s, e) => Array(MaintenanceInterval(h(s), h(e))) }, 1, active)
    bm.graph.add(EdgeFactory.makeEdge(DocumentWithId(doc, id))(bm.graph.context))
  }

  def conn(id: String, from: String, to: String, start: Double = 10, end: Double = 11, kind: String = "p2p") =
    ConnectionBookingFactory.makeConnectionBooking(DocumentWithId(Connection(kind, Connection.State.scheduled,
      List(h(start)), List(h(end)), from, to, from, to, id, "1", "u", t0), id))

  def route(bm: BookingManager, id: String, withSource: Boolean = false) =
    // A booking that has no route yields "" here, not "none", as the invalid cases below show.
    bm.pathFor(id, withSource).map(_.toNodeIdList.mkString("-")).getOrElse("none")

  /** A-B-C is the shortest way from A to C, A-D-E-C the other one. */
  def net(cap: Int = 1, ab: BookingManager => Unit = edge(_, "A::B")) = {
    val bm = new BookingManager
    ab(bm)
    edge(bm, "B::C", cap)
    Seq("A::D", "D::E", "E::C").foreach(edge(bm, _))
    bm
  }

  def ok(ids: String*) = BookResult(GenericResult(true, ""), ids.map(_ -> (StatusOk: StatusCode)).toMap)
}

/** BookingManager on graphs built from edge documents, bookings built from connection documents. */
class BookingManagerTest {
  import BookingManagerTest._

  @Test def p2pBookingTakesShortestPath(): Unit = {
    val bm = net()
    assertEquals(ok("c1"), bm.book(conn("c1", "A", "C")))
    assertEquals("A-B-C", route(bm, "c1"))
  }

  @Test def fullEdgeReroutesThenInvalid(): Unit = {
    // With capacity 2 on A-B-C and 1 on the detour, c1 and c2 take A-B-C, c3 takes the detour and
    // c4 finds no room. c5 at 10.5 to 12 overlaps them and fails, while c6 starts at 11, exactly
    // when the others end, and fits.
    val bm = net(2, edge(_, "A::B", 2))
    for (id <- Seq("c1", "c2", "c3", "c4")) bm.book(conn(id, "A", "C"))
    assertEquals(Seq("A-B-C", "A-B-C", "A-D-E-C", ""), Seq("c1", "c2", "c3", "c4").map(route(bm, _)))
    assertEquals(BookResult(GenericResult(false, "1 bookings failed"), Map("c5" -> StatusNoPath)), bm.book(conn("c5", "A", "C", 10.5, 12)))
    assertEquals(None, bm.pathFor("c5", validOnly = true))
    // The invalid bookings are c4 and c5.
    assertEquals(2, bm.numInvalidBookings)
    bm.book(conn("c6", "A", "C", 11, 12))
    assertEquals("A-B-C", route(bm, "c6"))
  }

  @Test def inactiveAndMaintenanceEdgesAreAvoided(): Unit = {
    val inactive = net(ab = edge(_, "A::B", active = false))
    inactive.book(conn("c1", "A", "C"))
    assertEquals("A-D-E-C", route(inactive, "c1"))
    // Maintenance from 10.5 to 11 overlaps c1 (10 to 11), which then takes the detour; c2 starts
    // at 11 and uses A-B-C.
    val maint = net(ab = edge(_, "A::B", maint = Some((10.5, 11))))
    maint.book(conn("c1", "A", "C"))
    maint.book(conn("c2", "A", "C", 11, 12))
    assertEquals(Seq("A-D-E-C", "A-B-C"), Seq("c1", "c2").map(route(maint, _)))
  }

  @Test def cancelFreesCapacity(): Unit = {
    val bm = net()
    Seq("c1", "c2").foreach(id => bm.book(conn(id, "A", "C")))
    bm.cancel(conn("c1", "A", "C"))
    // An unknown id does not turn the cancel into a failure.
    assertEquals(CancelResult(GenericResult(true, "")), bm.cancelById(Seq("c2", "unknown")))
    assertEquals(0, bm.numBookings)
    bm.book(conn("c3", "A", "C"))
    assertEquals("A-B-C", route(bm, "c3"))
  }

  @Test def validateReportsWithoutChangingRegistry(): Unit = {
    val bm = net()
    bm.book(conn("c1", "A", "C"))
    // v1 gets the detour because c1 holds A-B-C, and v2 is then refused, so the batch counts v1.
    // Afterwards c2 still gets the detour, which shows that validate kept nothing.
    assertEquals(BookResult(GenericResult(false, "1 bookings failed"), Map("v1" -> StatusOk, "v2" -> StatusNoPath)),
      bm.validate(List(conn("v1", "A", "C"), conn("v2", "A", "C"))))
    assertEquals((1, None), (bm.numBookings, bm.booking("v1")))
    bm.book(conn("c2", "A", "C"))
    assertEquals("A-D-E-C", route(bm, "c2"))
  }

  @Test def multicastJoinsRouteFromRendezvousPoint(): Unit = {
    val bm = new BookingManager
    // S::R carries MX960; errorPaths shows that with ETH the join gets StatusRpNotFound.
    edge(bm, "S::R", equipment = "MX960")
    Seq("R::D1", "R::D2", "D1::D2").foreach(edge(bm, _))
    // A join booked before its source waits with StatusMcSessionNotStarted.
    assertEquals(Map("j0" -> StatusMcSessionNotStarted), bm.book(conn("j0", "S", "D2", 10.2, 10.8, "p2mp-join")).details)
    // Booking the source also books the waiting j0, so both ids come back.
    assertEquals(ok("s1", "j0"), bm.book(conn("s1", "S", "R", kind = "p2mp-src")))
    assertEquals(ok("j1"), bm.book(conn("j1", "S", "D1", 10.1, 10.9, "p2mp-join")))
    // Without the source a join's route starts at R; with it, S-R comes first.
    assertEquals(Seq("S-R", "R-D2", "S-R-D2", "S-R-D1"), Seq(route(bm, "s1"), route(bm, "j0"), route(bm, "j0", true), route(bm, "j1", true)))
    // Booking s1 again with a wider window books its joins again as well.
    assertEquals(ok("s1", "j0", "j1"), bm.book(conn("s1", "S", "R", 9.5, 11, "p2mp-src")))
    assertEquals("S-R-D1", route(bm, "j1", true))
    // j2 runs until 12, past s1's end at 11, and is left not started.
    assertEquals(Map("j2" -> StatusMcSessionNotStarted), bm.book(conn("j2", "S", "D1", 10, 12, "p2mp-join")).details)
    bm.cancelById("s1")
    assertEquals(Set(StatusMcSessionNotStarted), bm.allBookings.map(_.path.status).toSet)
  }

  @Test def rebookInvalidBooksWhatBecamePossible(): Unit = {
    val bm = net()
    Seq("c1", "c2", "c3").foreach(id => bm.book(conn(id, "A", "C")))
    edge(bm, "A::C")
    assertEquals("", route(bm, "c3"))
    // Adding A::C did not book c3 by itself; rebookInvalid does it and returns the count, 1.
    assertEquals(1, bm.rebookInvalid())
    assertEquals("A-C", route(bm, "c3"))
    // Adding A::B again as inactive invalidates c1, and A-C and the detour are both full, so
    // nothing can be booked again.
    edge(bm, "A::B", active = false)
    assertEquals(1, bm.numInvalidBookings)
    assertEquals(0, bm.rebookInvalid())
  }

  @Test def cancelExpiredRemovesEndedBookings(): Unit = {
    val bm = net()
    bm.book(conn("c1", "A", "C"))
    bm.book(conn("c2", "A", "C", 12, 13))
    // c1 ends exactly at 11 and survives this call; at 11.5 it is removed.
    bm.cancelExpired(h(11))
    assertEquals(2, bm.numBookings)
    bm.cancelExpired(h(11.5))
    assertEquals(List("c2"), bm.allBookings.map(_.id).toList)
  }

  @Test def compactKeepsBookingsWithFewerStates(): Unit = {
    val bm = net(2, edge(_, "A::B", 2))
    def states = bm.registry.edgeInfoMap.values.map(_.timeline.size).sum
    bm.book(conn("c1", "A", "C", 10, 12))
    bm.book(conn("c2", "A", "C", 11, 12))
    bm.cancelById("c2")
    // c2's cancel leaves 6 timeline states and 4 connection references; compact cuts them to 4 and
    // 2.
    assertEquals((6, 4), (states, bm.numEdgeStateConnectionReferences))
    bm.compact()
    assertEquals((4, 2), (states, bm.numEdgeStateConnectionReferences))
    assertEquals(List("c1"), bm.allBookings.map(_.id).toList)
    // Both overlap c1 until 12, so c1 still holds one A-B-C slot after compact: c3 takes the other
    // slot and c4 the detour.
    Seq("c3", "c4").foreach(id => bm.book(conn(id, "A", "C", 11.5, 13)))
    assertEquals(Seq("A-B-C", "A-D-E-C"), Seq("c3", "c4").map(route(bm, _)))
  }

  @Test def eventsUsageAndDump(): Unit = {
    val bm = net()
    bm.book(conn("c1", "A", "C"))
    bm.book(conn("c2", "A", "C", 11, 12))
    // c1's start at 10 is not among the events, only the end and start at 11.
    assertEquals(List(TimelineEntry(EntryType.conn_end, h(11), "c1"), TimelineEntry(EntryType.conn_start, h(11), "c2")),
      bm.getEvents(h(10), h(11)).toList.sortBy(_.cb_id))
    val ab = bm.graph.getEdge("A", "B", "A::B").get
    // Only c2 overlaps 11 to 13 on A::B.
    assertEquals(List("c2"), bm.affectedConnectionBookings(ab, h(11), h(13)).map(_.id).toList)
    assertTrue(bm.dumpGraphEdges().contains("Connection: c1   A -> C"))
  }

  @Test def errorPaths(): Unit = {
    val bm = net()
    val status = Seq(conn("x1", "A", "X"), conn("x2", "X", "C"), conn("x3", "X", "Y"), conn("z", "A", "C", 10, 10),
      conn("n", "A", "C", 11, 10), conn("s", "X", "R", kind = "p2mp-src")).map(c => bm.book(c).details(c.id))
    // z has zero length and n ends before it starts; both get StatusNoPath, and s fails because X
    // is unknown.
    assertEquals(Seq(StatusDstNotFound, StatusSrcNotFound, StatusSrcAndDstNotFound, StatusNoPath, StatusNoPath, StatusSrcNotFound), status)
    assertEquals(6, bm.numInvalidBookings)
    edge(bm, "S::R")
    bm.book(conn("s1", "S", "R", kind = "p2mp-src"))
    assertEquals(Map("j" -> StatusRpNotFound), bm.book(conn("j", "S", "C", kind = "p2mp-join")).details)
    // Replacing S::R with an MX960 edge, adding R::C and then booking s1 again gives the waiting
    // join j the route S-R-C.
    edge(bm, "S::R", equipment = "MX960")
    edge(bm, "R::C")
    bm.book(conn("s1", "S", "R", kind = "p2mp-src"))
    assertEquals("S-R-C", route(bm, "j", true))
  }
}
