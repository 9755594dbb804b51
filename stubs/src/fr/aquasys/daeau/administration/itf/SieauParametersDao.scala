// Stand-in for the maker's parameters DAO, on the sieau_parameters table.
package fr.aquasys.daeau.administration.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getString(name: String): Option[String]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  def getString(name: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT value FROM sieau_parameters WHERE name = $name".as(SqlParser.get[Option[String]]("value").singleOpt).flatten
  }
}
