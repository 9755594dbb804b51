import controllers.PiezometryController
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

import scala.io.Source

/** The application as Main builds it, on the test database, and its handlers by routing key. */
object TestApp {
  lazy val app = new GuiceApplicationBuilder().build()
  lazy val database: Database = app.injector.instanceOf[Database]
  lazy val handlers: Map[String, JsValue => String] =
    app.injector.instanceOf[PiezometryController].initRPC()._3.map(h => h._2 -> h._1).toMap

  def call(routingKey: String, message: String): JsValue = Json.parse(handlers(routingKey)(Json.parse(message)))

  /** Loads the schema anew, then the given SQL. */
  def reset(sql: String = ""): Unit = database.withConnection { c =>
    val schema = Source.fromResource("schema.sql").mkString
    c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public;" + schema + sql)
  }

  def query(sql: String): Seq[Seq[String]] = database.withConnection { c =>
    val rs = c.createStatement().executeQuery(sql)
    Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to r.getMetaData.getColumnCount).map(r.getString)).toList
  }
}
