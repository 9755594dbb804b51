// Stand-in for the maker's indicator ids, stored as the type of a calculated measure.
package fr.aquasys.daeau.iaeau.constants

object IndicatorConstants {
  val IPS = 1
  val THRESHOLD = 2
}
