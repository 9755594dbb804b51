// Stand-in for the maker's logger: writes through Play's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger("piezometry")

  def error(message: String): Unit = logger.error(message)

  def info(message: String): Unit = logger.info(message)
}
