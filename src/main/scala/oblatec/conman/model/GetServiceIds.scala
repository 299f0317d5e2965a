package oblatec.conman.model

import oblatec.core.db.model.RequestHeader
import oblatec.core.db.model.ResponseHeader

/**
 * Carries the request header plus the createSrc flag and the srcId string; the header types come
 * from oblatec.core.db.model.
 */
case class GetNextServiceId(header: RequestHeader, createSrc: Boolean, srcId: String)

case class GetNextServiceIdResponse(header: ResponseHeader, srcSID: String, dstIdx: Int)
