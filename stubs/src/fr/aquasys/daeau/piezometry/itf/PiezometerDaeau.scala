// Stand-in for the maker's piezometer DAO, on the piezometer and piezometer_landmark tables.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerCode, PiezometerWithLinks}
import fr.aquasys.daeau.station.links.landmark.StationLandmark
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(id: Int): Option[Piezometer]
  def find(code: String): Option[Piezometer]
  def getAllCodes(): Seq[PiezometerCode]
  def getAllOldOrNewBssCodes(): Seq[PiezometerCode]
  def getIds: Seq[Int]
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[PiezometerWithLinks]
}

class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {
  private val parser = Macro.parser[Piezometer]("id", "code", "name", "altitude")
  private val codeParser = Macro.parser[PiezometerCode]("id", "code")

  def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer WHERE id = $id".as(parser.singleOpt)
  }

  def find(code: String): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer WHERE code = $code ORDER BY id".as(parser.*).headOption
  }

  def getAllCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM piezometer ORDER BY id".as(codeParser.*)
  }

  def getAllOldOrNewBssCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT id, bss_code AS code FROM piezometer WHERE bss_code IS NOT NULL ORDER BY id".as(codeParser.*)
  }

  def getIds: Seq[Int] = database.withConnection { implicit c =>
    SQL"SELECT id FROM piezometer ORDER BY id".as(SqlParser.int("id").*)
  }

  def getWithLinksWC(id: Int)(implicit c: Connection): Option[PiezometerWithLinks] =
    SQL"SELECT id FROM piezometer WHERE id = $id".as(SqlParser.int("id").singleOpt).map(_ =>
      PiezometerWithLinks(id, SQL"SELECT * FROM piezometer_landmark WHERE id_piezometer = $id ORDER BY start_date"
        .as(StationLandmark.parser.*)))
}
