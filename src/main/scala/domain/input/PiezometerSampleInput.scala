package domain.input

import fr.aquasys.daeau.piezometry.domain.input.PiezometerMeasureInput
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import play.api.libs.json.Reads

object PiezometerSampleInput {
  /** The sample (manual) measures of a piezometer to write, as the other measures. */
  val piezometerSampleMeasureInputRead: Reads[(Int, Seq[PiezometerChronicRawMeasure])] = PiezometerMeasureInput.piezometerMeasureInputRead
}
