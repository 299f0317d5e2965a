package oblatec.pathman.legacy

import oblatec.core.db.model.legacy.Edge
import oblatec.core.persist.PersistenceManager.DocumentWithIdLike

class EdgeDirectory {
  /**
   * The first group is greedy, so "A::B::C" splits into from "A::B" and to "C"; ids without "::"
   * change no counts.
   */
  val SplitPattern = "(.*)::(.*)".r
  var edges = Map[String, DocumentWithIdLike[Edge]]()

  // this stores the edge count for each endpoint (EQ, RP)

  private val endpointRefCount = new EndpointCountMap()

  /**
   * Returns the number of associated edges for the given endpoint (EQ/RP) of a VLAN.
   * @param endpointId EQ/RP urn
   * @return Number of edges associated (0 if unknown)
   */

  def numEndPointReferences(endpointId : String) = {
    // Reads through apply so that an unknown endpoint yields 0 rather than throwing.
    endpointRefCount( endpointId )
  }

  /**
   * Fetches an Edge by identifier (Txxxxxxx::Txxxxxxxx) from the internal map.
   * @param id Edge identifier
   * @return Optional edge, None if identifier is not found in the internal map
   */
  def get( id : String ) : Option[DocumentWithIdLike[Edge]] = {
    edges.get( id )
  }

  /**
   * Returns the edge document by identifier (Txxxxxxx::Txxxxxxxx) from the internal map.
   * @param id Edge identifier
   * @return Edge document
   */
  def apply( id : String ) : DocumentWithIdLike[Edge] = {
    edges( id )
  }

  /**
   * Adds the edge to the internal map.
   * @param e Edge document
   */
  def add(e: DocumentWithIdLike[Edge]) = {
    // An id that is already present has its document replaced; its endpoints are counted once.
    val known = edges.contains(e.id)
    edges = edges + Tuple2(e.id, e)

    // update endpoints ref count

    e.id match {
      case SplitPattern( from, to ) if !known => {
        endpointRefCount( from ) = endpointRefCount( from ) + 1
        endpointRefCount( to ) = endpointRefCount( to ) + 1
      }
      case _ =>
    }
  }

  /**
   * Adds all edge documents given to the internal map.
   * @param e Sequence of edge documents
   */
  def add(e: Seq[DocumentWithIdLike[Edge]]): Unit = {
    e foreach add
  }

  /**
   * Removes the edge with given identifier (Txxxxxx::Txxxxxxx) from the internal map.
   * @param id Edge identifier
   * @return An optional with the previously mapped edge, None if not found
   */
  def remove(id: String) : Option[DocumentWithIdLike[Edge]] = {
    val res = edges get id match {
      case Some(doc) => {
        // Counts drop only when the id was present, so removing an unknown id leaves them
        // unchanged.
        id match {
          case SplitPattern(from,to) => {
            endpointRefCount( from ) = endpointRefCount( from ) - 1
            endpointRefCount( to ) = endpointRefCount( to ) - 1
          }
          case _ =>
        }

        Some(doc)
      }

      case None => None
    }

    // Removing an absent id changes nothing and returns None.
    edges = edges - id

    res
  }
}
