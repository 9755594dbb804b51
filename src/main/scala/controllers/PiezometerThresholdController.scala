/*
 * Answers JSON messages that read or update the piezometry thresholds of piezometer stations,
 * always returning a JSON string. Each entry point validates the message with one of the Reads
 * fields, then looks up the station or all station codes through the injected DAOs. When a
 * displayCote is requested, threshold values are converted through PiezometryUtils.getMeasureValue
 * using the station's chart landmark and ground reference altitude. Threshold rows are keyed by
 * the upper-cased piezometer code under the "piezometry" type, and bad input or an unknown id is
 * answered with an error JSON rather than thrown.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, Json, Reads, _}
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.utils.PiezometryUtils
import org.joda.time.DateTime

@Singleton
class PiezometerThresholdController @Inject()(implicit piezometerDao: PiezometerDaeau,
                                              stationThresholdDao: StationThresholdDao,
                                              landmarkDao: StationLandmarkDao,
                                              logUtil: LogUtil) {

  /**
   * Payload for updates: id and a thresholds array are required; a missing or null displayCote
   * reads as None.
   */
  val thresholdInputRead: Reads[(Int, Seq[StationThreshold], Option[Int])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "thresholds").read[Seq[StationThreshold]] and
      (JsPath \ "displayCote").readNullable[Int]).tupled

  val idAndDisplayCoteReads: Reads[(Int, Option[Int])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "displayCote").readNullable[Int]
    ).tupled

  /**
   * Returns the stored thresholds of one piezometer. With no displayCote or with displayCote 1 the
   * values go out unchanged; any other value converts each threshold before serialising.
   */
  def getPiezometerThreshold(message: JsValue): String = {
    message.validate(idAndDisplayCoteReads).fold(
      error => {
        logUtil.error("Can't validate id for having piezometer threshold :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val id = read._1
        val displayCote = read._2
        piezometerDao.find(id) match {
          case Some(piezo) =>
            // Kept as a var so the conversion below can replace the list with converted copies.
            var thresholds = stationThresholdDao.get(piezo.code.toUpperCase, "piezometry")

            if(displayCote.isDefined){
              if(!displayCote.contains(1)){
                // Without a chart landmark for this id, the values have no landmark or ground altitude.
                val piezoLandmark = landmarkDao.getChartLandmarks(Seq(id)).headOption
                // The raw measure is built only to carry the threshold value into getMeasureValue
                // as resultMeasure with resultHeight 1; its date is the current time.
                thresholds = thresholds.map(t => t.copy(
                  value = PiezometryUtils.getMeasureValue(
                    PiezometerChronicRawMeasure(
                      id,
                      -1,
                      new DateTime(),
                      resultHeight = Some(1),
                      resultMeasure = t.value),
                    displayCote, piezoLandmark.flatMap(_.lastlandmark), piezoLandmark.flatMap(_.groundRefAlti)
                  )))
              }
            }

            Json.toJson(thresholds).toString()

          case None =>
            logUtil.error("Can't find piezometer with id :\n" + id)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  val displayCoteRead: Reads[Option[Int]] =
    (JsPath \ "displayCote").readNullable[Int]

  /**
   * Converts every stored piezometry threshold when displayCote is given. Unlike
   * getPiezometerThreshold, any Some value, 1 included, goes through conversion.
   */
  def getAllPiezometerThresholds(message: JsValue) : String = {
    message.validate(displayCoteRead).fold(
      _ => ErrorUtil.jsonError("displayCote is not an Integer", 400),
      displayCote => {
        val allThresholds = stationThresholdDao.getAllStationThresholds("piezometry")
        displayCote match {
          case None =>
            Json.toJson(allThresholds).toString()
          case Some(displayCote) =>
            val allCodes = piezometerDao.getAllCodes()
            // Groups by code so each station needs one code lookup and one landmark. Group order
            // comes from a Map, so the output order need not match the DAO's.
            val groupByStation: Seq[Seq[StationThreshold]] = allThresholds.groupBy(t => t.code).values.toSeq

            val ids: Seq[Int] = groupByStation.flatMap(thresholds => {
              // Thresholds are stored under the upper-cased piezometer code. Groups with no match add
              // no id.
              val code = allCodes.find(c => thresholds.head.code == c.code.toUpperCase)
              code match {
                case Some(c) => Seq(c.id.toInt)
                case None => Seq()
              }
            })
            // Fetches landmarks for all matched stations in one query instead of one per group.
            val landmarks = landmarkDao.getChartLandmarks(ids)
            val newThresholds = groupByStation.map(thresholds => {

              // Repeats the code match from the id pass so each group finds its own landmark by
              // station id.
              val code = allCodes.find(c => thresholds.head.code == c.code.toUpperCase)
              val landmark = code match {
                case Some(c) =>
                  landmarks.find(l => c.id.toInt == l.id)
                case None =>
                  None
              }

              // Groups with no matching code or no landmark are returned with their stored values.
              landmark match{
                case Some(l) =>
                  thresholds.map(threshold => {
                    threshold.copy(
                      value = PiezometryUtils.getMeasureValue(
                        PiezometerChronicRawMeasure(
                          l.id,
                          -1,
                          new DateTime(),
                          resultHeight = Some(1),
                          resultMeasure = threshold.value),
                        Some(displayCote), l.lastlandmark, l.groundRefAlti
                      ))
                  })

                case None =>
                  thresholds
              }
            })
            // Flattens the groups back into one array for the response.
            Json.toJson(newThresholds.flatten).toString()
        }
      }
    )
  }

  /**
   * Stores thresholds sent in a display form. When displayCote is set and is not 1, each value is
   * passed as heightQ with resultHeight 2 and converted to display 1 before storing, reusing the
   * station's landmark and ground altitude.
   */
  def updatePiezometerThresholds(message: JsValue) : String = {
    message.validate(thresholdInputRead).fold(
      error => {
        logUtil.error("Can't validate id for having piezometer threshold :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val id = read._1
        var thresholds = read._2
        val displayCote = read._3
        piezometerDao.find(id) match {
          case Some(piezo) =>
            if(displayCote.isDefined){
              if(!displayCote.contains(1)){
                val piezoLandmark = landmarkDao.getChartLandmarks(Seq(id)).headOption
                thresholds = thresholds.map(t => t.copy(
                  value = PiezometryUtils.getMeasureValue(
                    PiezometerChronicRawMeasure(
                      id,
                      -1,
                      new DateTime(),
                      resultHeight = Some(2),
                      heightQ = t.value),
                    Some(1), piezoLandmark.flatMap(_.lastlandmark), piezoLandmark.flatMap(_.groundRefAlti)
                  )))
              }
            }

            // Reports whatever update returns under "update"; "insert" and "delete" are always 0.
            Json.obj(
              "update" -> stationThresholdDao.update(piezo.code.toUpperCase, "piezometry", thresholds),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
          case None =>
            logUtil.error("Can't find piezometer with id :\n" + id)
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }
}
