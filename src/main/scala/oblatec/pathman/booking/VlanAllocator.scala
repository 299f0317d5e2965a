/*
 * Gives each source id one VLAN from a fixed pool and returns the stored VLAN on later lookups,
 * while registerVlan claims a given VLAN so that allocation skips it.
 */
package oblatec.pathman.booking

/**
  * In-memory bookkeeper for used VLANs at the source STP in multicast sessions.
 */
class VlanAllocator {
  private val allVlans: Set[Int] = (999 to 3999).toSet
  private var usedVlans: Set[Int] = Set()
  private var vlanMap: Map[String, Int] = Map()

  private def allocVlan: Int = {
    val freeVlans = allVlans -- usedVlans
    // Takes whichever free VLAN the set yields first, not the lowest one, and throws once every
    // VLAN is used.
    val res = freeVlans.head
    usedVlans += res
    res
  }

  def vlanFor(sourceId: String): Int = {
    vlanMap.get(sourceId) match {
      case Some(vlan) =>
        vlan
      case None =>
        val vlan = allocVlan
        vlanMap += sourceId -> vlan
        vlan
    }
  }

  def registerVlan(sourceId: String, vlan: Int): Unit = {
    // If the VLAN is already used, nothing changes and sourceId gets no mapping.
    if (! usedVlans(vlan)) {
      usedVlans += vlan
      vlanMap += sourceId -> vlan
    }
  }
}
