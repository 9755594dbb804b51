package domain

import play.api.libs.json.Json

/** The diagnostic referential: diagnostics, the material and event types they apply to, solutions, the solutions of each. */
case class Diagnostic(code: Int, label: String)
case class DiagnosticMaterialLink(codeDiagnostic: Int, materialType: Int)
case class DiagnosticEventTypeLink(codeDiagnostic: Int, eventType: String)
case class Solution(code: Int, label: String, isReplacement: Boolean)
case class ProblemSolution(codeDiagnostic: Int, codeSolution: Int)

object Diagnostic { implicit val writes = Json.writes[Diagnostic] }
object DiagnosticMaterialLink { implicit val writes = Json.writes[DiagnosticMaterialLink] }
object DiagnosticEventTypeLink { implicit val writes = Json.writes[DiagnosticEventTypeLink] }
object Solution { implicit val writes = Json.writes[Solution] }
object ProblemSolution { implicit val writes = Json.writes[ProblemSolution] }
