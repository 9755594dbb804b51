// Stand-in for the maker's piezometer measure DAO, on the piezometer_measure and piezometer_sample_measure tables.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.measure._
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
  def getMeasures(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                  sample: Boolean = false): Seq[PiezometerChronicRawMeasure]
  def getLastMeasures(ids: Seq[Int], dataType: Int, maxDate: Option[DateTime], sample: Boolean = false): Seq[PiezometerChronicRawMeasure]
  def getStats(id: Int): Seq[PiezometerMeasureStat]
  def getDataTypes: Seq[PiezometerDataType]
  def update(measures: Seq[PiezometerChronicRawMeasure], sample: Boolean = false): Int
  def replace(id: Int, dataType: Int, startDate: DateTime, endDate: DateTime, measures: Seq[PiezometerChronicRawMeasure]): Int
  def reset(id: Int, dataType: Int, startDate: DateTime, endDate: DateTime): Int
  def purge(id: Int, dataType: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime], sample: Boolean = false): Int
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

  private def table(sample: Boolean) = if (sample) "piezometer_sample_measure" else "piezometer_measure"

  /** The measures of one type of the period, in date order. */
  def getMeasures(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                  sample: Boolean): Seq[PiezometerChronicRawMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT *, NULL AS result_height FROM #${table(sample)} WHERE id_piezometer = $id AND data_type = $dataType
          AND ($startDate::timestamp IS NULL OR date >= $startDate) AND ($endDate::timestamp IS NULL OR date <= $endDate)
          ORDER BY date""".as(parser.*)
  }

  /** The last measure of one type of each piezometer, at or before the date. */
  def getLastMeasures(ids: Seq[Int], dataType: Int, maxDate: Option[DateTime], sample: Boolean): Seq[PiezometerChronicRawMeasure] =
    if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (id_piezometer) *, NULL AS result_height FROM #${table(sample)} WHERE id_piezometer IN ($ids)
            AND data_type = $dataType AND ($maxDate::timestamp IS NULL OR date <= $maxDate)
            ORDER BY id_piezometer, date DESC""".as(parser.*)
    }

  def getStats(id: Int): Seq[PiezometerMeasureStat] = database.withConnection { implicit c =>
    SQL"""SELECT data_type, count(*), min(date) AS start_date, max(date) AS end_date, min(ngf), max(ngf) FROM piezometer_measure
          WHERE id_piezometer = $id GROUP BY data_type ORDER BY data_type"""
      .as(Macro.parser[PiezometerMeasureStat]("data_type", "count", "start_date", "end_date", "min", "max").*)
  }

  def getDataTypes: Seq[PiezometerDataType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_data_type ORDER BY id".as(Macro.namedParser[PiezometerDataType].*)
  }

  /** The height of the landmark in force at the date of the measure m. */
  private val landmark = """(SELECT height FROM piezometer_landmark l WHERE l.id_piezometer = m.id_piezometer
    AND l.start_date <= m.date AND (l.end_date IS NULL OR m.date <= l.end_date) ORDER BY l.start_date DESC LIMIT 1)"""

  /** Inserts a measure, its NGF from its depth when given, its initial value its depth unless given. */
  private def insertWC(m: PiezometerChronicRawMeasure, table: String, onConflict: String)(implicit c: Connection): Int =
    SQL"""INSERT INTO #$table SELECT id_piezometer, data_type, date, depth, COALESCE(#$landmark - depth, ngf),
          COALESCE(initial_value, depth) FROM (SELECT ${m.piezometerId} AS id_piezometer, ${m.dataType} AS data_type,
          ${m.date}::timestamp AS date, ${m.heightQ}::float8 AS depth, ${m.resultMeasure}::float8 AS ngf,
          ${m.initialValue}::float8 AS initial_value) m #$onConflict""".executeUpdate()

  /** Writes each measure in place of the one of the same date, keeping its initial value. */
  def update(measures: Seq[PiezometerChronicRawMeasure], sample: Boolean): Int = database.withTransaction { implicit c =>
    measures.map(insertWC(_, table(sample),
      "ON CONFLICT (id_piezometer, data_type, date) DO UPDATE SET depth = EXCLUDED.depth, ngf = EXCLUDED.ngf")).sum
  }

  def replace(id: Int, dataType: Int, startDate: DateTime, endDate: DateTime, measures: Seq[PiezometerChronicRawMeasure]): Int =
    database.withTransaction { implicit c =>
      SQL"""DELETE FROM piezometer_measure WHERE id_piezometer = $id AND data_type = $dataType
            AND date BETWEEN $startDate AND $endDate""".executeUpdate()
      measures.map(insertWC(_, "piezometer_measure", "")).sum
    }

  /** Sets each measure of the period back to its initial depth. */
  def reset(id: Int, dataType: Int, startDate: DateTime, endDate: DateTime): Int = database.withConnection { implicit c =>
    SQL"""UPDATE piezometer_measure m SET depth = initial_value, ngf = #$landmark - initial_value WHERE id_piezometer = $id
          AND data_type = $dataType AND initial_value IS NOT NULL AND date BETWEEN $startDate AND $endDate""".executeUpdate()
  }

  def purge(id: Int, dataType: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime], sample: Boolean): Int =
    database.withConnection { implicit c =>
      SQL"""DELETE FROM #${table(sample)} WHERE id_piezometer = $id AND ($dataType::int IS NULL OR data_type = $dataType)
            AND ($startDate::timestamp IS NULL OR date >= $startDate) AND ($endDate::timestamp IS NULL OR date <= $endDate)""".executeUpdate()
    }
}
