// Stand-in for the maker's calculated measure DAO, on the calculated_measure table: the measures of
// the IAEau models and the stored indicators (type_id = the indicator id) of stations.
package fr.aquasys.daeau.iaeau.dao

import java.sql.Connection
import javax.inject.Inject

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.GenericIndicator
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  def getMeasures(stationId: Int, stationType: String): Seq[GenericIndicator]
  def getIndicator(stationId: Int, indicatorId: Int, stationType: String, date: Option[DateTime]): Option[GenericIndicator]
  def setIndicatorAtDate(stationId: Int, indicatorId: Int, stationType: String, indicator: GenericIndicator): Int
  def setIndicatorsAtDateWC(stationId: Int, indicatorId: Int, stationType: String, indicators: Seq[GenericIndicator])(implicit c: Connection): Int
  def getIndicatorsWithIds(ids: Seq[Int], indicatorId: Int, stationType: String, startDate: Option[DateTime],
                           endDate: Option[DateTime]): Seq[GenericIndicator]
}

class AnormCalculatedMeasureDao @Inject()(database: Database) extends CalculatedMeasureDao {
  private val parser = Macro.parser[GenericIndicator]("id_station", "id_measure", "date", "value", "min_value", "max_value",
    "quality", "type_id", "id_model", "horizon", "result_class", "trend", "comment", "update_login", "creation_date")

  /** The measures of the station's models, by type, model and date. */
  def getMeasures(stationId: Int, stationType: String): Seq[GenericIndicator] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM calculated_measure WHERE id_station = $stationId AND station_type = $stationType
          AND id_model IS NOT NULL ORDER BY type_id, id_model, date""".as(parser.*)
  }

  /** The last indicator stored at or before the date. */
  def getIndicator(stationId: Int, indicatorId: Int, stationType: String, date: Option[DateTime]): Option[GenericIndicator] =
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM calculated_measure WHERE id_station = $stationId AND station_type = $stationType AND type_id = $indicatorId
            AND id_model IS NULL AND ($date::timestamp IS NULL OR date <= $date) ORDER BY date DESC LIMIT 1""".as(parser.singleOpt)
    }

  def setIndicatorAtDate(stationId: Int, indicatorId: Int, stationType: String, indicator: GenericIndicator): Int =
    database.withTransaction(implicit c => setIndicatorsAtDateWC(stationId, indicatorId, stationType, Seq(indicator)))

  /** Stores each indicator in place of the one of the same date. */
  def setIndicatorsAtDateWC(stationId: Int, indicatorId: Int, stationType: String, indicators: Seq[GenericIndicator])
                           (implicit c: Connection): Int =
    indicators.map { i =>
      SQL"""DELETE FROM calculated_measure WHERE id_station = $stationId AND station_type = $stationType AND type_id = $indicatorId
            AND id_model IS NULL AND date = ${i.date}""".executeUpdate()
      SQL"""INSERT INTO calculated_measure VALUES ($stationId, $stationType, ${i.idMeasure}, ${i.date}, ${i.value}, ${i.minValue},
            ${i.maxValue}, ${i.quality}, $indicatorId, NULL, ${i.horizon}, ${i.resultClass}, ${i.trend}, ${i.comment},
            ${i.updateLogin}, now())""".executeUpdate()
    }.sum

  def getIndicatorsWithIds(ids: Seq[Int], indicatorId: Int, stationType: String, startDate: Option[DateTime],
                           endDate: Option[DateTime]): Seq[GenericIndicator] = if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
    SQL"""SELECT * FROM calculated_measure WHERE id_station IN ($ids) AND station_type = $stationType AND type_id = $indicatorId
          AND id_model IS NULL AND ($startDate::timestamp IS NULL OR date >= $startDate)
          AND ($endDate::timestamp IS NULL OR date <= $endDate) ORDER BY id_station, date""".as(parser.*)
  }
}
