/*
 * A connection profile that adds nothing to its ConnectionProfile base.
 */
package oblatec.pathman.legacy

import oblatec.pathman.booking.ConnectionProfile

class LegacyConnectionProfile extends ConnectionProfile
