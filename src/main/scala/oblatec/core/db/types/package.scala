package oblatec.core.db

import org.joda.time.DateTime

package object types {
  /** Points in time as stored in the documents; nscala-time's operators apply to it. */
  type Timestamp = DateTime
}
