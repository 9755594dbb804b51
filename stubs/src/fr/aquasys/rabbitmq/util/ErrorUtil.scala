// Stand-in for the maker's error helper: logs the message and answers {"error": code, "message": msg}.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, code: Int, logUtil: LogUtil = new LogUtil): String = {
    logUtil.error(message)
    Json.obj("error" -> code, "message" -> message).toString()
  }

  def getJsonError(logUtil: LogUtil, message: String, code: Int): String = jsonError(message, code, logUtil)
}
