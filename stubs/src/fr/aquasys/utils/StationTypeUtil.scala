// Stand-in for the maker's station type names.
package fr.aquasys.utils

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
}
