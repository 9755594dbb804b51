// Stand-in for the maker's landmark change: recomputes the NGF of a piezometer's measures of one data
// type from each measure's depth and the landmark in force at its date.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.links.landmark.StationLandmark

@ImplementedBy(classOf[AnormPiezometerLandmarkChange])
trait PiezometerLandmarkChange {
  def changeLandmarkForPiezo(landmarks: Seq[StationLandmark], user: String, dataType: Int)(implicit c: Connection): Int
}

class AnormPiezometerLandmarkChange extends PiezometerLandmarkChange {
  def changeLandmarkForPiezo(landmarks: Seq[StationLandmark], user: String, dataType: Int)(implicit c: Connection): Int =
    landmarks.map(l =>
      SQL"""UPDATE piezometer_measure SET ngf = ${l.height} - depth
            WHERE id_piezometer = ${l.idPiezometer} AND data_type = $dataType AND depth IS NOT NULL
            AND date >= ${l.startDate} AND (${l.endDate}::timestamp IS NULL OR date <= ${l.endDate})""".executeUpdate()
    ).sum
}
