/*
 * Answers an observatory-follow message with one JSON object per requested piezometer the user may
 * see. The message is validated into ids and a user, the ids are filtered by the user's piezometry
 * rights, and their last measures of data type -1 are fetched in one DAO call. Each object then
 * gets that measure's date and NGF value, plus the stored threshold and IPS indicators read per
 * id. Invalid JSON is logged and answered with {"error":400}, and every reply is JSON text.
 */
package observatoryFollow

import javax.inject.Inject

import fr.aquasys.constants.StationTypeConstants._
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants.{IPS, THRESHOLD}
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.getAllowedStations
import fr.aquasys.utils.DateUtil.dateTimeFormat
import fr.aquasys.utils.StationTypeUtil.PIEZOMETRY
import play.api.libs.functional.syntax._
import play.api.libs.json._

class ObservatoryFollowController @Inject()(implicit measureDao: PiezometerMeasureDao,
                                            calculatedMeasureDao: CalculatedMeasureDao,
                                            userDao: UserDao,
                                            logUtil: LogUtil) {

  /**
   * Both fields are required, so a message missing either one takes the error branch of the fold.
   */
  val idsUserRead: Reads[(Seq[Int], String)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "user").read[String]).tupled

  /** The ids the user may see, with their last water level (date, NGF) and stored threshold and IPS indicators. */
  def observatoryFollow(message: JsValue): String = message.validate(idsUserRead).fold(
    error => {
      logUtil.error("Error validate Json to get observatory follow :\n" + JsError.toJson(error).toString())
      Json.obj("error" -> 400).toString()
    },
    read => {
      val (ids, user) = read
      val allowStations = userDao.getAvailableStation(user, TYPE_STATION_PIEZO, "PIEZO")
      // When the rights resolve to ALL, every requested id passes. Otherwise an id passes only if
      // its string form is in the user's station list, so a user with no rights gets an empty
      // array.
      val all = getAllowedStations(allowStations) == ALL
      val allowedIds = ids.filter(id => all || allowStations.contains(id.toString))
      // Data type -1 with no date gives the latest measure per piezometer. An id without any
      // measure still appears, with a null date and a null ngf.
      val lastMeasures = measureDao.getLastMeasures(allowedIds, -1, None)
      Json.toJson(allowedIds.map(id => {
        val last = lastMeasures.find(_.piezometerId == id)
        // Each kept id costs two indicator lookups; an indicator that is not stored comes out as
        // null, as the follow("some") case shows.
        Json.obj("id" -> id, "date" -> last.map(_.date), "ngf" -> last.flatMap(_.resultMeasure),
          "threshold" -> calculatedMeasureDao.getIndicator(id, THRESHOLD, PIEZOMETRY, None),
          "ips" -> calculatedMeasureDao.getIndicator(id, IPS, PIEZOMETRY, None))
      })).toString()
    })
}
