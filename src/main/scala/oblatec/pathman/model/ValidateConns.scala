/*
 * Request and reply messages for validating a list of stored connections, each paired with its
 * document id.
 */
package oblatec.pathman.model

import oblatec.core.db.model.{RequestHeader, ResponseHeader}
import oblatec.core.db.model.legacy.Connection
import oblatec.core.persist.PersistenceManager.DocumentWithId
import oblatec.pathman.booking.BookResult

case class ValidateConns(header: RequestHeader, conns: List[DocumentWithId[Connection]])
/**
 * The reply returns a booking result alongside the response header.
 */
case class ValidateConnsResponse(header: ResponseHeader, result: BookResult)
