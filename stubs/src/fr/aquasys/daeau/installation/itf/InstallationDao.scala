// Stand-in for the maker's installation DAO, on the installation table.
package fr.aquasys.daeau.installation.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class Installation(id: Int, code: Option[String])

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def get(id: Int): Option[Installation]
}

class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {
  def get(id: Int): Option[Installation] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM installation WHERE id = $id".as(Macro.parser[Installation]("id", "code").singleOpt)
  }
}
