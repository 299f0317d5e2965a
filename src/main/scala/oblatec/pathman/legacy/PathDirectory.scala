/*
 * Turns allocated connection bookings into legacy path documents and keeps them in memory, keyed
 * by booking id, with a dirty flag for unsaved changes. Bookings come in through add, which builds
 * each path with makeLegacyPath. Documents loaded from the database come in through
 * updateFromDatabase, which marks them clean and registers source VLANs with the allocator.
 * invalidate and removeEnded change the map, and persist sends a Save for each dirty entry.
 */
package oblatec.pathman.legacy

import oblatec.pathman.booking.VlanAllocator
import akka.event.LoggingAdapter
import oblatec.pathman.booking.AllocatedConnectionBooking
import oblatec.pathman.booking.ConnectionBooking
import oblatec.pathman.booking.MulticastSession
import oblatec.core.db.model.legacy
import oblatec.core.persist.PersistenceManager.DocumentWithId
import oblatec.core.persist.PersistenceManager.DocumentWithIdLike
import akka.actor.ActorRef
import oblatec.core.persist.PersistenceManager.Save

object PathDirectory {
	
  def makeLegacyPath(b : AllocatedConnectionBooking, ed : EdgeDirectory, vlanAlloc : VlanAllocator) : legacy.Path = {
		val c = b.booking
		val p = b.path
		/**
		 * p2mp_join sets only join, p2mp_src sets only mcast, and any other type sets neither.
		 */
		val (join,mcast) = c.ctype match {
		  case ConnectionBooking.ConnectionType.p2mp_join => (true,false)
		  case ConnectionBooking.ConnectionType.p2mp_src => (false,true)
		  case _ => (false,false)
		}
	
		val vlan = vlanAlloc.vlanFor(c.from)
		/**
		 * The document is valid only when the path is valid and the booking is active.
		 */
		val valid = p.valid && c.state == ConnectionBooking.State.active
		
		val (state,stateMsg) = c.state match {
		  case ConnectionBooking.State.canceled => (legacy.Path.State.canceled,"Canceled")
		  case ConnectionBooking.State.ended => (legacy.Path.State.ended,"Ended")
		  // A booking that is neither canceled nor ended maps to active or scheduled when its path
		  // is valid. Otherwise it maps to conflict, carrying the path's error message.
		  case _ if p.valid => if(c.state == ConnectionBooking.State.active) (legacy.Path.State.active,"Active") else (legacy.Path.State.scheduled,"Scheduled")
		  case _ => (legacy.Path.State.conflict, p.error_msg)
		}
		
		/**
		 * This is Some(true) only when both endpoints have zero references in the edge directory;
		 * otherwise it is None.
		 */
		val nonetwork = if (ed.numEndPointReferences(c.fromId) == 0 && ed.numEndPointReferences(c.toId) == 0) Some(true) else None
		
		try {
		  // Each edge is looked up in the directory and replaced by a variant stamped with its id
		  // and current revision.
		  val path = if(p.valid) p.edges.map(e => ed(e.id).doc.makeIdAndRevVariant(e.id,ed(e.id).rev)) else Nil
		  // Each edge's start node is listed, then the last edge's end node, so edges A→B and B→C
		  // give A, B, C.
		  val spf = if(p.valid) p.edges.map(e => e.from.id) ++ List(p.edges.last.to.id) else Nil
          legacy.Path(
		      join,
		      mcast,
		      false,
		      path, spf,	
		      valid,
		      vlan=vlan,
		      nonetwork=nonetwork,
		      stateMsg=Some(stateMsg), state=Some(state))
		} 
		catch {
		  // A RuntimeException from the edge lookups or from building spf is printed, and a
		  // default legacy.Path is returned instead.
		  case e : RuntimeException => println("Path generation error: " + e.toString); legacy.Path()
		}
	}
  
  def updatePaths(m : MulticastSession) = ???
    
}

case class PathDocumentWrapper(val doc: DocumentWithIdLike[legacy.Path], var dirty: Boolean = true) {
  /**
   * This is true for both ended and canceled states.
   */
  def hasEnded = doc.doc.state == Some(legacy.Path.State.ended) || doc.doc.state == Some(legacy.Path.State.canceled)
}

class PathDirectory(edir : EdgeDirectory, log : LoggingAdapter, pathman: ActorRef, vlanAlloc : VlanAllocator) {
  
  import PathDirectory._
  
  var paths : Map[String,PathDocumentWrapper] = Map()
  
  def get(id : String) : Option[DocumentWithIdLike[legacy.Path]] = {
    paths.get(id).map(_.doc)
  }
  
  def add(p : DocumentWithIdLike[legacy.Path]) : Unit = add(List(p))
    
  def add(b : AllocatedConnectionBooking) : Unit = {
    val path = makeLegacyPath(b,edir,vlanAlloc)
    val d = new DocumentWithId(path,b.id)
    add(d)
  }
  
  def updateFromDatabase(p : DocumentWithIdLike[legacy.Path]) : Unit = {
    val old = paths.get(p.id)
    
    log.info(s"Load path id ${p.id} from DB")
    
    // register the VLAN of a source path as in use
    if(!p.doc.spf.isEmpty) {
      // Only multicast or non-join paths own a VLAN, registered against the first spf node, which
      // is the source.
      if(p.doc.mcast || !p.doc.join) {
        val vlan = p.doc.vlan
        val id = p.doc.spf.head
        log.info(s"Boot: Register VLAN ${vlan} as used for source ${id}")
        vlanAlloc.registerVlan(id, vlan)
      }
    }
    
    // The entry is stored as clean because it already matches the database.
    paths = paths + (p.id -> PathDocumentWrapper(p,false))
  }
  
  def updateFromDatabase(list : Traversable[DocumentWithIdLike[legacy.Path]]) : Unit = list foreach updateFromDatabase
  
  def add(p : Seq[DocumentWithIdLike[legacy.Path]]) : Unit = p.foreach(doc => 
    paths.get(doc.id) match {
    case Some(old) 
      // Paths are compared by edge _id only. When nothing differs, the existing wrapper and its
      // dirty flag stay unchanged.
      if	old.doc.doc.join == doc.doc.join &&
    		old.doc.doc.mcast == doc.doc.mcast &&
    		old.doc.doc.path.map(_._id) == doc.doc.path.map(_._id) &&
    		old.doc.doc.vlan == doc.doc.vlan &&
    		old.doc.doc.spf == doc.doc.spf &&
    		old.doc.doc.stateMsg == doc.doc.stateMsg &&
    		old.doc.doc.state == doc.doc.state &&
    		old.doc.doc.valid == doc.doc.valid &&
    		old.doc.doc.nonetwork == doc.doc.nonetwork 
      => log.info(s"No changes in path for booking ${doc.id}")

    case Some(old) =>
      // The old revision is kept so that the next save replaces the stored document.
      val new_doc = DocumentWithId(doc.doc,doc.id,old.doc.rev)
      paths = paths + (doc.id -> PathDocumentWrapper(new_doc,true))
           
    case None => paths = paths + (doc.id -> PathDocumentWrapper(doc,true))
  })
  
  def removeEnded() : Int = {
    // Both ended and canceled entries are dropped, and their count is returned.
    val endedIds = paths.flatMap(item => if(item._2.hasEnded) Some(item._1) else None)
    paths --= endedIds
    endedIds.size
  }
  
  def invalidate(ids: Seq[String]) : Unit = {
    ids foreach (id => {
      paths.get(id) match {
        // Only currently valid paths change; unknown or already invalid ids are ignored.
        case Some(old) if old.doc.doc.valid =>
          val new_doc = DocumentWithId(old.doc.doc.copy(valid=false),id,old.doc.rev)
          log.info(s"Invalidate path ${id}")
          paths = paths + (id -> PathDocumentWrapper(new_doc,true))
        case _ => // nothing to do here
      }
    })
  }


  def persist(actor : ActorRef, force : Boolean = false) = {
    log.debug("Store pending path changes.")
    for(entry <- paths; if(entry._2.dirty)) {
      val reved_doc = entry._2.doc
      log.info(s"Write path for ID ${reved_doc.id} to database")
      // pathman is given as the sender. The dirty flag is cleared right after sending, without
      // waiting for a reply.
      actor.tell(Save(reved_doc.doc,reved_doc.id),pathman)
      entry._2.dirty = false 
    }  
  }

}
