/*
 * Each handler validates an incoming JSON message with a reader, then returns a JSON string:
 * either the piezometer-network links fetched from the DAO, or an error object with code 400 when
 * validation fails, after logging the validation errors. The user-scoped handler first asks the
 * user-station DAO which piezometer stations the user may see, and limits the query to them.
 */
package controllers

import javax.inject.Inject

import dao.itf.PiezometerNetworkLinkDao
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.user.itf.UserStationDao
import domain.links.PiezometerNetworkLink
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.userModuleReads
import play.api.libs.json.{JsError, JsValue, Json}

class NetworkController @Inject() (implicit piezometerNetworkLinkDao: PiezometerNetworkLinkDao,
                                   logUtil: LogUtil, userStationDao: UserStationDao) {

  /**
    * Get the PiezometerNetworkLink of the piezometers available to the user
    * @return the available PiezometerNetworkLink
    */
  def getLinks(message: JsValue): String = {

    // The reader turns the message into a (user, module) pair, which is used to look up the user's
    // station access.
    message.validate[(String, String)](userModuleReads).fold(
      invalid = {
        error =>
          logUtil.error("Can't validate json for read user:\n" + JsError.toJson(error).toString())
          // Invalid input yields the string {"error":400} instead of throwing, so callers must
          // inspect the body.
          Json.obj("error" -> 400).toString()
      },
      valid = {
        params =>
          val (user, module) = params
          val (authorization, ids) = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_PIEZO, module)
          // FORBIDEN gives an empty array, ALL returns every link unfiltered, and any other value
          // restricts the links to the returned station ids.
          val result = authorization match {
            case StationTypeConstants.FORBIDEN => Seq()
            case StationTypeConstants.ALL => piezometerNetworkLinkDao.getAll()
            case _ => piezometerNetworkLinkDao.getAll(ids)
          }
          Json.toJson(result).toString()
      }
    )
  }

  def getPiezometerNetworkLinks(message: JsValue): String = {
    message.validate(PiezometerNetworkLink.piezometerRead).fold(
      error => {
        logUtil.error("Can't validate json for read piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idPiezometer => {
        // When no links match, the result serialises as an empty JSON array rather than an error.
        val result = piezometerNetworkLinkDao.getByStation(idPiezometer)
        logUtil.info(s"Found ${result.size} piezometer network link for piezometer id $idPiezometer")
        Json.toJson(result).toString()
      }
    )
  }

  def getNetworkLinks(message: JsValue): String = {
    message.validate(PiezometerNetworkLink.networkRead).fold(
      error => {
        logUtil.error("Can't validate json for read piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idNetwork => {
        val result = piezometerNetworkLinkDao.getByNetwork(idNetwork)
        logUtil.info(s"Found ${result.size} piezometer network link for network code $idNetwork")
        Json.toJson(result).toString()
      }
    )
  }

}
