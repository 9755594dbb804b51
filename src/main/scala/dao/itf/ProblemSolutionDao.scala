/*
 * Read-only contract for the diagnostic referential tables, bound by Guice to
 * AnormProblemSolutionDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.impl.AnormProblemSolutionDao
import domain._

@ImplementedBy(classOf[AnormProblemSolutionDao])
trait ProblemSolutionDao {
  def getDiagnostics: Seq[Diagnostic]
  def getMaterialLinks: Seq[DiagnosticMaterialLink]
  def getEventTypeLinks: Seq[DiagnosticEventTypeLink]
  def getSolutions: Seq[Solution]
  def getProblemSolutions: Seq[ProblemSolution]
}
