// Stand-in for the maker's chart options of a piezometer, on the piezometer_chart_option table.
package fr.aquasys.daeau.piezometry.chartOptions

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database
import play.api.libs.json.{Format, JsPath, Json, Reads}

case class PiezometerChartOptions(dataType: Option[Int], displayCote: Option[Int], min: Option[Double], max: Option[Double])

object PiezometerChartOptions {
  val piezometerChartOptionsRead: Reads[Int] = (JsPath \ "id").read[Int]
  implicit val chartOptionsFormat: Format[PiezometerChartOptions] = Json.format[PiezometerChartOptions]
}

@ImplementedBy(classOf[AnormPiezometerChartOptionsDao])
trait PiezometerChartOptionsDao {
  def getOptions(code: String): Seq[PiezometerChartOptions]
  def update(code: String, options: Seq[PiezometerChartOptions]): Int
}

class AnormPiezometerChartOptionsDao @Inject()(database: Database) extends PiezometerChartOptionsDao {
  def getOptions(code: String): Seq[PiezometerChartOptions] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_chart_option WHERE code = $code ORDER BY data_type"
      .as(Macro.parser[PiezometerChartOptions]("data_type", "display_cote", "min", "max").*)
  }

  /** Replaces the piezometer's options by the given ones. */
  def update(code: String, options: Seq[PiezometerChartOptions]): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM piezometer_chart_option WHERE code = $code".executeUpdate()
    options.map(o => SQL"""INSERT INTO piezometer_chart_option(code, data_type, display_cote, min, max)
                           VALUES ($code, ${o.dataType}, ${o.displayCote}, ${o.min}, ${o.max})""".executeUpdate()).sum
  }
}
