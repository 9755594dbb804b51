// Stand-in for the maker's job log states.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "info"
  val WARNING = "warning"
  val SUCCESS = "success"
  val ERROR = "error"
}
