// Stand-in for the maker's station constants: the piezometry station type and the three rights a user may have.
package fr.aquasys.constants

object StationTypeConstants {
  val TYPE_STATION_PIEZO = "piezometry"
  val FORBIDEN = "forbidden"
  val ALL = "all"
  val SOME = "some"
}
