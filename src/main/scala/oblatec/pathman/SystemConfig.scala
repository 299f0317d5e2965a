package oblatec.pathman

/** The settings CoreActors starts the actors with. */
trait SystemConfig {
  def listen_address: String
  def listen_port: Int
  def console_listen_address: String
  def console_listen_port: Int
  def db_user: String
  def db_password: String
  def db_prefix: String
  def postponed_start: Boolean
}
