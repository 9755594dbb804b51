/*
 * Answers the situation messages. Each handler validates the ids, an optional date and, for two of
 * them, a data type, then asks PiezometerMeasureDao.getLastMeasures for the last measure of each
 * piezometer and returns it as JSON text. The raw and sample handlers fix the data type at -1. The
 * days handler reduces each measure to its date and its distance in days from the reference date.
 * Every validation failure goes through invalid.
 */
package situation

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.{DateTime, Days}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import situation.PiezometerSituation.{situationRead, situationTypeRead}

/** The last measure of each piezometer at or before a date (today by default). */
class SituationController @Inject()(implicit measureDao: PiezometerMeasureDao, logUtil: LogUtil) {

  /**
   * The parameter type matches the error side of validate, so this method can be passed straight
   * to each fold.
   */
  private def invalid(error: Seq[(JsPath, Seq[JsonValidationError])]): String = {
    logUtil.error("Error validate Json of situations :\n" + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString()
  }

  /**
   * sample = true reads the sample measures instead of the raw ones; the optional date is passed
   * through unchanged.
   */
  def getPiezometerSampleSituations(message: JsValue): String = message.validate(situationRead).fold(invalid,
    read => Json.toJson(measureDao.getLastMeasures(read._1, -1, read._2, sample = true)).toString())

  def getPiezometerRawSituations(message: JsValue): String = message.validate(situationRead).fold(invalid,
    read => Json.toJson(measureDao.getLastMeasures(read._1, -1, read._2)).toString())

  /**
   * In the tuple, _1 holds the ids, _2 the optional date and _3 the data type.
   */
  def getPiezometerTypeSituations(message: JsValue): String = message.validate(situationTypeRead).fold(invalid,
    read => Json.toJson(measureDao.getLastMeasures(read._1, read._3, read._2)).toString())

  /** The date of the last measure of the type of each piezometer and the number of days from it to the date. */
  def getPiezometerDaysSituations(message: JsValue): String = message.validate(situationTypeRead).fold(invalid,
    read => {
      // The date is defaulted here because days need a reference. The count uses local dates, so
      // the time of day is ignored: a last measure at 2015-06-02 08:00 against 2015-06-05 gives 3.
      val date = read._2.getOrElse(DateTime.now())
      Json.toJson(measureDao.getLastMeasures(read._1, read._3, Some(date)).map(m => Json.obj("id" -> m.piezometerId,
        "date" -> m.date, "days" -> Days.daysBetween(m.date.toLocalDate, date.toLocalDate).getDays))).toString()
    })
}

object PiezometerSituation {
  /**
   * "date" may be absent, while "ids" is required.
   */
  val situationRead: Reads[(Seq[Int], Option[DateTime])] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "date").readNullable[DateTime]).tupled

  /**
   * Same as situationRead, with a required "dataType".
   */
  val situationTypeRead: Reads[(Seq[Int], Option[DateTime], Int)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "date").readNullable[DateTime] and
      (JsPath \ "dataType").read[Int]).tupled
}
