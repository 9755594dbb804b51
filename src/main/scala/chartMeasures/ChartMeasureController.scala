/*
 * Turns a JSON chart request into a JSON array of [epoch millis, value] points for one piezometer
 * and data type. The request is validated into ChartMeasuresInput, and the measures of the period
 * are read and may be collapsed to one per day. Each value then comes from
 * PiezometryUtils.getMeasureValue, given the display mode and the station's first chart landmark.
 */
package chartMeasures

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.PiezometryUtils
import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, JsError, JsValue, Json}

/** A chart's piezometer, data type, period, grouping a day (all, max, min, average) and display mode. */
case class ChartMeasuresInput(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                              groupFunc: String, displayCote: Option[Int])

/**
 * Derived reads and writes; dates go through the imported dateTimeFormat, and absent optional
 * fields read as None.
 */
object ChartMeasuresInput {
  implicit val format: Format[ChartMeasuresInput] = Json.format[ChartMeasuresInput]
}

class ChartMeasureController @Inject()(implicit measureDao: PiezometerMeasureDao, landmarkDao: StationLandmarkDao,
                                       logUtil: LogUtil) {

  /** The points [date, value]: every measure or the NGF of each day grouped, in the display mode. */
  def getChartMeasures(message: JsValue): String = message.validate[ChartMeasuresInput].fold(
    error => {
      logUtil.error("Error validate Json to get chart measures :\n" + JsError.toJson(error).toString())
      Json.obj("error" -> 400).toString()
    },
    input => {
      val measures = measureDao.getMeasures(input.stationId, input.dataType, input.startDate, input.endDate)
      // Any groupFunc other than "all" groups by day, and an unknown name falls to the average.
      val grouped = if (input.groupFunc == "all") measures else
        measures.groupBy(_.date.withTimeAtStartOfDay()).toSeq.sortBy(_._1.getMillis).map(day => {
          val values = day._2.flatMap(_.resultMeasure)
          // Each day keeps the other fields of its first measure, with the date set to midnight
          // and no value when none of its measures has one; values 2, 4 and 6 give max 6, min 2
          // and average 4.
          day._2.head.copy(date = day._1, resultMeasure = if (values.isEmpty) None else Some(input.groupFunc match {
            case "max" => values.max
            case "min" => values.min
            case _ => values.sum / values.size
          }))
        })
      // Only the first landmark returned is used; with none, both landmark arguments are None.
      val landmark = landmarkDao.getChartLandmarks(Seq(input.stationId)).headOption
      Json.toJson(grouped.map(m => Json.arr(m.date.getMillis, PiezometryUtils.getMeasureValue(m, input.displayCote,
        landmark.flatMap(_.lastlandmark), landmark.flatMap(_.groundRefAlti))))).toString()
    })
}
