// Stand-in for the maker's piezometry helpers: NGF, display modes, daily maxima and threshold states.
package fr.aquasys.utils

import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime

object PiezometryUtils {

  case class MeasureThresholdState(supThresholds: Seq[StationThreshold])

  /** The NGF of a measure (landmark - depth); throws when it has none. */
  def getNGF(measure: PiezometerChronicRawMeasure): Double = measure.resultMeasure.get

  /**
   * The value of a measure in a display mode: 1 (or none) NGF, 2 depth below the last landmark, 3
   * depth below the ground. A measure with resultHeight 2 holds a depth below the landmark in heightQ,
   * any other one its NGF in resultMeasure.
   */
  def getMeasureValue(measure: PiezometerChronicRawMeasure, displayCote: Option[Int], lastLandmark: Option[Double],
                      groundRefAlti: Option[Double]): Option[Double] = {
    val ngf = if (measure.resultHeight.contains(2)) lastLandmark.flatMap(l => measure.heightQ.map(l - _)) else measure.resultMeasure
    displayCote match {
      case Some(2) => lastLandmark.flatMap(l => ngf.map(l - _))
      case Some(3) => groundRefAlti.flatMap(g => ngf.map(g - _))
      case _ => ngf
    }
  }

  /** The highest measure of each day, in date order. */
  def calculateDailyMax(measures: Seq[PiezometerChronicRawMeasure]): Seq[PiezometerChronicRawMeasure] =
    measures.groupBy(_.date.withTimeAtStartOfDay().getMillis).toSeq.sortBy(_._1).map(_._2.maxBy(_.resultMeasure))

  /** The thresholds above the measure's NGF: the level has fallen below them. */
  def getMeasureThresholdState(measure: PiezometerChronicRawMeasure, thresholds: Seq[StationThreshold]): MeasureThresholdState =
    MeasureThresholdState(thresholds.filter(_.value.exists(_ > getNGF(measure))))

  def getThresholdValue(threshold: StationThreshold, date: DateTime): Double = threshold.value.get
}
