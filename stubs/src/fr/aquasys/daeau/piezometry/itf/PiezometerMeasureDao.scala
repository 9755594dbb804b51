// Stand-in for the maker's piezometer measure DAO, on the piezometer_measure table.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.measure.{PiezometerChronicRawMeasure, PiezometerMonthAverage}
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  def getAllMonthAverages(id: Int, date: Option[DateTime], nbYears: Int, dataType: Int): Try[Seq[PiezometerMonthAverage]]
  def getLastMeasureDate(id: Int): Option[DateTime]
  def getLastDatesWC(ids: Seq[Int], dataType: Int, maxDate: Option[DateTime])(implicit c: Connection): Map[Int, DateTime]
  def getPiezometerBruteMeasuresWC(id: Int, startDate: Option[DateTime])(implicit c: Connection): Seq[PiezometerChronicRawMeasure]
  def getMinMaxFromEnveloppeWC(id: Int, date: DateTime, dataType: Int)(implicit c: Connection): Option[(Double, Double)]
}

object AnormPiezometerMeasureDao {
  val parser: RowParser[PiezometerChronicRawMeasure] = Macro.parser[PiezometerChronicRawMeasure](
    "id_piezometer", "data_type", "date", "result_height", "depth", "ngf", "initial_value")
}

class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {
  import AnormPiezometerMeasureDao.parser

  /** Monthly averages up to the month of the date; a Failure when they cover fewer than nbYears years. */
  def getAllMonthAverages(id: Int, date: Option[DateTime], nbYears: Int, dataType: Int): Try[Seq[PiezometerMonthAverage]] = {
    val end = date.getOrElse(DateTime.now()).withDayOfMonth(1).withTimeAtStartOfDay().plusMonths(1)
    val averages = database.withConnection { implicit c =>
      SQL"""SELECT extract(year FROM date)::int AS year, extract(month FROM date)::int AS month, avg(ngf) AS value
            FROM piezometer_measure WHERE id_piezometer = $id AND data_type = $dataType AND ngf IS NOT NULL AND date < $end
            GROUP BY 1, 2 ORDER BY 1, 2""".as(Macro.parser[PiezometerMonthAverage]("year", "month", "value").*)
    }
    if (averages.map(_.year).distinct.size < nbYears) Failure(new Exception(s"Less than $nbYears years of measures"))
    else Success(averages)
  }

  def getLastMeasureDate(id: Int): Option[DateTime] = database.withConnection { implicit c =>
    SQL"SELECT max(date) FROM piezometer_measure WHERE id_piezometer = $id AND data_type = -1".as(SqlParser.get[Option[DateTime]](1).single)
  }

  /** The last date of each piezometer, up to the end of the day of maxDate. */
  def getLastDatesWC(ids: Seq[Int], dataType: Int, maxDate: Option[DateTime])(implicit c: Connection): Map[Int, DateTime] =
    if (ids.isEmpty) Map() else
      SQL"""SELECT id_piezometer, max(date) AS date FROM piezometer_measure WHERE id_piezometer IN ($ids) AND data_type = $dataType
            AND ($maxDate::timestamp IS NULL OR date < $maxDate::date + 1) GROUP BY id_piezometer"""
        .as((SqlParser.int("id_piezometer") ~ SqlParser.get[DateTime]("date")).map(SqlParser.flatten).*).toMap

  /** The water-level measures from the start date on, in date order. */
  def getPiezometerBruteMeasuresWC(id: Int, startDate: Option[DateTime])(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    SQL"""SELECT *, NULL AS result_height FROM piezometer_measure WHERE id_piezometer = $id AND data_type = -1
          AND ($startDate::timestamp IS NULL OR date >= $startDate) ORDER BY date""".as(parser.*)

  /** The highest and lowest daily maximum of the date's day of the year, over all years. */
  def getMinMaxFromEnveloppeWC(id: Int, date: DateTime, dataType: Int)(implicit c: Connection): Option[(Double, Double)] =
    SQL"""SELECT max(v) AS high, min(v) AS low FROM (SELECT max(ngf) AS v FROM piezometer_measure
          WHERE id_piezometer = $id AND data_type = $dataType AND ngf IS NOT NULL
          AND extract(month FROM date) = ${date.getMonthOfYear} AND extract(day FROM date) = ${date.getDayOfMonth}
          GROUP BY date::date) days""".as((SqlParser.get[Option[Double]]("high") ~ SqlParser.get[Option[Double]]("low")).single) match {
      case Some(high) ~ Some(low) => Some((high, low))
      case _ => None
    }
}
