/*
 * Checks a JSON request for a user and module, asks the user DAO which piezometer stations that
 * user may see, and returns the piezometry measure-method links for those stations as a JSON
 * string.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.daeau.station.links.measureMethod.StationMeasureMethodDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json.{JsError, JsValue, Json}

class LinksController @Inject()(implicit StationMeasureMethodDao: StationMeasureMethodDao, userDao: UserDao, logUtil: LogUtil) {

  /**
    * Get all contributor links of piezometers stations
    *
    * @param message body of the request
    * @return JSON string of the links, or an error object
    */
  def getAllContributorLinks(message: JsValue): String = {
    // CommonReadUtil.userModuleReads reads the body as a (user, module) pair, and both branches of
    // the fold return a string.
    message.validate[(String, String)](CommonReadUtil.userModuleReads).fold(
      error => {
        logUtil.error("Error validate Json to get all piezometers contributor links:\n"
          + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      params => {
        val (user, module) = params
        val allowStations = userDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_PIEZO, module)

        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        // FORBIDEN gives no links and ALL keeps every link; any other result treats allowStations
        // as station ids.
        val piezometerList = allowedStations match {
          case StationTypeConstants.FORBIDEN => Seq()
          case StationTypeConstants.ALL => StationMeasureMethodDao.getAll("piezometry")
          case _ =>
            // Each entry must parse as an integer to match idStation.
            val ids = allowStations.map(_.toInt)
            StationMeasureMethodDao.getAll("piezometry").filter(
              piezometry => ids.contains(piezometry.idStation))
        }

        // An empty list serialises as "[]".
        Json.toJson(piezometerList).toString()
      }
    )
  }
}
