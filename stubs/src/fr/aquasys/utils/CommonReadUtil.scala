// Stand-in for the maker's common JSON reads and the reading of a user's rights.
package fr.aquasys.utils

import fr.aquasys.constants.StationTypeConstants._
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]

  val userModuleReads: Reads[(String, String)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "module").read[String]).tupled

  val idAndUserReads: Reads[(String, Int)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int]).tupled

  /**
   * The rights of a list given by UserDao.getAvailableStation: empty is FORBIDEN, ALL alone is ALL,
   * station ids are SOME.
   */
  def getAllowedStations(allowStations: Seq[String]): String =
    if (allowStations.isEmpty) FORBIDEN else if (allowStations == Seq(ALL)) ALL else SOME
}
