package oblatec.pathman.graph

// TODO: check reference to this and if it makes sense
trait GraphContext[N] {
  val NO_WEIGHT_OVERRIDE = -1

  /**
   * Only key presence is checked, so the stored value is always true; registering twice is
   * harmless and removing an unregistered node changes nothing.
   */
  private var rendezVousPoints: Map[N, Boolean] = Map()

  /**
   * Clears only the rendezvous points.
   */
  def clear() = {
    rendezVousPoints = Map()
  }

  /** returns the weight of an edge, this could be overwritten based on context data such as time dependent changes. */
  def weightFor(edge : NEdge[N]): Long = edge.props.weight

  /** query whether a node is registered as a rendezvous point */
  def isRP(node: N): Boolean = rendezVousPoints.isDefinedAt(node)

  /** register a node as a rendezvous point */
  def registerRendezvousPoint(node: N): Unit = rendezVousPoints = rendezVousPoints + (node -> true)

  /** unregister a node as a rendezvous point */
  def unregisterRendezvousPoint(node: N): Unit = rendezVousPoints = rendezVousPoints - node
}

/** a generic [[GraphContext]] without any overwrites */
class GenericGraphContext extends GraphContext[NNode]
