import TestApp.{query, reset}
import controllers.PiezometryController
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}
import stubs.{IpsStandIn, JobStandIn, MeteoNappesStandIn}

/** The application pointed at the IPS and MeteEauNappes stand-ins on free ports, the job stand-in consuming. */
object StandInApp {
  lazy val handlers: Map[String, JsValue => String] = {
    val app = new GuiceApplicationBuilder().configure(
      "ips.url" -> s"http://localhost:${IpsStandIn.start(0).getAddress.getPort}/IPS.ashx",
      "meteonappes.url" -> s"http://localhost:${MeteoNappesStandIn.start(0).getAddress.getPort}").build()
    app.injector.instanceOf[RabbitMQUtil].consumeRPC(JobStandIn)
    app.injector.instanceOf[PiezometryController].initRPC()._3.map(h => h._2 -> h._1).toMap
  }

  def call(key: String, message: String): JsValue = Json.parse(handlers(key)(Json.parse(message)))
}

class IndicatorsTest {
  import StandInApp.call

  // 1: 13 years of monthly levels up to today noon, today's far above; 2: 6 years; 3: last measure at J-20
  private val spiData =
    """INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', NULL, 0), (2, 'BSS002', 'P2', NULL, 0), (3, 'BSS003', 'P3', NULL, 0);
      |INSERT INTO piezometer_measure SELECT 1, -1, current_date + interval '12 hours' - n * interval '1 month', NULL,
      |  CASE n WHEN 0 THEN 110 ELSE 100 + n / 12 % 2 END, NULL FROM generate_series(0, 144) n;
      |INSERT INTO piezometer_measure SELECT 2, -1, current_date - n * interval '1 month', NULL, 100, NULL FROM generate_series(0, 60) n;
      |INSERT INTO piezometer_measure VALUES (3, -1, current_date - 20, NULL, 100, NULL);""".stripMargin

  // 4: last day 2020-06-15 (10.1 and 10.3), J-7 at 23:00 10.2, J-6 9, J-3 11, same day 2018/2019 12 and 8; 5: nothing at J-7
  private val thresholdData =
    """INSERT INTO piezometer VALUES (4, 'BSS004', 'P4', NULL, 0), (5, 'BSS005', 'P5', NULL, 0);
      |INSERT INTO piezometer_measure VALUES (4, -1, '2018-06-15', NULL, 12, NULL), (4, -1, '2019-06-15', NULL, 8, NULL),
      |  (4, -1, '2020-06-08 23:00', NULL, 10.2, NULL), (4, -1, '2020-06-09', NULL, 9, NULL), (4, -1, '2020-06-12', NULL, 11, NULL),
      |  (4, -1, '2020-06-15 08:00', NULL, 10.1, NULL), (4, -1, '2020-06-15 16:00', NULL, 10.3, NULL),
      |  (5, -1, '2020-06-09', NULL, 10, NULL), (5, -1, '2020-06-15', NULL, 10, NULL);
      |INSERT INTO station_threshold VALUES ('BSS004', 'piezometry', 'alert', 10.5, '3', NULL),
      |  ('BSS004', 'piezometry', 'crisis', 10.2, '4', NULL), ('BSS004', 'piezometry', 'overrun', 11, '5', '1'),
      |  ('BSS005', 'piezometry', 'alert', 10.5, '3', NULL);
      |INSERT INTO installation VALUES (7, 'INST7'); INSERT INTO station_link VALUES ('INST7', 7, 1, 'BSS004');""".stripMargin

  private def spi(ids: String, more: String = "") = call(PIEZOMETER_SPI_MEASURE_ALL_READ, s"""{"stationIds":$ids$more}""")

  private def values(json: JsValue, member: String) = json.as[Seq[JsValue]].map(j => (j \ member).as[Double])

  @Test def spiStoredReusedOrRecomputedAndRejected(): Unit = {
    reset(spiData)
    val res = spi("[1,2,3]", ""","acceptableDaysBefore":10""")
    assertEquals(3.40, (res \ 0 \ "SPI").as[Double], 0.01)
    assertEquals(("7", 0), ((res \ 0 \ "SPIClass").as[String], (res \ 0 \ "SPITrend").as[Int]))
    assertEquals("Less than 10 years of measures", (res \ 1 \ "error").as[String])
    assertEquals("Last measure is before acceptable nb of days: J-10", (res \ 2 \ "error").as[String])
    query("UPDATE calculated_measure SET value = 42 RETURNING 1")
    assertEquals(42.0, (spi("[1]") \ 0 \ "SPI").as[Double], 0) // stored at today's last measure: reused
    query("UPDATE calculated_measure SET date = date - interval '1 day' RETURNING 1")
    assertEquals(3.40, (spi("[1]") \ 0 \ "SPI").as[Double], 0.01) // stored before today: recomputed
    assertEquals(Seq(42.0, 3.40), values(call(PIEZOMETER_INDICATOR_ALL_READ, """{"ids":[1],"indicatorId":1}"""), "value")
      .map(v => math.round(v * 100) / 100.0))
  }

  @Test def linkedStationsSPI(): Unit = {
    reset(spiData + "INSERT INTO production_unit VALUES (5, 'BSS001'); INSERT INTO station_link VALUES ('BSS001', 5, 1, 'BSS002');")
    val res = call(PIEZOMETER_SPI_LINKED_STATIONS_READ, """{"stationIds":[5,6],"stationType":5}""")
    assertEquals(Seq(2.0, 1.0), values((res \ 0 \ "linkedStationsSPI").get, "stationId"))
    assertEquals("Station code not found", (res \ 1 \ "error").as[String])
    assertThrows(classOf[Exception], () => call(PIEZOMETER_SPI_LINKED_STATIONS_READ, """{"stationIds":[5],"stationType":9}"""))
  }

  @Test def thresholdClassTrendAndReference(): Unit = {
    reset(thresholdData)
    def indicator(ids: String, more: String) = call(PIEZOMETER_INDICATOR_THRESHOLD_READ, s"""{"stationIds":$ids$more}""")
    val res = indicator("[4,5]", ""","nbDaysBeforeLastMeasure":7,"fluctuationPercentage":0.1""")
    assertEquals(Json.obj("stationId" -> 4, "SPI" -> 10.3, "SPIClass" -> "3", "SPITrend" -> 2, "date" -> new DateTime(2020, 6, 15, 16, 0).getMillis,
      "overrunThresholdName" -> "alert", "overrunThresholdValue" -> 10.5), (res \ 0).get)
    assertEquals("No measures at J-7", (res \ 1 \ "error").as[String])
    assertEquals(Seq(1.0, 0.0), Seq(3, 6).map(n => (indicator("[4]", s""","nbDaysBeforeLastMeasure":$n""") \ 0 \ "SPITrend").as[Double]))
    assertEquals("Last measure is before acceptable nb of days: J-10", (indicator("[4]", ""","acceptableDaysBefore":10""") \ 0 \ "error").as[String])
    query("UPDATE station_threshold SET value = value + 0.2 RETURNING 1")
    assertEquals("4", (indicator("[4]", "") \ 0 \ "SPIClass").as[String])
    query("UPDATE station_threshold SET value = value - 1 RETURNING 1")
    assertEquals("2", (call(PIEZOMETER_INDICATOR_THRESHOLD_LINKED_STATIONS_READ, """{"stationIds":[7],"stationType":7}""")
      \ 0 \ "linkedStationsSPI" \ 0 \ "SPIClass").as[String])
  }

  private def job(indicatorId: Int, options: String) =
    call(PIEZOMETER_INDICATOR_JOB, s"""{"jobExecutionId":9,"indicatorId":$indicatorId,"ids":[1,4,99],$options}""")

  @Test def spiJobOverAPeriod(): Unit = {
    reset(spiData)
    val start = DateTime.now.minusMonths(2).getMillis
    assertEquals(Json.obj("stations" -> 1), job(1, s""""calculType":"period","startPeriod":$start,"endPeriod":${DateTime.now.getMillis},"periodRecurrence":"month""""))
    assertEquals(Seq(Seq("3")), query("SELECT count(*) FROM calculated_measure WHERE type_id = 1"))
    job(1, s""""calculType":"period","startPeriod":$start""")
    assertEquals(Seq("info", "success", "success", "success", "success", "info", "info", "error", "info"), query("SELECT state FROM job_log").map(_.head))
    assertEquals(Json.obj("error" -> 400), job(3, """"calculType":"lastDate""""))
  }

  @Test def thresholdJobOverAPeriod(): Unit = {
    reset(thresholdData)
    val day = new DateTime(2020, 6, 14, 0, 0).getMillis
    assertEquals(Json.obj("stations" -> 1), job(2, s""""calculType":"period","startPeriod":$day,"endPeriod":${day + 2 * 86400000L},"periodRecurrence":"day""""))
    assertEquals(Seq("info", "warning", "success", "success", "success", "info"), query("SELECT state FROM job_log WHERE job_execution_id = 9").map(_.head))
    assertEquals(Seq(Seq("2020-06-15 16:00:00", "3", "2")), query("SELECT date, result_class, trend FROM calculated_measure"))
  }
}
