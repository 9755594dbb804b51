// Stand-in for the maker's production unit DAO, on the production_unit table.
package fr.aquasys.daeau.production_unit.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class ProductionUnit(id: Int, code: Option[String])

@ImplementedBy(classOf[AnormProductionUnitDao])
trait ProductionUnitDao {
  def get(id: Int): Option[ProductionUnit]
}

class AnormProductionUnitDao @Inject()(database: Database) extends ProductionUnitDao {
  def get(id: Int): Option[ProductionUnit] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM production_unit WHERE id = $id".as(Macro.parser[ProductionUnit]("id", "code").singleOpt)
  }
}
