/*
 * Answers JSON messages by returning JSON strings: piezometer stations with campaigns and events
 * limited to what a user may see, chart landmarks for given ids, and a landmark recalculation over
 * every piezometer. Each method first validates the message with a Reads. On failure it returns an
 * error JSON instead of throwing. The recalculation runs all its updates inside one database
 * connection.
 */
package controllers

import javax.inject.Inject

import dao.itf.PiezometerEventDao
import domain.output.PiezometerStationsWithCampaignsAndEventsOutput
import fr.aquasys.constants.StationTypeConstants._
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerLandmarkChange}
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil.getAllowedStations
import fr.aquasys.utils.CommonReadUtil.idAndUserReads
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._

class PiezometerController @Inject()(implicit
  piezometerEventDao: PiezometerEventDao,
  piezometerDao      : PiezometerDaeau,
  landmarkDao        : StationLandmarkDao,
  PiezometerLandmarkChange : PiezometerLandmarkChange,
  userDao            : UserDao,
  database           : Database,
  logUtil            : LogUtil) {

  /**
   * Reads {"user": "u", "module": "m"} into the pair ("u", "m"); a missing or non-string field
   * fails validation.
   */
  val piezometerParamsUserReads: Reads[(String, String)] =
    ((JsPath \ "user").read[String] and
      (JsPath \ "module").read[String]).tupled

  /**
   * Reads {"ids": [1, 2]} into Seq(1, 2).
   */
  val chartLandmarksRead: Reads[Seq[Int]] =
    (JsPath \ "ids").read[Seq[Int]]

  /**
    * get all piezos with campaigns and events
    *
    * @param message rabbitMq message with user and module
    * @return Json with all piezos
    */
  def getPiezometerStationDataWithCampaignsAndEvents(message : JsValue): String = {

    message.validate[(String, String)](piezometerParamsUserReads).fold(
      error => {
        // The error is logged here and the caller gets {"error":400} as a normal string result.
        logUtil.error("Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      userModule => {
        val allowStations = userDao.getAvailableStation(userModule._1,  TYPE_STATION_PIEZO, userModule._2)
        val allowedStations = getAllowedStations(allowStations)

        // The raw station list is reduced to a marker first, so an empty JSON array is returned
        // without querying events.
        if(FORBIDEN == allowedStations){
          Json.toJson(Seq.empty[PiezometerStationsWithCampaignsAndEventsOutput]).toString
        } else if(ALL == allowedStations){
          // An empty sequence is passed here rather than the raw station list.
          Json.toJson(piezometerEventDao.getPiezometerStationDataWithCampaignsAndEvents(Seq())).toString()
        } else {
          // Each allowed station string is converted to an Int id before the query.
          Json.toJson(piezometerEventDao.getPiezometerStationDataWithCampaignsAndEvents(allowStations.map(_.toInt))).toString()
        }
      }
    )
  }

  /**
    * get the chart landmarks of the given stations
    *
    * @param message rabbitMq message with ids
    * @return Json with the chart landmarks
    */
  def getPiezometerChartLandmarks(message : JsValue): String = {

    message.validate[Seq[Int]](chartLandmarksRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString(), 400, logUtil = logUtil)
      },
      ids => {
        Json.toJson(landmarkDao.getChartLandmarks(ids)).toString()
      }
    )
  }

  def dataTypeRecalculateNGF(message: JsValue): String ={
    message.validate[(String, Int)](idAndUserReads).fold(
      errors => {
        ErrorUtil.jsonError("Error validate Json to get typeid to recalculate :\n" + JsError.toJson(errors).toString(), 400, logUtil = logUtil)
      },
      userTypeTimeDataSerie => {
        database.withConnection(implicit c => {
          // Ids for which getWithLinksWC yields nothing are dropped by the flatMap, and the rest
          // are changed one after another on the same connection.
          piezometerDao.getIds.flatMap(id => piezometerDao.getWithLinksWC(id)).foreach(piezo => {
            PiezometerLandmarkChange.changeLandmarkForPiezo(piezo.getLinks, userTypeTimeDataSerie._1, userTypeTimeDataSerie._2)
          })
        })
        // Always returns {"update":1}, whatever number of piezometers was changed.
        Json.obj("update" -> 1).toString()
      }
    )
  }
}
