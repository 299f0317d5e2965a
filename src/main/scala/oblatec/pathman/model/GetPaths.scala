/*
 * Request and response messages for fetching paths: the request carries connection ids, and the
 * response returns WebPath values.
 */
package oblatec.pathman.model

import oblatec.core.db.model.RequestHeader
import oblatec.core.db.model.ResponseHeader

case class GetPaths(header : RequestHeader, connIds  : List[String])

case class GetPathsResponse(header : ResponseHeader, paths: Seq[WebPath])
