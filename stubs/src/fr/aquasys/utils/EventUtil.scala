// Stand-in for the maker's event reads: the event to send by mail (event number, piezometer id, address).
package fr.aquasys.utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object EventUtil {
  val eventIdAndStationIdAndEmailRead: Reads[(Int, Int, String)] = (
    (JsPath \ "eventId").read[Int] and
      (JsPath \ "stationId").read[Int] and
      (JsPath \ "email").read[String]).tupled
}
