// Stand-in for the maker's measure inputs: the measures of a piezometer to write.
package fr.aquasys.daeau.piezometry.domain.input

import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object PiezometerMeasureInput {
  val piezometerMeasureInputRead: Reads[(Int, Seq[PiezometerChronicRawMeasure])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "measures").read[Seq[PiezometerChronicRawMeasure]]).tupled

  val piezometerTypedMeasureInputRead: Reads[(Int, Int, Seq[PiezometerChronicRawMeasure])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "measures").read[Seq[PiezometerChronicRawMeasure]]).tupled
}
