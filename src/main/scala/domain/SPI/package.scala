package domain

import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

package object SPI {
  /** Dates of the SPI results on the wire are epoch milliseconds. */
  implicit val dateTimeFormat: Format[DateTime] = DateUtil.dateTimeFormat
}
