// Stand-in for the maker's date helpers.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json.{Format, Reads, Writes}

object DateUtil {
  /** Dates on the wire are epoch milliseconds. */
  implicit val dateTimeFormat: Format[DateTime] = Format(Reads.DefaultJodaDateReads, Writes.DefaultJodaDateWrites)

  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  def getDate(date: Option[DateTime]): String = date.map(getDate).getOrElse("")

  /** The last millisecond of the date's day. */
  def setMaxDay(date: DateTime): DateTime = date.withTimeAtStartOfDay().plusDays(1).minusMillis(1)
}
