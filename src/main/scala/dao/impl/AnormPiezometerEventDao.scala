package dao.impl

import java.sql.Connection
import javax.inject.Inject

import anorm._
import anorm.JodaParameterMetaData._
import anorm.Macro.ColumnNaming.SnakeCase
import anorm.SqlParser._
import dao.itf.PiezometerEventDao
import domain.{EventIntervention, PiezometerEvent}
import domain.output.{EventReplacementAction, PiezometerStationsWithCampaignsAndEventsOutput}
import play.api.db.Database

class AnormPiezometerEventDao @Inject()(database: Database) extends PiezometerEventDao {
  private val parser = Macro.namedParser[PiezometerEvent](SnakeCase)
  private val actionParser = Macro.namedParser[EventIntervention](SnakeCase)

  def getAll: Seq[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event ORDER BY id_piezometer, number".as(parser.*)
  }

  def getByStation(idPiezometer: Int): Seq[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event WHERE id_piezometer = $idPiezometer ORDER BY number".as(parser.*)
  }

  def get(idPiezometer: Int, number: Int): Option[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event WHERE id_piezometer = $idPiezometer AND number = $number".as(parser.singleOpt)
  }

  def getByCampaign(code: Int): Seq[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event WHERE campaign_code = $code ORDER BY id_piezometer, number".as(parser.*)
  }

  /** The events to close not closed yet. */
  def getToClose: Seq[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event WHERE to_close AND close_date IS NULL ORDER BY id_piezometer, number".as(parser.*)
  }

  /** Inserts the event under the next number of its piezometer, with its actions; returns its number. */
  def insert(event: PiezometerEvent, actions: Seq[EventIntervention]): Int = database.withTransaction { implicit c =>
    val number = SQL"""INSERT INTO piezometer_event VALUES (${event.idPiezometer}, (SELECT COALESCE(MAX(number), 0) + 1
      FROM piezometer_event WHERE id_piezometer = ${event.idPiezometer}), ${event.date}, ${event.eventType}, ${event.comment},
      ${event.campaignCode}, ${event.toClose}, ${event.closeDate}) RETURNING number""".as(scalar[Int].single)
    insertActions(event.idPiezometer, number, actions)
    number
  }

  /** Updates the event and, when actions are given, replaces its actions, all or nothing. */
  def update(event: PiezometerEvent, actions: Option[Seq[EventIntervention]]): Int = database.withTransaction { implicit c =>
    val updated = SQL"""UPDATE piezometer_event SET date = ${event.date}, event_type = ${event.eventType}, comment = ${event.comment},
      campaign_code = ${event.campaignCode}, to_close = ${event.toClose}, close_date = ${event.closeDate}
      WHERE id_piezometer = ${event.idPiezometer} AND number = ${event.number}""".executeUpdate()
    if (updated > 0) actions.foreach(a => {
      SQL"DELETE FROM piezometer_event_action WHERE id_piezometer = ${event.idPiezometer} AND event_number = ${event.number}".executeUpdate()
      insertActions(event.idPiezometer, event.number, a)
    })
    updated
  }

  private def insertActions(idPiezometer: Int, number: Int, actions: Seq[EventIntervention])(implicit c: Connection): Unit =
    actions.foreach(a => SQL"""INSERT INTO piezometer_event_action VALUES ($idPiezometer, $number, ${a.diagnostic}, ${a.solution},
      ${a.materialType}, ${a.comment})""".executeUpdate())

  /** Deletes the event (its actions go with it). */
  def delete(idPiezometer: Int, number: Int): Int = database.withConnection { implicit c =>
    SQL"DELETE FROM piezometer_event WHERE id_piezometer = $idPiezometer AND number = $number".executeUpdate()
  }

  def getActions(idPiezometer: Int): Seq[EventIntervention] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event_action WHERE id_piezometer = $idPiezometer ORDER BY event_number".as(actionParser.*)
  }

  def getActions(idPiezometer: Int, number: Int): Seq[EventIntervention] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event_action WHERE id_piezometer = $idPiezometer AND event_number = $number".as(actionParser.*)
  }

  /** For each material type, the latest event of the piezometer with an action whose solution is a replacement. */
  def getLastReplacementActions(idPiezometer: Int): Seq[EventReplacementAction] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT ON (a.material_type) a.*, e.date FROM piezometer_event_action a
      JOIN piezometer_event e ON e.id_piezometer = a.id_piezometer AND e.number = a.event_number
      JOIN piezometer_solution s ON s.code = a.solution
      WHERE a.id_piezometer = $idPiezometer AND s.is_replacement AND a.material_type IS NOT NULL
      ORDER BY a.material_type, e.date DESC, e.number DESC""".as(Macro.namedParser[EventReplacementAction](SnakeCase).*)
  }

  /** The given piezometers (all when ids is empty), each with the ids of the campaigns that visit it and its events. */
  def getPiezometerStationDataWithCampaignsAndEvents(ids: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput] = {
    val events = getAll.groupBy(_.idPiezometer)
    database.withConnection { implicit c =>
      SQL"""SELECT id, code, name, ARRAY(SELECT id_campaign FROM piezometer_campaign_station WHERE id_piezometer = p.id ORDER BY 1)
        AS campaigns FROM piezometer p ORDER BY id""".as((int("id") ~ str("code") ~ SqlParser.get[Option[String]]("name") ~ SqlParser.get[List[Int]]("campaigns")).*)
        .collect { case id ~ code ~ name ~ campaigns if ids.isEmpty || ids.contains(id) =>
          PiezometerStationsWithCampaignsAndEventsOutput(id, code, name, campaigns, events.getOrElse(id, Nil))
        }
    }
  }
}
