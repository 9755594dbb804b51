// Stand-in for the maker's distribution unit DAO, on the distribution_unit table.
package fr.aquasys.daeau.distribution_unit.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class DistributionUnit(id: Int, code: String)

@ImplementedBy(classOf[AnormDistributionUnitDao])
trait DistributionUnitDao {
  def get(id: Int): Option[DistributionUnit]
}

class AnormDistributionUnitDao @Inject()(database: Database) extends DistributionUnitDao {
  def get(id: Int): Option[DistributionUnit] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM distribution_unit WHERE id = $id".as(Macro.parser[DistributionUnit]("id", "code").singleOpt)
  }
}
