/*
 * Stores campaigns in PostgreSQL through Anorm. A campaign's piezometers live in a link table,
 * which is read back as an array column and written in the same transaction as the campaign.
 */
package dao.impl

import javax.inject.Inject

import anorm._
import anorm.JodaParameterMetaData._
import anorm.Macro.ColumnNaming.SnakeCase
import dao.itf.PiezometerCampaignDao
import domain.{CampaignProgress, PiezometerCampaign}
import play.api.db.Database

class AnormPiezometerCampaignDao @Inject()(database: Database) extends PiezometerCampaignDao {
  def getAll: Seq[PiezometerCampaign] = database.withConnection { implicit c =>
    // Each campaign's piezometer ids come back as a sorted array, empty for a campaign without
    // piezometers.
    SQL"""SELECT *, ARRAY(SELECT id_piezometer FROM piezometer_campaign_station WHERE id_campaign = id ORDER BY 1) AS piezometers
      FROM piezometer_campaign ORDER BY id""".as(Macro.namedParser[PiezometerCampaign](SnakeCase).*)
  }

  /** Inserts the campaign and its piezometers; returns its id. */
  def insert(campaign: PiezometerCampaign): Int = database.withTransaction { implicit c =>
    // RETURNING id yields the generated id that the link rows use.
    val id = SQL"""INSERT INTO piezometer_campaign (name, status, begin_date, end_date, comment) VALUES (${campaign.name},
      ${campaign.status}, ${campaign.beginDate}, ${campaign.endDate}, ${campaign.comment}) RETURNING id""".as(SqlParser.scalar[Int].single)
    // The values are positional, so the link table's columns must run campaign then piezometer.
    // Inside the transaction, a failing link insert also undoes the campaign.
    campaign.piezometers.foreach(p => SQL"INSERT INTO piezometer_campaign_station VALUES ($id, $p)".executeUpdate())
    id
  }

  def getProgress: Seq[CampaignProgress] = database.withConnection { implicit c =>
    // The LEFT JOIN keeps campaigns without piezometers, which get 0 and 0. The filtered count
    // keeps piezometers with at least one event whose campaign_code is the campaign's id, so 5
    // piezometers of which 3 were visited give 5 and 3. The ::INT casts turn the bigint counts
    // into Int.
    SQL"""SELECT c.id, COUNT(s.id_piezometer)::INT AS nb_stations, COUNT(s.id_piezometer) FILTER (WHERE EXISTS (SELECT 1
      FROM piezometer_event e WHERE e.id_piezometer = s.id_piezometer AND campaign_code = c.id))::INT AS nb_stations_with_events
      FROM piezometer_campaign c LEFT JOIN piezometer_campaign_station s ON id_campaign = c.id GROUP BY c.id ORDER BY c.id"""
      .as(Macro.namedParser[CampaignProgress](SnakeCase).*)
  }
}
