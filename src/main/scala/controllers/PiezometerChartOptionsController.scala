/*
 * Answers JSON messages that fetch or replace a piezometer's chart options, returning a JSON
 * string rather than throwing. Each method validates the message with a play-json Reads, looks the
 * piezometer up by id through the piezometer DAO, then calls the chart options DAO with the
 * upper-cased piezometer code. A validation failure is logged and becomes {"error":400}; an
 * unknown id is logged and becomes {"error":404}.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.chartOptions.{PiezometerChartOptions, PiezometerChartOptionsDao}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, JsValue, Json, Reads}
import fr.aquasys.daeau.piezometry.chartOptions.PiezometerChartOptions.{piezometerChartOptionsRead, chartOptionsFormat}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.util.LogUtil

class PiezometerChartOptionsController @Inject()(implicit piezometerDao: PiezometerDaeau,
                                                 piezometerChartOptionsDao: PiezometerChartOptionsDao,
                                                 logUtil: LogUtil){

  /**
   * Whatever piezometerChartOptionsRead yields is passed straight to find as the id, and a found
   * options result is serialised with the implicitly imported format.
   */
  def getPiezometerChartOptions(message: JsValue) : String = {
      message.validate(piezometerChartOptionsRead).fold(
        error => {
          logUtil.error("Can't validate piezometer id :\n" + JsError.toJson(error).toString())
          // Errors come back as a JSON body, not a status, so callers must check the string for an
          // "error" key.
          Json.obj("error" -> 400).toString()
        },
        id => piezometerDao.find(id) match {
          case Some(piezometer) =>
            // Options are keyed by the upper-cased piezometer code, the same key the update uses, so
            // reads and writes match.
            Json.toJson(piezometerChartOptionsDao.getOptions(piezometer.code.toUpperCase)).toString()
          case None =>
            logUtil.error("Can't find piezometer with id :\n" + id)
            Json.obj("error" -> 404).toString()
        }
      )
  }

  /**
   * Expected input shape: {"id": <piezometer id>, "options": [ ... ]}.
   */
  val chartOptionsInputRead: Reads[(Int, Seq[PiezometerChartOptions])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "options").read[Seq[PiezometerChartOptions]]
    ).tupled

  /**
   * For example, {"id":3,"options":[]} validates and sends an empty list to the DAO; a missing
   * field or a non-integer id yields the 400 error.
   */
  def updatePiezometerChartOptions(message: JsValue): String = {
    message.validate(chartOptionsInputRead).fold(
      error => {
        logUtil.error("Can't validate piezometer id or options :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val (id, options) = read
        piezometerDao.find(id) match {
          case Some(piezometer) =>
            // Only the update count comes from the DAO; "insert" and "delete" are always 0 here.
            Json.obj(
              "update" -> piezometerChartOptionsDao.update(piezometer.code.toUpperCase, options),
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
