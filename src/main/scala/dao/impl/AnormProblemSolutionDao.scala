/*
 * Reads each table of the diagnostic referential whole with Anorm, sorted by its key columns, for
 * the read-only lists of ProblemSolutionController.
 */
package dao.impl

import javax.inject.Inject

import anorm._
import anorm.Macro.ColumnNaming.SnakeCase
import dao.itf.ProblemSolutionDao
import domain._
import play.api.db.Database

class AnormProblemSolutionDao @Inject()(database: Database) extends ProblemSolutionDao {
  def getDiagnostics: Seq[Diagnostic] = database.withConnection { implicit c =>
    // No naming conversion is applied, because the fields code and label match their columns.
    SQL"SELECT * FROM piezometer_diagnostic ORDER BY code".as(Macro.namedParser[Diagnostic].*)
  }

  def getMaterialLinks: Seq[DiagnosticMaterialLink] = database.withConnection { implicit c =>
    // SnakeCase maps codeDiagnostic to code_diagnostic and materialType to material_type.
    SQL"SELECT * FROM piezometer_diagnostic_material ORDER BY 1, 2".as(Macro.namedParser[DiagnosticMaterialLink](SnakeCase).*)
  }

  def getEventTypeLinks: Seq[DiagnosticEventTypeLink] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_diagnostic_event_type ORDER BY 1, 2".as(Macro.namedParser[DiagnosticEventTypeLink](SnakeCase).*)
  }

  def getSolutions: Seq[Solution] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_solution ORDER BY code".as(Macro.namedParser[Solution](SnakeCase).*)
  }

  def getProblemSolutions: Seq[ProblemSolution] = database.withConnection { implicit c =>
    // Sorted by the first two columns, taken positionally.
    SQL"SELECT * FROM piezometer_problem_solution ORDER BY 1, 2".as(Macro.namedParser[ProblemSolution](SnakeCase).*)
  }
}
