/*
 * Runs network path allocation as an Akka actor that moves through three receive states. At
 * start-up it fetches document actors from the persistence manager and connects the connection,
 * edge and path databases. While initializing it loads edges into the graph, then active paths,
 * then effective connections, which it books in one batch. When active it handles database change
 * events, time ticks and queries. Booking results reach PathDirectory through updatePaths, which
 * only sets pathPersistRequest; later ticks write the directory out, move connection states to
 * active or ended and retry invalid bookings once a change has set rebookRequest.
 */
package oblatec.pathman
import language.postfixOps

import oblatec.core.db.model.{legacy => legacydb}
import oblatec.core.persist._
import oblatec.core.time.TimeEvents

import scala.concurrent.duration._
import scala.collection.mutable.{ArrayBuffer, Map}
import scala.reflect.classTag

import akka.actor.{Actor,ActorLogging,ActorRef,ActorSystem,Props,Terminated}

import akka.pattern.ask
import scala.concurrent.Future
import scala.util.{Success, Failure}

import akka.event.Logging
import akka.util.Timeout

import org.joda.time.DateTime
import com.github.nscala_time.time.Imports.richReadableInstant

import scala.io.Source

import spray.json._

import oblatec.pathman.graph._

import oblatec.pathman.booking._

import oblatec.pathman.legacy.{ConnectionBookingFactory, EdgeDirectory, EdgeFactory, LegacyConnectionBooking, PathDirectory, PathFactory}

import oblatec.core.cli._

import org.rogach.scallop._

object PathManager
{
	/**
	 * With postponed_start true, maintenance ticks never send Start, so start-up waits for an
	 * explicit Start message.
	 */
	def props(system:ActorSystem, persman:ActorRef, postponed_start:Boolean) = Props(new PathManager(system, persman, postponed_start))
	case class Ping()
	case class Start()
	/**
	 * An empty id, or any value other than "2", "bt" and "unit", selects the default dump file.
	 */
	case class LoadTestGraph(id:String="")
	case class DBConnected()
	case class PathsUpdated()
	case object DumpGraph
	case object ShowBookings
	case class RegularMaintenance()
	case class SlowMaintenance()
	case class Statistics(numBookings:Int, numInvalidBookings:Int)
	case class GetStatistics()
	/**
	 * Answered with GetPathsResult: one pair per requested id, in the same order, with None when
	 * there is no valid path.
	 */
	case class GetPaths(connIds:Seq[String])
	case class GetPathsResult(paths:Seq[Tuple2[String,Option[NetworkPath]]])

	/**
	 * Bookings built from these documents go to the booking manager's validate, and its result is
	 * returned in ValidateConnectionsResult.
	 */
	case class ValidateConnections(conns:Seq[PersistenceManager.DocumentWithId[legacydb.Connection]])
	case class ValidateConnectionsResult(result:BookResult)

	/**
	 * nid None receives every published topology; Some(n) receives only a topology whose id equals
	 * n.
	 */
	case class TopologyRequest(nid:Option[Int]=None)
	case object PublishTopology
	case object GetTopology
	case class Topology(t:model.NetworkTopology)
	case class AddListener(listener:ActorRef,req:TopologyRequest)
}

/**
 * Starts in receive, switches to initializing once all three databases connect, then to active
 * after the initial booking; only active handles CLI commands and change events.
 */
class PathManager(val system:ActorSystem, val persman:ActorRef, val postponed_start:Boolean) extends Actor with ActorLogging with CliActor with PathManagerCli
{
	import system.dispatcher
	import PersistenceManager._
	import model.json.AllFormats.NetworkTopologyFormat
	import legacydb.json.AllFormats.{PathFormat, ConnectionFormat}
	import PathManager._

	/**
	 * Applies to the start-up Connect asks; one timeout fails the combined future, and DBConnected
	 * is then not sent.
	 */
	implicit val timeout = Timeout(10 seconds)

	initializeCli

	override val log = Logging(context.system, this)
	/**
	 * Set when BootedDocumentActors arrives; every database access goes through convertToActors,
	 * which throws while this is None.
	 */
	var bda:Option[BootedDocumentActors] = None
	/**
	 * SSEwatched and SSEIds change together in AddListener and Terminated, so each watcher has a
	 * request entry when PublishTopology looks it up.
	 */
	val SSEwatched = ArrayBuffer.empty[ActorRef]
	val SSEIds = Map[ActorRef,TopologyRequest]()
	/**
	 * First fires 1 s after construction, then every 5 s. Before the databases connect, each tick
	 * re-sends Start unless postponed_start; in active state each tick persists the path
	 * directory.
	 */
	val regularMaintenanceTick = system.scheduler.schedule(1 second,
		5 seconds,
		self,
		RegularMaintenance())
	
	/**
	 * First at 10 s, then every 60 s; only active handles it, by logging counts and dropping ended
	 * paths.
	 */
	val slowMaintenanceTick = system.scheduler.schedule(10 seconds,
		60 seconds,
		self,
		SlowMaintenance())
		
	override def postStop() = { regularMaintenanceTick.cancel(); slowMaintenanceTick.cancel() }

	val timeSubscription = system.eventStream.subscribe(self, classOf[TimeEvents.Time])
	/**
	 * Epoch zero makes the first tick's window start in 1970, so all earlier events are processed
	 * on that tick.
	 */
	var timelineLastTime = new DateTime(0) // initially 'do full processing'

	import legacydb.{Edge, Connection, Path}

	/**
	 * These class names are compared with the class-name field of AllDocumentsFetched and
	 * EventDeleted; as capitalized vals they act as stable identifiers in those patterns.
	 */
	val EdgeClassName = classTag[Edge].toString
  	val ConnectionClassName = classTag[Connection].toString
	val PathClassName = classTag[Path].toString
	val bookingManager = new BookingManager()		
	/**
	 * The booking manager routes on this graph, so adding or removing edges here changes routing.
	 */
	val graph = bookingManager.graph // convenience
	val vlanAllocator = new VlanAllocator()
	val edgeDirectory = new EdgeDirectory
	val pathDirectory = new PathDirectory( edgeDirectory, log, self, vlanAllocator )
	/**
	 * Set by updatePaths; it is cleared only by an event-free time tick that persists the
	 * directory, and it also holds back removeEndedPaths while set.
	 */
	var pathPersistRequest = false
	/**
	 * Set after every edge or connection change; the next time tick clears it and retries invalid
	 * bookings.
	 */
	var rebookRequest = false

	// "path list" prints each path sorted by id: the state, the spf hops joined by arrows, the
	// vlan and, when present, the state message. Any other input prints help.
	cli("path", "Operations related to path manipulation", cmd =>
	{
		object Options extends OptionParser(OptionParser.strToArgs(cmd))
		{
			val list = new Subcommand("list")
		}

		Options.subcommand match
		{
			case Some(Options.list) =>
				t_println("Paths:")
				for ((id, p) <- pathDirectory.paths.toList.sortBy(_._1); doc = p.doc.doc)
					t_println(s"  ${id}: ${doc.state.getOrElse("")} ${doc.spf.mkString(" -> ")} vlan=${doc.vlan}${doc.stateMsg.map(" - " + _).getOrElse("")}")
			case _ => help(Options)
		}
	})

	/**
	 * When bda is None it logs and throws a RuntimeException, so the message being handled fails
	 * rather than being sent nowhere.
	 */
	def convertToActors(os:Option[BootedDocumentActors]) = os match
	{
		case Some(list) => list
		case _ => 
			val msg = "Missing document actors"
			log.error(msg)
			sys.error(msg)
	}
	
	def receive = 
	{
		case RegularMaintenance() =>
			log.info("Path manager is alive. Asking persistence manager for actors")
			if (!postponed_start)
				self ! Start()

		case Start() =>
			log.info("Path manager starting; asking for document actors")			
			persman ! GetDocumentActors()
			
		// Each Start triggers a new fetch, so every reply replaces bda and reconnects.
		case pla:BootedDocumentActors => 
			bda = Some(pla)

			log.info("Got actor list; connecting to databases...")
			// The three asks run in parallel; Future.sequence succeeds only if all three return
			// Connected and fails on the first failure or timeout.
			val f1 = (convertToActors(bda).connection ? Connect()).mapTo[Connected]
			val f2 = (convertToActors(bda).edge ? Connect()).mapTo[Connected]
			val f3 = (convertToActors(bda).path ? Connect()).mapTo[Connected]
			val db_list:List[Future[Connected]] = List(f1,f2,f3)

			// The callback runs on the dispatcher, outside the actor, and only reports back by
			// messaging self.
			Future.sequence(db_list) onComplete			
			{
				case Success(result) => 
					log.info("Connected to databases")
					self ! DBConnected()

				// Only logged; unless postponed_start is set, the next maintenance tick sends
				// Start again and repeats the whole sequence.
				case Failure(err) => log.error("Database connect failed: "+err.toString)
			}
			
		case DBConnected() =>
			log.info("Got connected event; switching state to initializing!")
			// The state is switched before Start is sent, so initializing receives that Start and
			// begins the edge load.
			context.become(initializing)
			self ! Start()
	}
	
	/**
	 * Each reply requests the next load: edges, then the active-path view, then the
	 * active-connection view.
	 */
	def initializing:Receive =
	{
		case Start() => 
			log.info("Initializing path manager; reading edge database..")
			convertToActors(bda).edge ! GetAll()

		// The list's element type is unchecked because of erasure; only the class-name field
		// restricts the match.
		case AllDocumentsFetched( legacy_elist: List[DocumentWithId[legacydb.Edge]] @unchecked, EdgeClassName ) => 
			log.info("All " + legacy_elist.size + " edge documents read - processing")

			// store legacy edge objects so we can resolve them later
			edgeDirectory.add( legacy_elist )

			// This local val shadows the actor's context, but only inside this case.
			val context = graph.context

			// convert to new edge format and add to graph
			val edge_list = legacy_elist.map( doc => EdgeFactory.makeEdge(DocumentWithId(doc.doc, doc.id, doc.rev))(context) )

			log.info("Updating graph database...")
			graph.add(edge_list)
			log.info("Number of edges in graph: " + graph.edges.size)

			// subscribe to get notified about changes to the edges
			convertToActors(bda).edge ! Subscribe()

			// next step: fetch all active paths
			convertToActors(bda).path ! QueryView( "get", "active" )

		// Rows become path documents with an empty rev; they are keyed by row id, which is later
		// looked up by connection id.
		case ViewResponse( "get", "active", legacy_plist ) => 
			log.info("Got path view response")
			val legacy_plist1 = legacy_plist.rows.map( row => DocumentWithId(row.value.convertTo[legacydb.Path], row.id, "" ) )
			log.info(legacy_plist1.size + " paths read from view get/active - processing")
			pathDirectory.updateFromDatabase( legacy_plist1 )

			// next step: fetch all connections
			convertToActors(bda).connection ! QueryView( "list", "active" )

		case ViewResponse( "list", "active", legacy_clist ) => 
			log.info("Got connection view response")
			val legacy_clist1 = legacy_clist.rows.map( row => DocumentFetched(row.value.convertTo[legacydb.Connection], row.id, "" ) )

			log.info(legacy_clist1.size + " connections read from view list/active - processing")

			// convert to booking list
			val conn_list = ( for ( doc <- legacy_clist1 ) yield 
				{
					// A stored path becomes the preferred route only if PathFactory can rebuild it
					// on the current graph; non-effective bookings are dropped by the filter
					// below.
					val pathDoc = pathDirectory.get(doc.id)
					val preferredPath = pathDoc.flatMap( PathFactory.makePath(_, graph) )							
					val rc:RoutingOptions = RoutingOptions( preferredPath )
					( ConnectionBookingFactory.makeConnectionBooking(doc), rc )
				} )
				.filter( t => t._1.isEffective )

			// Counts bookings whose routing options carry edges to prefer; for example, three
			// bookings of which one has a rebuilt path give 1.
			val numPreferredPaths = (0 /: conn_list) { ( a, b ) => if (b._2.edgesToPrefer.isEmpty) a else a + 1 }

			log.info("Starting pathman - initializing with " + conn_list.size + " bookings and " + numPreferredPaths + " preferred paths" )
			// Edges are already subscribed at this point, so edge change events that arrive before
			// the switch to active fall into the unhandled case.
			bookingManager.book( conn_list )

			log.info("  Initial booking result: " + bookingManager.numValidBookings + " valid bookings, " + bookingManager.numInvalidBookings + " invalid bookings" )

			// The state is switched before subscribing, so connection events and the PathsUpdated
			// below are handled by active.
			context.become(active)

			// after booking finished, subscribe to get notified about changes to bookings
			convertToActors(bda).connection ! Subscribe()
			self ! PathsUpdated()

		// During loading, maintenance ticks, time events and early edge events reach this case and
		// are only logged.
		case unhandled_message =>
			log.info("Unhandled message in Initializing state: " + unhandled_message.toString)
	}

	/**
	 * CLI messages are tried first; all others fall through to the cases below.
	 */
	def active:Receive = cliReceive orElse
	{
		case TimeEvents.Time(time) =>
			log.debug("Pathman got time: " + time)			
			// get relevant booking ids			
			val events = bookingManager.getEvents(timelineLastTime,time)						
			if (events.isEmpty)
			{
				// Paths are persisted here only on event-free ticks; after a tick with events the
				// flag stays set.
				if (pathPersistRequest)
				{
					pathDirectory.persist( convertToActors(bda).path )
					pathPersistRequest = false
				}
			}
			else
			{
				val id_set = events.map( _.cb_id ).toSet
				val connections = bookingManager.bookings(id_set).map( _.booking )				
				log.info("Timeline: Processing " + connections.size + " connection bookings")
				updateConnectionStates(time,connections)
			}

			if (rebookRequest)
			{
				rebookRequest = false
				// bookings that revalidation left invalid get a new route if one is free now
				val invalidIds = bookingManager.impossibleBookings.map( _.id ).toList
				bookingManager.rebookInvalid()
				updatePaths(false,invalidIds)
			}

			// Advanced only after processing, so the next window starts where this one ended;
			// connection updates can move it back.
			timelineLastTime = time	
			
		case RegularMaintenance() =>
			// Persists every 5 s, whether or not pathPersistRequest is set.
			pathDirectory.persist( convertToActors(bda).path )			
			
		case SlowMaintenance() =>
			log.debug("Slow maintenance")
			val (b,i) = (bookingManager.numBookings, bookingManager.numInvalidBookings)
			log.info("Bookings: " + b + " (" + i + " invalid)")			
 			removeEndedPaths()

		case PathsUpdated() =>
			log.info("Flushing paths to path database...")
			updatePaths()

		// Matched by payload type. The directory and graph are changed inside getBookingChanges,
		// so bookings the new edge affects come back as updated or deleted ids.
		case om @ oblatec.core.persist.PersistenceManager.EventUpdated( 
			edge:legacydb.Edge,
			id:String,
			rev:String, _ )	=>
			log.info("Edge " + id + " updated - adding to graph...")

			val (changes, _) = bookingManager.getBookingChanges( bm =>
			{
				val edgedoc = DocumentWithId(edge,id,rev)
				edgeDirectory.add( edgedoc )
				val context = bookingManager.graph.context
				bookingManager.graph.add( EdgeFactory.makeEdge(edgedoc)(context) )	
			})

			// changed edges: get list of affected paths, then update database from path directory
			updatePaths(false,(changes.updatedIds ++ changes.deletedIds))
			// Invalid bookings are retried on the next time tick, where the new edge may give them
			// a route.
			rebookRequest = true
			
		case om @ oblatec.core.persist.PersistenceManager.EventDeleted( 
			id:String,
			rev:String,
			EdgeClassName, _ )	=>
			log.info("Edge " + id + " deleted - removing from graph...")
		  
		  	val (changes, _) = bookingManager.getBookingChanges( bm =>
			{
				// For an id that edgeDirectory does not hold, the graph is left unchanged.
				edgeDirectory.remove(id) match
				{
					case Some(doc) => 
						val context = bookingManager.graph.context
						bookingManager.graph.remove( EdgeFactory.makeEdge(doc)(context) )	

					case _ => {}
				}		
			})

		  updatePaths(false,(changes.updatedIds ++ changes.deletedIds))		  
		  rebookRequest = true
	
		case om @ PersistenceManager.EventUpdated( 
			connection:legacydb.Connection,
			id:String,
			rev:String, _ ) => 
			val fmt = org.joda.time.format.ISODateTimeFormat.dateTime()
			// Only the first start and end value is printed, and "NONE" is printed when there is
			// none.
			val start = if (connection.start.isEmpty) "NONE" else fmt.print(connection.start.head)
			val end = if (connection.end.isEmpty) "NONE" else fmt.print(connection.end.head)

			log.info("Update Conn["+id+"]: " + connection.internalType + ":" + connection.state + " <" + connection.strFeedName + "> => <"+ connection.strSinkName + ">  "+start+" -> "+end)
			val booking = ConnectionBookingFactory.makeConnectionBooking(DocumentWithId(connection,id,rev))
			if (booking.isEffective)
			{
				// The result's ok flag is logged as OK or FAIL, and the paths of all bookings the
				// change touched are rewritten.
				val (changes, res) = bookingManager.getBookingChanges( bm => bookingManager.book(booking) )
				val valid = if (res.result.ok) "OK" else "FAIL"
				log.info("  BOOK   id="+booking.id + " - " + valid + " - affected: " + changes.updatedIds )				
				updatePaths(false,changes.updatedIds)
			}
			else
			{
				// cancel if it exists
				bookingManager.booking( booking.id ) match
				{
					case Some(old) =>
						// The old allocation is updated with the new booking data and its path
						// written before the cancel removes it.
						val abooking = old.copy(booking)
						updatePaths(List(abooking))

					case None => {}
				}

				val (changes, res) = bookingManager.getBookingChanges( bm => bm.cancel(booking) )
				val valid = if (res.result.ok) "OK" else "FAIL"
				log.info("  CANCEL id="+booking.id + " - " + valid + " - affected: " + changes.deletedIds )				
			}

			// remember time of last change in time.
			// then, when time tick arrives, bookings are processed again.
			rebookRequest = true
			// Moving to 1 ms before the booking start makes the next tick's window include that
			// start; for example, a last tick of 12:00:05 and a start of 12:00:00 give
			// 11:59:59.999.
			if ((timelineLastTime.isAfter(booking.start))) timelineLastTime = new DateTime(booking.start.millis-1)

		case PersistenceManager.EventDeleted( 
		  id:String,
		  rev:String,
		  ConnectionClassName, _ ) =>
		  log.info("Connection " + id + " deleted - removing from booking...")
		  bookingManager.cancelById( id )
		  // The booking is gone, so its path is marked canceled here for updatePaths to write.
		  pathDirectory.get( id ).foreach( p => pathDirectory.add( DocumentWithId(p.doc.copy(valid=false, stateMsg=Some("Canceled"), state=Some(legacydb.Path.State.canceled)), id) ) )
		  updatePaths(false,List(id))

		case DocumentStored( id, rev, doc:legacydb.Path ) =>
			log.info("Stored path document - id = " + id + " rev = " + rev)	

		case DocumentStored( id, rev, doc:legacydb.Connection ) =>
			log.info("Stored conn. document - id = " + id + " rev = " + rev)				
	
		// Replaces the graph with edges from a JSON dump; the file paths are relative to the
		// working directory.
		case LoadTestGraph(id) =>
		 	var fname = "./workers/pathman/src/test/scala/edge-database-dump.json"
		 	if (id=="2") fname = "./workers/pathman/src/test/scala/edge-database-dump-2.json"
		 	if (id=="bt") fname = "./workers/pathman/src/test/scala/edge-database-dump-bt.json"		
		 	if (id=="unit") fname = "./workers/pathman/src/test/scala/unit-test-network.json"
		 	
		 	import sprouch.JsonProtocol._
		 	import DefaultJsonProtocol.RootJsObjectFormat
		 	log.info(s"Loading test graph from file (id = ${fname})")
		 	val file = Source.fromFile(fname)
		 	val source = try file.mkString finally file.close()
		 	val json = source.asJson
			val converted = json.convertTo[AllDocsResponse[JsObject]]

			implicit val grcontext = graph.context

			import legacydb.json.AllFormats.EdgeFormat
		 	// Rows whose id starts with an underscore are skipped; every other row becomes an edge
		 	// between nodes named by its from and to, keeping the row id.
		 	val list = converted.rows.filter( row => row.id.startsWith("_")==false ) map
		 	{
		 		row => 
		 		// 1. Parse JSON doc and convert to edge object
		 		val doc = row.doc.convertTo[legacydb.Edge]
		 		// 2. Re-create edge object suitable for insertion into graph model
		 		NEdge(NNode(doc.from),NNode(doc.to),row.id)
			}		
						
			// Clearing first makes the dump replace the graph instead of merging into it; no
			// bookings are re-evaluated here.
			graph.clear
			graph.add(list)
			log.info("Loaded " + graph.graph.nodes.size + " nodes and " + graph.graph.edges.size + " edges")
			
			// notify all listeners
			self ! PublishTopology

		case Ping() =>
			val (num_b,num_i_b) = (bookingManager.numBookings,bookingManager.numInvalidBookings)
			log.info("Path manager is alive!")
			log.info("Booking Manager: " + num_b + " bookings; " + num_i_b + " invalid")					

		case DocumentTypeError( doc ) =>
			log.error("Tried to store illegal document type! Content: " + doc.toString )

		// The reply is a fixed sample, not the live graph. nextInt(5) yields 0 to 4, so only 4
		// (one time in five) gives topology 1 with four nodes and six edges, and 0 to 3 give
		// topology 2 with five nodes and seven edges.
		case GetTopology =>
			import model._
			
			val random = new scala.util.Random
			// produce some random topology
			val topology = 
				if (random.nextInt(5)>3)
				{
					val nodes = List( 
						DagreNode(0,Node("switch1","router")), 
						DagreNode(1,Node("switch2","router")), 
						DagreNode(2,Node("switch3","router")),
						DagreNode(3,Node("switch4","router"))
					)

					val edges = List( 
						DagreEdge(0,0,1,TestEdge("edge1","fiber")), 
						DagreEdge(1,0,1,TestEdge("edge2","fiber")), 
						DagreEdge(2,1,2,TestEdge("edge3","fiber")),
						DagreEdge(3,2,3,TestEdge("edge4","fiber")),
						DagreEdge(4,3,2,TestEdge("edge5","fiber")),
						DagreEdge(5,3,1,TestEdge("edge6","fiber"))
					)

					NetworkTopology(1, "a sample network", nodes,edges)
				}

				else
				{
					val nodes = List( 
						DagreNode(0,Node("switch1","router")), 
						DagreNode(1,Node("switch2","router")), 
						DagreNode(2,Node("switch3","router")),
						DagreNode(3,Node("switch4","router")),
						DagreNode(4,Node("switch5","router"))
					)

					val edges = List( 
						DagreEdge(0,0,1,TestEdge("edge1","fiber")), 
						DagreEdge(1,0,4,TestEdge("edge2","fiber")), 
						DagreEdge(2,1,2,TestEdge("edge3","fiber")),
						DagreEdge(3,2,3,TestEdge("edge4","fiber")),
						DagreEdge(4,3,2,TestEdge("edge5","fiber")),
						DagreEdge(5,3,1,TestEdge("edge6","fiber")),
						DagreEdge(6,4,2,TestEdge("edge7","fiber"))
					)

					model.NetworkTopology(2, "a sample network", nodes, edges)
				}
			sender ! Topology(topology)

		case GetPaths(connIds) =>
			// returns a sequence of connection IDs and the associated path.
			// if there is no path for a connection with a given ID, its path is None
			sender ! GetPathsResult( 
				connIds.map
				{ 
					// validOnly=true leaves out the paths of invalid bookings.
					id => (id, bookingManager.pathFor(id,validOnly=true) ) 
				})

		case ValidateConnections(connDocsWithId) =>
			val bookingSeq = connDocsWithId.map( c => ConnectionBookingFactory.makeConnectionBooking(c) )
			val validationResult = bookingManager.validate( bookingSeq.toList )
			sender ! ValidateConnectionsResult( validationResult )

		case AddListener( listener, req ) =>
			log.debug("Adding SSE listener")
			// The listener is watched so that its Terminated message removes it from both
			// collections.
			context.watch(listener)
			SSEwatched += listener
			SSEIds += (listener -> req)
			
		case PublishTopology =>
			val res = oblatec.pathman.graph.DagreExporter.topology(graph)
			log.debug("Anybody wants topology id " + res.id )
			SSEwatched.foreach
			{
				watcher => 
				val request = SSEIds(watcher)
				request.nid match
				{
					// Some(res.id) matches only the exported topology's id, and None matches any
					// id; the data sent is the topology's compact JSON.
					case Some(res.id) | None =>
						log.debug("Publishing topology to " + watcher )
						watcher ! SSEActor.SSEEvent(event=Some("message"), data=List(res.toJson.compactPrint))

					case _ => 
						log.debug(watcher + " requests nid="+request.nid + ". skipping since nid="+res.id)
				}
			}
			
		case GetStatistics() =>
			sender ! Statistics( bookingManager.numBookings, bookingManager.numInvalidBookings )
			
		case DumpGraph => println( bookingManager.dumpGraphEdges(showAll=true) )

		// Writes to stdout: for each booking, its endpoints, state and time span, then either the
		// path's edges or its error message.
		case ShowBookings => 
			println("Bookings: Total = " + bookingManager.numBookings + ", Invalid = " + bookingManager.numInvalidBookings )
			for (b<-bookingManager.allBookings)
			{
				val c = b.booking
				println( b.id + " - " + b.booking.name + ":  <" + c.from + "> -> <" + c.to + ">" ) 
				println( "   State: " + c.state )
				println( "   " + c.start + " : " + c.end )
				val vstr = if (b.valid) "OK" else ("INVALID: "+ b.path.error_msg)
				println( "   Path: " + vstr )
				if (b.valid) for (edge <- b.path.edges )
				{
				 	println("     <" + edge.from.id + "> -> <"+edge.to.id+">  (ID="+edge.id+")")
				}
			}

		case Terminated(listener) => 
			log.debug("Removing SSE listener")
			SSEwatched -= listener
			SSEIds -= listener
	}

	/**
	 * Recomputes active or ended at timeNow for each booking. Only legacy-backed bookings whose
	 * stored state differs are saved, stamped with user "system" and the current time. Returns
	 * true if at least one save was sent.
	 */
	def 	updateConnectionStates(timeNow:DateTime, connections:Traversable[ConnectionBooking]):Boolean =
	{
		var res = false
		for (c <- connections)
		{
			val newState = 
				if (c.isActive(timeNow)) legacydb.Connection.State.active				
				else legacydb.Connection.State.ended

			c match
			{
				case conn:LegacyConnectionBooking => 
					if (conn.legacyConnection.doc.state != newState)
					{
						val docToSave = conn.legacyConnection.doc.copy(state=newState,user="system",when=DateTime.now)
						log.info("Updating connection " + c.id + " with state " + newState)
						convertToActors(bda).connection ! Save( docToSave, conn.legacyConnection.id )	
						res = true
					}
				case _ => false
			}
		}

		res
	}

	/**
	 * The default updateAll=true rewrites every booking; callers pass false with ids for a partial
	 * rewrite.
	 */
	def updatePaths(updateAll:Boolean=true, onlyIds:Iterable[String]=Seq()) : Unit =
	{
		val cbList = if (updateAll) bookingManager.allBookings else bookingManager.bookings( onlyIds )
		updatePaths( cbList )
	}

	/**
	 * Changes only the in-memory directory and sets pathPersistRequest; the database write happens
	 * on a later maintenance or time tick.
	 */
	def updatePaths(bookings:Traversable[AllocatedConnectionBooking]) : Unit =
	{
		bookings.foreach
		{
			allocBooking => 
				log.info("Updating path for booking ID " + allocBooking.id )
				pathDirectory.add( allocBooking )
		}

		pathPersistRequest = true
	}

	/**
	 * Does nothing while a path update is waiting to be persisted; a later slow tick runs it after
	 * the flag is cleared.
	 */
	def removeEndedPaths() : Unit =
	{
		if (!pathPersistRequest)
		{
			log.info("Removing ended paths...")
			val p = pathDirectory.removeEnded()
	 			log.info("Removed " + p + " ended paths")
	 		}
	}
}
