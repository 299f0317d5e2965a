package oblatec.core.db.model.legacy

import org.joda.time.DateTime

/** A connection document of the connection database. */
case class Connection(
  internalType: String,
  state: Connection.State.Value,
  start: List[DateTime],
  end: List[DateTime],
  strFeed: String,
  strSink: String,
  strFeedName: String,
  strSinkName: String,
  name: String,
  humanReadableServiceId: String,
  user: String,
  when: DateTime)

object Connection {
  object State extends Enumeration {
    val scheduled, active, ended, canceled = Value
  }
}

case class Equipment(in: String)

/** channels: the connection counts the edge supports; the last one is its limit. */
case class Capacity(channels: Option[Array[Int]])

case class MaintenanceInterval(start: DateTime, end: DateTime, reason: String = "", user: String = "")

/** An edge document of the edge database. */
case class Edge(
  from: String,
  to: String,
  equipment: Equipment,
  capacity: Option[Capacity],
  maintenance: Option[Array[MaintenanceInterval]],
  weight: Long,
  active: Boolean) {

  /** The reference to this edge that a path document lists. */
  def makeIdAndRevVariant(id: String, rev: String) = EdgeIdAndRev(id, rev, from, to)
}

case class EdgeIdAndRev(_id: String, _rev: String, from: String, to: String)

/** A path document of the path database: the route booked for the connection of the same id. */
case class Path(
  join: Boolean = false,
  mcast: Boolean = false,
  redundant: Boolean = false,
  path: Seq[EdgeIdAndRev] = Nil,
  spf: Seq[String] = Nil,
  valid: Boolean = false,
  vlan: Int = 0,
  nonetwork: Option[Boolean] = None,
  stateMsg: Option[String] = None,
  state: Option[Path.State.Value] = None)

object Path {
  object State extends Enumeration {
    val active, scheduled, conflict, ended, canceled = Value
  }
}

case class Endpoint(name: String)

/** The system.state document of the system_configuration database. */
case class SystemState(lastUsedServiceId: Int)
