import StandInApp.call
import TestApp.{query, reset}
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsNull, JsValue, Json}
import stubs.{JobStandIn, MeteoNappesStandIn}

class IAEauTest {
  private def model(key: String, user: String, model: String) = call(key, s"""{"user":"$user","stationId":1,"model":$model}""")

  @Test def modelsAndTheirCalculation(): Unit = {
    reset()
    assertEquals(Json.obj("id" -> 1, "insert" -> 1), model(PIEZOMETER_MODEL_INSERT, "u", """{"idModel":0,"name":"M","typeModel":"arima"}"""))
    assertEquals(Json.obj("update" -> 1), model(PIEZOMETER_MODEL_UPDATE, "u", """{"idModel":1,"name":"N"}"""))
    assertEquals(Json.obj("update" -> 1), model(PIEZOMETER_MODEL_LAUNCH, "v", """{"idModel":1,"name":"N"}"""))
    assertEquals(Json.parse("""[{"idModel":1,"name":"N","x6":7}]"""), call(PIEZOMETER_MODEL_READ, """{"id":1}"""))
    assertEquals(Seq(Seq("v")), query("SELECT update_login FROM iaeau_model WHERE update_date IS NOT NULL"))
    assertEquals(Json.obj("update" -> 2), call(PIEZOMETER_MODEL_SET, """{"user":"u","id":1,"models":[{"idModel":0,"name":"A"},{"idModel":0,"name":"B"}]}"""))
    assertEquals(Seq(Seq("2", "A"), Seq("3", "B")), query("SELECT id_model, name FROM iaeau_model ORDER BY 1"))
    JobStandIn.knownJobs = Set()
    try assertThrows(classOf[Exception], () => model(PIEZOMETER_MODEL_LAUNCH, "v", """{"idModel":2}"""))
    finally JobStandIn.knownJobs = Set(-13L)
  }

  @Test def calculatedMeasuresByTypeAndModel(): Unit = {
    reset("""INSERT INTO iaeau_model(id_station, station_type, name) VALUES (1, 'piezometry', 'M');
      |INSERT INTO calculated_measure(id_station, station_type, id_measure, date, value, type_id, id_model) VALUES
      |  (1, 'piezometry', 1, '2020-01-01', 1, 2, 1), (1, 'piezometry', 2, '2020-01-02', 2, 2, 1),
      |  (1, 'piezometry', 3, '2020-01-01', 3, 3, 1), (1, 'piezometry', 4, '2020-01-01', 4, 2, 9);""".stripMargin)
    val res = call(PIEZOMETER_MODEL_MEASURES_READ, """{"id":1}""").as[Seq[JsValue]].sortBy(m => (m \ "measures" \ 0 \ "typeId").as[Int])
    assertEquals(Seq("M", "M"), res.map(m => (m \ "name").as[String]))
    assertEquals(Seq(Seq(1.0, 2.0), Seq(3.0)), res.map(m => (m \ "measures").as[Seq[JsValue]].map(v => (v \ "value").as[Double])))
  }

  @Test def meteoNappesModelId(): Unit = {
    reset("INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', '07548X0009/F', 0);")
    assertEquals(Json.obj("modelId" -> JsNull), call(PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, """{"id":1}"""))
    query(s"INSERT INTO sieau_parameters VALUES ('MeteoNappesEmail', '${MeteoNappesStandIn.Email}'), " +
      s"('MeteoNappesPassword', '${MeteoNappesStandIn.Password}') RETURNING 1")
    assertEquals(Json.obj("modelId" -> 2), call(PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, """{"id":1}"""))
  }
}
