/*
 * Holds one station's SPI result, converts it to and from a GenericIndicator, and derives a JSON
 * format from the case class fields.
 */
package domain.SPI

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.model.GenericIndicator
import org.joda.time.DateTime
import play.api.libs.json.Format

case class SPIResultSIEau (
    stationId: Int,
    SPI: Option[Double] = None,
    SPIClass: Option[String] = None,
    SPITrend: Option[Int] = None,
    error: Option[String] = None,
    date: Option[DateTime] = None,
    overrunThresholdName: Option[String] = None,
    overrunThresholdValue: Option[Double] = None,
    creationDate: Option[DateTime] = None,
    linkedStationsSPI: Option[Seq[SPIResultSIEau]] = None
) {

    /**
     * Copies value, trend, date and creation date from the indicator and stringifies its class;
     * error, thresholds and linked stations stay None.
     */
    def this(i : GenericIndicator) =
        this(i.idStation, i.value, i.resultClass.map(c => c.toString), i.trend, None,
            Some(i.date), None, None, i.creationDate)

    def toIndicator(spiDate: DateTime, idIndicator : Int = IndicatorConstants.IPS): GenericIndicator =
        // SPIClass must hold an integer string, since toInt throws otherwise; the indicator id
        // defaults to IndicatorConstants.IPS.
        new GenericIndicator(stationId, 0, spiDate, SPI, None, None, None,
            Some(idIndicator), None, None, SPIClass.map(c => c.toInt), SPITrend, None, None, None)

}

object SPIResultSIEau {
    /**
     * Implicit, so Play JSON also uses it for the nested linkedStationsSPI entries.
     */
    implicit val format: Format[SPIResultSIEau] = Jsonx.formatCaseClass[SPIResultSIEau]
}
