/*
 * Checks the model messages and the Meteo Nappes model id lookup through StandInApp.call, with
 * rows reset or read through TestApp. The model test covers insert, update, launch, read, measures
 * by model and bulk replacement, and shows that a launch throws once its job is unknown to
 * JobStandIn.
 */
import StandInApp.{all, call}
import TestApp.{query, reset}
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._
import stubs.JobStandIn

class IAEauTest {
  /**
   * The model text is appended right after "idModel", so a caller can add more model fields after
   * the id.
   */
  private def model(key: String, model: String) = call(key, s"""{"user":"u","stationId":1,"model":{"idModel":$model}}""")

  @Test def modelsTheirCalculationAndMeasures(): Unit = {
    // Inserts four calculated measures of station 1, with values 1 to 4 and their own type and
    // model columns.
    reset("INSERT INTO calculated_measure SELECT 1, 'piezometry', v, date '2020-01-01' + v, v, 0, 0, 0, t, m " +
      "FROM (VALUES (1, 2, 1), (2, 2, 1), (3, 3, 1), (4, 2, 9)) x(v, t, m)")
    assertEquals(Json.obj("id" -> 1, "insert" -> 1), model(PIEZOMETER_MODEL_INSERT, """0,"name":"M","typeModel":"t""""))
    assertEquals(Json.obj("update" -> 1), model(PIEZOMETER_MODEL_UPDATE, """1,"name":"N""""))
    assertEquals(Json.obj("update" -> 1), model(PIEZOMETER_MODEL_LAUNCH, """1,"name":"N""""))
    assertEquals(Json.parse("""[{"idModel":1,"name":"N","x6":7}]"""), call(PIEZOMETER_MODEL_READ, """{"id":1}"""))
    // Measures come back grouped by type and model. Value 4 belongs to model 9, which is not the
    // station's, so it is absent.
    assertEquals(Set(Seq("1", "2"), Seq("3")), // by type and model, 9 not the station's
      call(PIEZOMETER_MODEL_MEASURES_READ, """{"id":1}""").as[Seq[JsValue]].map(all(_, "value")).toSet)
    // Setting replaces the station's models: two models given with id 0 are stored as ids 2 and 3
    // with update_login v, and model 1 is gone.
    assertEquals(Json.obj("update" -> 2), call(PIEZOMETER_MODEL_SET, """{"user":"v","id":1,"models":[{"idModel":0},{"idModel":0}]}"""))
    assertEquals(Seq(Seq("2", "v"), Seq("3", "v")), query("SELECT id_model, update_login FROM iaeau_model ORDER BY 1"))
    JobStandIn.knownJobs = Set()
    // The finally block restores knownJobs to Set(-13L), so later launches in the same JVM still
    // find their job.
    try assertThrows(classOf[Exception], () => model(PIEZOMETER_MODEL_LAUNCH, "2"))
    finally JobStandIn.knownJobs = Set(-13L)
  }

  @Test def meteoNappesModelId(): Unit = {
    reset("INSERT INTO piezometer VALUES (1, 'B1', '', '07548X0009/F', 0)")
    def modelId = call(PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, """{"id":1}""")
    assertEquals(Json.obj("modelId" -> JsNull), modelId)
    query("INSERT INTO sieau_parameters VALUES ('MeteoNappesEmail', 'user@example.org'), ('MeteoNappesPassword', 'secret') RETURNING 1")
    // With the Meteo Nappes credentials stored, the lookup returns id 2. Before that it returned
    // null.
    assertEquals(Json.obj("modelId" -> 2), modelId) // first match wins
  }
}
