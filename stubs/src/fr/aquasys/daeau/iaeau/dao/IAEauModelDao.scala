// Stand-in for the maker's IAEau model DAO, on the iaeau_model table.
package fr.aquasys.daeau.iaeau.dao

import java.sql.Connection
import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.IAEauModel
import play.api.db.Database

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {
  def getModels(stationId: Int, stationType: String): Seq[IAEauModel]
  def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int
  def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int
  def update(stationId: Int, stationType: String, model: IAEauModel, user: String): Int
}

class AnormIAEauModelDao @Inject()(database: Database) extends IAEauModelDao {
  def getModels(stationId: Int, stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"SELECT * FROM iaeau_model WHERE id_station = $stationId AND station_type = $stationType ORDER BY id_model"
      .as(Macro.parser[IAEauModel]("id_model", "name", "type_model", "x6").*)
  }

  /** Replaces all models of the station by the given ones. */
  def setModels(stationId: Int, stationType: String, models: Seq[IAEauModel], user: String): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM iaeau_model WHERE id_station = $stationId AND station_type = $stationType".executeUpdate()
    models.map(m => insertWC(stationId, stationType, m, user)).size
  }

  /** Inserts the model under a new id and returns it. */
  def insert(stationId: Int, stationType: String, model: IAEauModel, user: String): Int =
    database.withConnection(implicit c => insertWC(stationId, stationType, model, user))

  private def insertWC(stationId: Int, stationType: String, m: IAEauModel, user: String)(implicit c: Connection): Int =
    SQL"""INSERT INTO iaeau_model(id_station, station_type, name, type_model, x6, update_login, update_date)
          VALUES ($stationId, $stationType, ${m.name}, ${m.typeModel}, ${m.x6}, $user, now()) RETURNING id_model"""
      .as(SqlParser.int("id_model").single)

  def update(stationId: Int, stationType: String, m: IAEauModel, user: String): Int = database.withConnection { implicit c =>
    SQL"""UPDATE iaeau_model SET name = ${m.name}, type_model = ${m.typeModel}, x6 = ${m.x6}, update_login = $user, update_date = now()
          WHERE id_model = ${m.idModel} AND id_station = $stationId AND station_type = $stationType""".executeUpdate()
  }
}
