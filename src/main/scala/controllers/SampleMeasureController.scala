/*
 * Reads a piezometer id from the message and answers its sample water-level measures (data type
 * -1, sample = true) as JSON, or {"error":400} when the id is invalid.
 */
package controllers

import javax.inject.Inject

import domain.Piezometer.piezometerRead
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

class SampleMeasureController @Inject()(implicit measureDao: PiezometerMeasureDao, logUtil: LogUtil) {

  /** The sample (manual) measures of a piezometer. */
  def getSampleMeasures(message: JsValue): String = message.validate(piezometerRead).fold(
    error => {
      logUtil.error("Error validate Json to get sample measures :\n" + JsError.toJson(error).toString())
      Json.obj("error" -> 400).toString()
    },
    id => Json.toJson(measureDao.getMeasures(id, -1, None, None, sample = true)).toString())
}
