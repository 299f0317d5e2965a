/*
 * Converts a stored legacy edge document into a graph edge with its weight, active flag,
 * connection limit and maintenance windows. If the edge's input equipment name has a
 * rendezvous-point prefix, its target node is registered as a rendezvous point in the implicit
 * graph context.
 */
package oblatec.pathman.legacy

import oblatec.core.persist.PersistenceManager.DocumentWithIdLike
import oblatec.core.db.model.legacy.Edge
import oblatec.pathman.graph.{EdgeProperties, MaintenanceEntry, GraphContext, NNode, NEdge }
import oblatec.core.time.TimeInterval
import EdgeProperties.NO_LIMIT

object EdgeFactory {
  val RpPattern = "^(EX|MX|VX).*".r

  def makeEdge(e: DocumentWithIdLike[Edge])(implicit context: GraphContext[NNode]) = {

    /* determine if this is a rendezvous point */
    val isRP = e.doc.equipment.in match {
      // The whole name must match, so an input equipment of "MX12" counts as a rendezvous point
      // but "AMX1" does not.
      case RpPattern(_) => true
      case _ => false
    }

    /* get the maximum number of supported connections, if available */
    val maxConns = e.doc.capacity match {
      case Some(cap) => cap.channels match {
        // The last entry of the channel list becomes the connection limit; a missing capacity or
        // channel list gives NO_LIMIT instead.
        case Some(arr) => arr last
        case None => NO_LIMIT
      }
      case None => NO_LIMIT
    }

    val maintenanceIntervals = e.doc.maintenance match {
      case Some(list) => {
        list.map(me => MaintenanceEntry(TimeInterval(me.start, me.end), me.reason, me.user)).toSeq
      }

      case None => Seq()
    }

    implicit val props = EdgeProperties(e.doc.weight, maxConns, e.doc.active, maintenanceIntervals)

    val toNode = NNode(e.doc.to)

    /* if rendezvous point, register as such */
    if (isRP) context.registerRendezvousPoint(toNode)

    NEdge(NNode(e.doc.from), toNode, e.id, e.id, props)
  }
}
