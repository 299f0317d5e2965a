/*
 * Adds an interactive "edge" command to a PathManager. It parses the command string into list,
 * usage, info or set subcommands and dispatches on the one that was chosen. list and info read the
 * booking manager's graph and print edge tables or edge details. usage prints the connection
 * bookings that touch one edge in a time window, using printBookings. set rewrites an edge's
 * stored legacy document with active and maintenance changes and sends it to a persistence actor,
 * while input errors end the command through abort.
 */
package oblatec.pathman

import scala.language.reflectiveCalls

import org.rogach.scallop.Subcommand
import org.rogach.scallop.flagConverter
import org.rogach.scallop.stringConverter

import oblatec.core.cli.OptionParser
import oblatec.core.db.model.legacy.MaintenanceInterval
import oblatec.core.persist.PersistenceManager
import oblatec.core.time.TimeInterval
import oblatec.pathman.booking.AllocatedConnectionBooking
import oblatec.pathman.graph.EdgeProperties
import oblatec.pathman.graph.NEdge
import oblatec.pathman.graph.NNode
import oblatec.pathman.graph.NetworkEdge
import oblatec.pathman.booking.ConnectionBooking

/**
 * Must be mixed into a PathManager, which supplies t_println, abort, date parsing, the booking
 * manager, the edge directory and the cli registration used below.
 */
trait PathManagerCli {
  this: PathManager =>

  /**
   * Prints two lines per booking: a padded row with name, pid, source and destination, then the
   * start and end times with the booking id. An empty collection prints nothing, which also keeps
   * maxBy from throwing.
   */
  def printBookings(cblist: Iterable[AllocatedConnectionBooking]) = {
    if (cblist.nonEmpty) {
      val pidlen_ = cblist.maxBy(_.booking.pid.length).booking.pid.length
      val idlen = cblist.maxBy(_.booking.name.length).id.length
      val fromlen =
        cblist.maxBy(_.booking.from.length).booking.from.length
      val tolen_ =
        cblist.maxBy(_.booking.to.length).booking.to.length
      val namelen_ =
        cblist.maxBy(_.booking.name.length).booking.name.length
      // Deal with the "" case
      val tolen = if (tolen_ == 0) 7 else tolen_
      // Zero-length names and pids fall back to a width of 20, so a list of empty values still
      // gets aligned columns; the destination fallback of 7 equals the length of "[MCAST]".
      val namelen = if (namelen_ == 0) 20 else namelen_
      val pidlen = if (pidlen_ == 0) 20 else pidlen_
      // For example, names up to 6 chars, pids 4, sources 3 and destinations 7 give "%-6s  (%-4s):
      // %-3s -> %-7s", so each column is left aligned and padded to its longest value.
      val formatString = s"%-${namelen}s  (%-${pidlen}s):  %-${fromlen}s -> %-${tolen}s"
      cblist.foreach { cb =>
        val to =
          // Point-to-multipoint source bookings show the marker "[MCAST]" instead of a
          // destination.
          if (cb.booking.ctype == ConnectionBooking.ConnectionType.p2mp_src) "[MCAST]"
          else cb.booking.to
        t_println(formatString.format(cb.booking.name, cb.booking.pid, cb.booking.from, to))
        t_println("   %s -> %s    [%s]".format(dateToString(cb.booking.start),
          dateToString(cb.booking.end), cb.id))
      }
    }
  }
  
  /**
   * Prints the active flag, the capacity and each maintenance interval with its reason and user;
   * includeHeader=false drops the ID line so the details can follow a row that already shows the
   * edge.
   */
  def printEdgeDetails(e: NetworkEdge,includeHeader:Boolean=true) {
    if (includeHeader) t_println(s"Edge: ID=${e.id}   ${e.from.id} -> ${e.to.id}")
    t_println(s"  Active:   " + (if (e.props.active) "YES" else "NO"))
    // The NO_LIMIT sentinel is printed as "unlimited" rather than as a number.
    t_println(s"  Capacity: " + (if (e.props.capacity != EdgeProperties.NO_LIMIT) e.props.capacity.toString else "unlimited"))
    
    // When intervals exist, the heading line is left empty and the intervals are listed indented
    // beneath it.
    val maint = if (!e.props.hasMaintenance) "(No intervals defined)" else ""
    t_println(s"  Maintenance: ${maint}")
    e.props.maintenance foreach { m =>
      t_println(s"    From: ${dateToString(m.interval.start)}  To: ${dateToString(m.interval.end)}  ${m.reason} [${m.user}]")
    }
  }  

  // Registers the handler, where cmd is the raw argument string that is split and parsed again on
  // each call.
  cli("edge", "Operations related to edge manipulation", cmd => {

    object Options extends OptionParser(OptionParser.strToArgs(cmd)) {
      banner("Usage: edge [list|info|usage|set]")
      val list = new Subcommand("list") {
        banner("Usage: edge list <options>")
        val all = opt[Boolean]("all", descr = "Show all edges", default = Some(false))
        val details = opt[Boolean]("details", descr = "Show edge details", default = Some(false))
        val maintenance = opt[Boolean]("maintenance", descr = "Only show edges with maintenance defined", default = Some(false))
        val inactive = opt[Boolean]("inactive", descr = "Only show inactive (disabled) edges", default = Some(false))
        val regex = opt[String]("regex", descr = "Filter expression, using regular expression format", default = None)
      }
      val usage = new Subcommand("usage") {
        banner("Usage: edge usage <options>")
        val id = opt[String]("id", descr = "ID for edge to check", required = true)
        // These wide defaults mean that leaving out --from and --to checks the whole span between
        // the two dates.
        val from = opt[String]("from", descr = "Start time", default = Some("2000-01-01"))
        val to = opt[String]("to", descr = "End time", default = Some("2038-01-01"))
      }
      val info = new Subcommand("info") {
        banner("Usage: edge info <options>")
        val id = opt[String]("id", descr = "ID for edge to check", required = true)
      }
      val set = new Subcommand("set") {
        banner("Usage: edge set <options>")
        val id = opt[String]("id", descr = "ID for edge to modify", required = true)
        val active = opt[String]("active", descr = "Modify active state (set to true/false)")
        val maint = opt[String]("maint", descr = "Modify maintenance state (set to true/false)")
        val from = opt[String]("from", descr = "Start time for maintenance", default = Some("2000-01-01"))
        val to = opt[String]("to", descr = "End time for maintenance", default = Some("2038-01-01"))
      }
    }

    Options.subcommand match {
      // List command
      case Some(Options.list) => {
        // A pattern that fails to compile aborts the command and shows the offending text.
        val FilterRegex = if (Options.list.regex.isDefined) {
          try {
            Options.list.regex().r
          } catch {
            case e: Throwable =>
              abort(s"Illegal filter regular expression: " + Options.list.regex())
          }
        } else ".".r

        t_println("Edge information:")
        
        val edges = bookingManager.graph.edges.sortBy(_.id)
        val nodes = bookingManager.graph.nodes
        t_println(s"Number of edges: ${edges.size}")
        t_println(s"Number of nodes: ${nodes.size}")

        
        val inactive = Options.list.inactive() 
        val maintenance = Options.list.maintenance()
        // Any filtering option implies --all; with none of them given, only the edge and node
        // counts are printed.
        val showall = Options.list.all() || inactive || maintenance || Options.list.regex.isDefined
        
        if (showall && edges.size > 0) {
          val showDet = Options.list.details()
          val filter: NEdge[NNode] => Boolean = if (Options.list.regex.isDefined) {
            // findFirstIn matches anywhere in the joined "id from to" text, so pattern "A1" keeps
            // an edge whose source node id contains "A1" even if the edge id does not; anchors are
            // needed for exact matches.
            e => FilterRegex.findFirstIn(s"${e.id} ${e.from.id} ${e.to.id}").isDefined
          } else {
            e => true
          }
          
          val extraFilter : NEdge[NNode] => Boolean = 
            // --inactive keeps only edges with active=false and --maintenance keeps only edges
            // that have maintenance; when both are given, an edge must meet both conditions.
            e => { (!(inactive && e.props.active)) && (!maintenance || e.props.hasMaintenance) }
        
          val filteredEdges = edges.filter{ e => filter(e) && extraFilter(e) }
          
          // Print results
          t_println(s"\nShowing ${filteredEdges.size} out of total ${edges.size} edges")
          if (inactive) t_println("  (Only inactive edges)")
          if (maintenance) t_println("  (Only edges with maintenance defined)")
          t_println("")
          
          
          // Widths come from all edges, not just the filtered ones, so the table layout stays the
          // same whatever the filter.
          val idlen = edges.maxBy(_.id.length).id.length
          val fromlen = edges.maxBy(_.from.id.length).from.id.length
          val tolen = edges.maxBy(_.to.id.length).to.id.length
          val formatString = s"%-${idlen}s : %-${fromlen}s -> %-${tolen}s"
          // Formatting three empty strings gives the full padded row width for the rule: idlen 5,
          // fromlen 3 and tolen 4 give 5+3+3+4+4 = 19.
          val cwidth = formatString.format("", "", "").length

          t_println(formatString.format("Edge ID", "From", "To"))
          t_hline(cwidth)
          filteredEdges foreach { e =>
            t_println(formatString.format(e.id, e.from.id, e.to.id))            
            if (showDet) {
              printEdgeDetails(e,false)
            }
          }
        }
      }

      // Usage command
      case Some(Options.usage) => {
        
        val id = Options.usage.id()
        
        // Both times must parse, and a failure in either one aborts with the exception text
        // appended.
        val (from, to) = try {
          (parseDate(Options.usage.from()),
            parseDate(Options.usage.to()))
        } catch {
          case e: Throwable =>
            abort(s"Illegal time format - Use ISO format YYYY-MM-DDTHH:MM:SS ($e)")
        }

        bookingManager.graph.getEdgeByName(id) match {
          case Some(edge) =>

           // Asks the booking manager for the bookings on this edge within the parsed window and
           // passes the result unchanged to printBookings.
           val cbList = bookingManager.affectedConnectionBookings(edge, from, to)

            t_println(s"Registered bookings for edge '${id}' (${edge.from.id} -> ${edge.to.id}):")
            t_println("   From: " + dateToString(from))
            t_println("   To:   " + dateToString(to) + "\n")

            if (cbList.isEmpty)
              t_println("NO bookings found in interval!")            
            else {
              t_println(s"Found ${cbList.size} booking(s):\n")
              printBookings(cbList)
            }
            
          case None =>
            abort(s"Edge '${id}' not found!")
        }

      }
      
      // Info command
      case Some(Options.info) => {
        val id = Options.info.id()               
        bookingManager.graph.getEdgeByName(id) match {
          case Some(edge) =>
           printEdgeDetails(edge)
          case None => abort(s"Edge '${id}' not found!")
        }
      }      
      
      // Set command
      case Some(Options.set) => {
        val id = Options.set.id()

        // Times are parsed before the edge is looked up or any option is checked, so a bad --from
        // or --to aborts even when only --active is being changed.
        val (from, to) = try {
          (parseDate(Options.set.from()),
            parseDate(Options.set.to()))
        } catch {
          case e: Throwable =>
            abort(s"Illegal time format - Use ISO format YYYY-MM-DDTHH:MM:SS ($e)")
        }
        
        bookingManager.graph.getEdgeByName(id) match {
          case Some(edge) =>
            
            // Without --active or --maint there is nothing to change, so the command stops before
            // loading the stored document.
            if (!(Options.set.active.isDefined || Options.set.maint.isDefined ))
              abort("Need to specify at least one option (active or maint)")
            
            // The wrapper holds both the legacy edge document and the id it is stored under, and
            // the Save message at the end needs that id.
            val legacyDocWithId = edgeDirectory.get(id).get
            val legacyDoc = legacyDocWithId.doc
                        
            // The option value is checked inside the translator, so an invalid --active aborts
            // only when the composed function is applied below.
            val activeTranslator = if (Options.set.active.isDefined) {
              (e: oblatec.core.db.model.legacy.Edge) =>
                {
                  val active = Options.set.active() match {
                    case "true"  => true
                    case "false" => false
                    case _       => abort("--active option need to be true or false")
                  }
                  t_println(s"Setting active to $active")
                  e.copy(active = active)
                }
            } else identity[oblatec.core.db.model.legacy.Edge](_)

            val maintTranslator = if (Options.set.maint.isDefined) {
              (e: oblatec.core.db.model.legacy.Edge) =>
                {
                  // As with --active, a value other than exactly "true" or "false" aborts when the
                  // translator runs.
                  val maint = Options.set.maint() match {
                    case "true"  => true
                    case "false" => false
                    case _       => abort("--maint option need to be true or false")
                  }
                  if (maint) {
                    val newMaint = e.maintenance match {
                      case Some(old) => {
                        val newInterval = MaintenanceInterval(from, to)
                        // An interval equal to one already stored is not added again, and the old
                        // array is kept as it is.
                        if (old.contains(newInterval)) {
                          t_println("Interval already defined - ignoring")
                          Some(old)
                        } else {
                          t_println("Adding new maintenance interval")
                          Some(old ++ Array(newInterval))
                        }
                      }
                      case None => {
                        t_println("Adding new maintenance interval")
                        Some(Array(MaintenanceInterval(from, to)))
                      }
                    }

                    e.copy(maintenance = newMaint)
                  } else {
                    // Turning maintenance off removes each stored interval that overlaps the given
                    // window; with the default window from 2000 to 2038, that clears every
                    // interval overlapping those years.
                    val newInterval = TimeInterval(from, to)
                    
                    val newMaint = e.maintenance match {
                      case Some(old) => {
                        val filtered = old.filter { e =>
                            val interval = TimeInterval(e.start,e.end)                            
                            if (interval.overlapsWith(newInterval)) {
                              t_println(s"Match for interval ${intervalToString(interval)} - removing")
                              false
                            } else  {
                              t_println(s"No match for interval ${intervalToString(interval)} - keeping")
                              true
                            }
                          }
                        
                        // A list emptied by the filter becomes None, the same state as an edge
                        // that never had maintenance.
                        if (filtered.isEmpty) None else Some(filtered)
                      }
                      case None => {
                        t_println("Nothing to remove")                        
                        None
                      }
                    }

                    e.copy(maintenance = newMaint)                    
                  }
                }
            } else identity[oblatec.core.db.model.legacy.Edge](_)          
            
            // The active change is applied first and the maintenance change second; each
            // translator is identity when its option is absent.
            val updatedDoc = (activeTranslator andThen maintTranslator)(legacyDoc)
                       
            // Saving is skipped when the composed result equals the loaded document.
            if (updatedDoc == legacyDoc) t_println("No changes - ignoring save")
            else {
              t_println("Saving document")
              // The updated document is sent as a message with its stored id to the edge
              // persistence actor, and the command does not wait for a reply.
              convertToActors(bda).edge ! PersistenceManager.Save(updatedDoc,legacyDocWithId.id)              
            }
            
          case None => abort(s"Edge '${id}' not found!")
        }
      }
      
      // No subcommand, or one that is not recognised, prints the parser's help.
      case _ => help(Options)
    }

  })

  /**
   * Formats an interval as "start -> end", using the same date format as the rest of the output.
   */
  def intervalToString(t: TimeInterval) = 
    dateToString(t.start) + " -> " + dateToString(t.end)
    
}
