/*
 * Counts the rows of four piezometry tables and answers them as a JSON array of {title, value}
 * objects in a fixed order.
 */
package controllers

import javax.inject.Inject

import anorm._
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

class KeyFiguresController @Inject()(implicit database: Database) {

  /** The module's key figures: piezometers, measures, events and campaigns counted. */
  def getKeyFigures(message: JsValue): String = database.withConnection { implicit c =>
    // #$ splices the table name into the SQL text instead of binding it, because a table name
    // cannot be a parameter.
    Json.toJson(Seq("piezometers" -> "piezometer", "measures" -> "piezometer_measure", "events" -> "piezometer_event",
      "campaigns" -> "piezometer_campaign").map(figure => Json.obj("title" -> figure._1,
      "value" -> SQL"SELECT count(*) FROM #${figure._2}".as(SqlParser.scalar[Long].single).toLong))).toString()
  }
}
