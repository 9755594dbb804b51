/*
 * Handles measure requests. Each method validates the JSON message with one of the Reads below or
 * an imported one, calls PiezometerMeasureDao and answers JSON, or logs and answers {"error":400}
 * through invalid. Before saving, updates write the message's piezometer id onto every measure,
 * and data type -1 for water-level and sample measures. Deletes go through delete, one purge per
 * measure date.
 */
package controllers

import javax.inject.Inject

import domain.Piezometer.piezometerRead
import domain.input.PiezometerPurgeMeasuresInput
import domain.input.PiezometerSampleInput.piezometerSampleMeasureInputRead
import fr.aquasys.daeau.piezometry.domain.input.PiezometerMeasureInput.{piezometerMeasureInputRead, piezometerTypedMeasureInputRead}
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.{PiezometerChronicRawMeasure, PiezometerMeasureData}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil.idReads
import fr.aquasys.utils.DateUtil.dateTimeFormat
import fr.aquasys.utils.PiezometryUtils
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** The measures of piezometers: water level (data type -1), other data types and sample measures. */
class MeasureController @Inject()(implicit measureDao: PiezometerMeasureDao, logUtil: LogUtil) {

  /**
   * Both dates are optional; an absent one reads as None and is passed to the DAO as is.
   */
  val piezometerDatesRead: Reads[(Int, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]).tupled

  /**
   * Unlike piezometerDatesRead, every field here is required.
   */
  val replaceMeasureInputRead: Reads[(Int, DateTime, DateTime, Seq[PiezometerChronicRawMeasure])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime] and
      (JsPath \ "measures").read[Seq[PiezometerChronicRawMeasure]]).tupled

  /**
   * The user is only written to the log by resetPiezometerMeasures.
   */
  val piezometerDatesUserRead: Reads[(Int, Int, DateTime, DateTime, String)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime] and
      (JsPath \ "user").read[String]).tupled

  private def invalid(error: Seq[(JsPath, Seq[JsonValidationError])]): String = {
    logUtil.error("Error validate Json of piezometer measures :\n" + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString()
  }

  /** Deletes the measures at the dates of the given ones. */
  private def delete(id: Int, dataType: Int, measures: Seq[PiezometerChronicRawMeasure], sample: Boolean = false): String =
    // Each measure's date is both the start and the end of its own purge, so only rows at exactly
    // that date go. The counts are summed: three dates matching 1, 0 and 2 rows answer delete 3,
    // and an empty list answers 0.
    Json.obj("delete" -> measures.map(m => measureDao.purge(id, Some(dataType), Some(m.date), Some(m.date), sample)).sum).toString()

  /** The water-level chronicle as daily maxima. */
  def getMeasures(message: JsValue): String = message.validate(piezometerRead).fold(invalid,
    id => Json.toJson(PiezometryUtils.calculateDailyMax(measureDao.getMeasures(id, -1, None, None))).toString())

  /** The lowest water-level measure of each day of the period. */
  def getMinMeasures(message: JsValue): String = message.validate(piezometerDatesRead).fold(invalid,
    read => Json.toJson(measureDao.getMeasures(read._1, -1, read._2, read._3).groupBy(_.date.withTimeAtStartOfDay().getMillis)
      .toSeq.sortBy(_._1).map(_._2.minBy(_.resultMeasure))).toString())

  /**
   * Same period as getMinMeasures, but every measure is returned without daily grouping.
   */
  def getBruteMeasures(message: JsValue): String = message.validate(piezometerDatesRead).fold(invalid,
    read => Json.toJson(measureDao.getMeasures(read._1, -1, read._2, read._3)).toString())

  def getMeasuresStats(message: JsValue): String = message.validate(idReads).fold(invalid,
    id => Json.toJson(measureDao.getStats(id)).toString())

  def getPiezometryDataTypes(message: JsValue): String = Json.toJson(measureDao.getDataTypes).toString()

  /**
   * piezometerTypeRead yields (piezometer id, data type), and the whole chronicle of that type is
   * read.
   */
  def getPiezometerMeasuresWithType(message: JsValue): String = message.validate(PiezometerMeasureData.piezometerTypeRead).fold(invalid,
    read => Json.toJson(measureDao.getMeasures(read._1, read._2, None, None)).toString())

  /**
   * The piezometer id of the message and data type -1 replace those of each measure.
   */
  def updatePiezometerMaxMeasures(message: JsValue): String = message.validate(piezometerMeasureInputRead).fold(invalid,
    read => Json.obj("update" -> measureDao.update(read._2.map(_.copy(piezometerId = read._1, dataType = -1)))).toString())

  def deletePiezometerMaxMeasures(message: JsValue): String = message.validate(piezometerMeasureInputRead).fold(invalid,
    read => delete(read._1, -1, read._2))

  /**
   * Same as the water-level update, but with the data type taken from the message.
   */
  def updatePiezometerTypedMeasures(message: JsValue): String = message.validate(piezometerTypedMeasureInputRead).fold(invalid,
    read => Json.obj("update" -> measureDao.update(read._3.map(_.copy(piezometerId = read._1, dataType = read._2)))).toString())

  def deletePiezometerTypedMeasures(message: JsValue): String = message.validate(piezometerTypedMeasureInputRead).fold(invalid,
    read => delete(read._1, read._2, read._3))

  /**
   * sample = true sends the measures to the sample storage, with data type -1.
   */
  def updatePiezometerSampleMeasures(message: JsValue): String = message.validate(piezometerSampleMeasureInputRead).fold(invalid,
    read => Json.obj("update" -> measureDao.update(read._2.map(_.copy(piezometerId = read._1, dataType = -1)), sample = true)).toString())

  def deletePiezometerSampleMeasures(message: JsValue): String = message.validate(piezometerSampleMeasureInputRead).fold(invalid,
    read => delete(read._1, -1, read._2, sample = true))

  /**
   * Only the piezometer id is overwritten; each measure keeps its own data type.
   */
  def updatePiezometerRawMeasures(message: JsValue): String = message.validate(piezometerMeasureInputRead).fold(invalid,
    read => Json.obj("update" -> measureDao.update(read._2.map(_.copy(piezometerId = read._1)))).toString())

  /** Replaces the water-level measures of the period; a failing insert leaves the period as it was. */
  def replacePiezometerRawMeasures(message: JsValue): String = message.validate(replaceMeasureInputRead).fold(invalid,
    read => Json.obj("update" -> measureDao.replace(read._1, -1, read._2, read._3,
      read._4.map(_.copy(piezometerId = read._1, dataType = -1)))).toString())

  def resetPiezometerMeasures(message: JsValue): String = message.validate(piezometerDatesUserRead).fold(invalid,
    read => {
      // Logged before the reset, so the user is recorded even if the reset fails.
      logUtil.info(s"${read._5} resets measures of piezometer ${read._1}")
      Json.obj("update" -> measureDao.reset(read._1, read._2, read._3, read._4)).toString()
    })

  /**
   * Dates and data type come from the input as given and may be absent; sample is left to the
   * DAO's default.
   */
  def purgePiezometerAllMeasures(message: JsValue): String = message.validate[PiezometerPurgeMeasuresInput].fold(invalid,
    read => Json.obj("delete" -> measureDao.purge(read.id, read.dataType, read.startDate, read.endDate)).toString())
}
