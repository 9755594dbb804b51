/*
 * Stores piezometer events and their actions in PostgreSQL through Anorm. Events are keyed by
 * piezometer id and a number counted per piezometer. Inserts and updates run in one transaction,
 * and insertActions writes the matching action rows on that same connection.
 */
package dao.impl

import java.sql.Connection
import javax.inject.Inject

import anorm._
import anorm.JodaParameterMetaData._
import anorm.Macro.ColumnNaming.SnakeCase
import anorm.SqlParser.{int, scalar, str}
import dao.itf.PiezometerEventDao
import domain.{EventIntervention, PiezometerEvent}
import domain.output.{EventReplacementAction, PiezometerStationsWithCampaignsAndEventsOutput}
import play.api.db.Database

class AnormPiezometerEventDao @Inject()(database: Database) extends PiezometerEventDao {
  /**
   * Converts snake_case column names to the fields of PiezometerEvent, such as id_piezometer to
   * idPiezometer.
   */
  private val parser = Macro.namedParser[PiezometerEvent](SnakeCase)
  private val actionParser = Macro.namedParser[EventIntervention](SnakeCase)

  def getAll: Seq[PiezometerEvent] = database.withConnection { implicit c =>
    // Sorted by the first two columns, which the INSERT's value order shows to be the piezometer
    // id and the number.
    SQL"SELECT * FROM piezometer_event ORDER BY 1, 2".as(parser.*)
  }

  def getByStation(id: Int): Seq[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event WHERE id_piezometer = $id ORDER BY 2".as(parser.*)
  }

  def get(id: Int, number: Int): Option[PiezometerEvent] = database.withConnection { implicit c =>
    // singleOpt gives None when no row matches.
    SQL"SELECT * FROM piezometer_event WHERE id_piezometer = $id AND number = $number".as(parser.singleOpt)
  }

  def getByCampaign(code: Int): Seq[PiezometerEvent] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_event WHERE campaign_code = $code ORDER BY 1, 2".as(parser.*)
  }

  /** The events to close not closed yet. */
  def getToClose: Seq[PiezometerEvent] = database.withConnection { implicit c =>
    // An event to close that already has a close date is left out.
    SQL"SELECT * FROM piezometer_event WHERE to_close AND close_date IS NULL ORDER BY 1, 2".as(parser.*)
  }

  /** Inserts the event under the next number of its piezometer, with its actions; returns its number. */
  def insert(e: PiezometerEvent, actions: Seq[EventIntervention]): Int = database.withTransaction { implicit c =>
    // The number is the piezometer's highest plus one, and 1 for its first event; existing numbers
    // 1, 2 and 5 give 6. The values are positional, so they must follow the table's column order.
    val number = SQL"""INSERT INTO piezometer_event VALUES (${e.idPiezometer}, (SELECT COALESCE(MAX(number), 0) + 1 FROM piezometer_event
      WHERE id_piezometer = ${e.idPiezometer}), ${e.date}, ${e.eventType}, ${e.comment}, ${e.campaignCode}, ${e.toClose}, ${e.closeDate})
      RETURNING number""".as(scalar[Int].single)
    // Runs on the same connection, so a failing action undoes the event.
    insertActions(e.idPiezometer, number, actions)
    // The number, not a database id, is what callers receive as the new event's id.
    number
  }

  /** Updates the event and, when actions are given, replaces its actions, all or nothing. */
  def update(e: PiezometerEvent, actions: Option[Seq[EventIntervention]]): Int = database.withTransaction { implicit c =>
    // The piezometer id and number only select the row; they are never changed.
    val updated = SQL"""UPDATE piezometer_event SET date = ${e.date}, event_type = ${e.eventType}, comment = ${e.comment},
      campaign_code = ${e.campaignCode}, to_close = ${e.toClose}, close_date = ${e.closeDate}
      WHERE id_piezometer = ${e.idPiezometer} AND number = ${e.number}""".executeUpdate()
    // Actions are touched only when the event exists. None keeps them, and Some(Nil) removes them
    // all.
    if (updated > 0) actions.foreach(a => {
      SQL"DELETE FROM piezometer_event_action WHERE id_piezometer = ${e.idPiezometer} AND event_number = ${e.number}".executeUpdate()
      insertActions(e.idPiezometer, e.number, a)
    })
    updated
  }

  /**
   * Runs on the caller's implicit connection, so it joins the transaction of insert or update.
   */
  private def insertActions(id: Int, number: Int, actions: Seq[EventIntervention])(implicit c: Connection): Unit = actions.foreach(a =>
    SQL"INSERT INTO piezometer_event_action VALUES ($id, $number, ${a.diagnostic}, ${a.solution}, ${a.materialType}, ${a.comment})"
      .executeUpdate())

  /** Deletes the event and its actions. */
  def delete(id: Int, number: Int): Int = database.withConnection { implicit c =>
    // Returns the number of event rows deleted, 0 for an unknown event; the statement names only
    // piezometer_event.
    SQL"DELETE FROM piezometer_event WHERE id_piezometer = $id AND number = $number".executeUpdate()
  }

  /** The actions of a piezometer's events, or of one of them. */
  def getActions(id: Int, number: Option[Int]): Seq[EventIntervention] = database.withConnection { implicit c =>
    // A None number binds null, and COALESCE then turns the test into event_number = event_number,
    // which matches every event of the piezometer.
    SQL"SELECT * FROM piezometer_event_action WHERE id_piezometer = $id AND event_number = COALESCE($number, event_number) ORDER BY 2"
      .as(actionParser.*)
  }

  /** For each material type, the latest event of the piezometer with an action whose solution is a replacement. */
  def getLastReplacementActions(id: Int): Seq[EventReplacementAction] = database.withConnection { implicit c =>
    // DISTINCT ON keeps the first row of each material type in the ORDER BY, which is the latest
    // date, then the highest number. Actions without a material type or with a non-replacement
    // solution are skipped.
    SQL"""SELECT DISTINCT ON (material_type) a.*, e.date FROM piezometer_event_action a JOIN piezometer_event e
      ON e.id_piezometer = a.id_piezometer AND number = event_number JOIN piezometer_solution ON code = solution
      WHERE a.id_piezometer = $id AND is_replacement AND material_type IS NOT NULL ORDER BY material_type, date DESC, number DESC"""
      .as(Macro.namedParser[EventReplacementAction](SnakeCase).*)
  }

  /** The given piezometers (all when ids is empty), each with the ids of the campaigns that visit it and its events. */
  def getPiezometerStationDataWithCampaignsAndEvents(ids: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput] = {
    // All events are loaded and grouped by piezometer before the connection is opened.
    val events = getAll.groupBy(_.idPiezometer)
    database.withConnection { implicit c =>
      // Every piezometer is read and then filtered in Scala; campaigns is a sorted array of
      // campaign ids, empty when there are none.
      SQL"""SELECT *, ARRAY(SELECT id_campaign FROM piezometer_campaign_station WHERE id_piezometer = p.id ORDER BY 1) AS campaigns
        FROM piezometer p ORDER BY id""".as((int("id") ~ str("code") ~ SqlParser.get[Option[String]]("name") ~ SqlParser.get[List[Int]]("campaigns")).*)
        .collect { case id ~ code ~ name ~ campaigns if ids.isEmpty || ids.contains(id) =>
          // A piezometer without events gets an empty list.
          PiezometerStationsWithCampaignsAndEventsOutput(id, code, name, campaigns, events.getOrElse(id, Nil))
        }
    }
  }
}
