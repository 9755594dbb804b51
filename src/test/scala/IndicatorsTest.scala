/*
 * Tests the SPI and threshold indicators and the indicator job through StandInApp, whose
 * application points at local IPS and Meteo Nappes servers and consumes job RPCs through
 * JobStandIn. Each test resets the database with one of two data sets and calls handlers by
 * routing key. Replies are checked with all, and stored rows and job logs are checked with query.
 */
import TestApp.{query, reset}
import controllers.PiezometryController
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json._
import stubs._

/** The app on the stand-ins: IPS and MeteEauNappes (free ports), job consumer. */
object StandInApp {
  /**
   * Being lazy, the application, the servers and the consumer are started once, on the first call,
   * and then shared. Each handler tuple from initRPC is turned into a map from routing key to
   * handler.
   */
  lazy val handlers = {
    val app = new GuiceApplicationBuilder().configure(
      "ips.url" -> s"http://localhost:${IpsStandIn.start(0).getAddress.getPort}",
      "meteonappes.url" -> s"http://localhost:${MeteoNappesStandIn.start(0).getAddress.getPort}").build()
    app.injector.instanceOf[RabbitMQUtil].consumeRPC(JobStandIn)
    app.injector.instanceOf[PiezometryController].initRPC()._3.map(h => h._2 -> h._1).toMap
  }

  /**
   * An unknown key throws NoSuchElementException from the map lookup.
   */
  def call(key: String, message: String): JsValue = Json.parse(handlers(key)(Json.parse(message)))

  /** Members at any depth, as JSON text. */
  def all(json: JsValue, member: String): Seq[String] = (json \\ member).map(_.toString)
}

/**
 * Piezometer 1 has monthly measures over 145 months, with today's value at 110 above the rest.
 * Piezometer 2 covers 61 months. Piezometer 3 has a single measure 20 days old.
 */
class IndicatorsTest {
  import StandInApp.{all, call}

  // 1: 13 years, today's high; 2: 6 years; 3: last at J-20; unit 5: 2 linked, 1 same code
  private val spiData =
    """INSERT INTO production_unit VALUES (5, 'B1'); INSERT INTO station_link VALUES ('B1', 5, 1, 'B2');
      INSERT INTO piezometer(id, code) VALUES (1, 'B1'), (2, 'B2'), (3, 'B3');
      INSERT INTO piezometer_measure SELECT 1, -1, current_date + interval '12 hours' - n * interval '1 month', 0,
        CASE n WHEN 0 THEN 110 ELSE 100 + n / 12 % 2 END FROM generate_series(0, 144) n;
      INSERT INTO piezometer_measure SELECT 2, -1, current_date - n * interval '1 month', 0, 100 FROM generate_series(0, 60) n;
      INSERT INTO piezometer_measure VALUES (3, -1, current_date - 20, 0, 100);"""

  // 4: J-7 at 23:00, J-6, J-3, envelope 12/8; 5: none at J-7
  private val thresholdData =
    """INSERT INTO piezometer(id, code) VALUES (4, 'B4'), (5, 'B4');
      INSERT INTO piezometer_measure SELECT i, -1, d::timestamp, 0, v FROM (VALUES (4, '2018-06-15', 12), (4, '2019-06-15', 8),
        (4, '2020-06-08 23:00', 10.2), (4, '2020-06-09', 9), (4, '2020-06-12', 11), (4, '2020-06-15 08:00', 10.1),
        (4, '2020-06-15 16:00', 10.3), (5, '2020-06-09', 10), (5, '2020-06-15', 10)) m(i, d, v);
      INSERT INTO station_threshold VALUES ('B4', 'piezometry', 'alert', 10.5, '3'), ('B4', 'piezometry', 'crisis', 10.2, '4');
      INSERT INTO installation VALUES (7, 'I7'); INSERT INTO station_link VALUES ('I7', 7, 1, 'B4');"""

  /**
   * ids is spliced in raw, so extra fields can follow the array.
   */
  private def spi(ids: String) = call(PIEZOMETER_SPI_MEASURE_ALL_READ, s"""{"stationIds":$ids}""")

  @Test def spiOfPiezometersAndLinkedStations(): Unit = {
    reset(spiData)
    // Only piezometer 1 gets an SPI (about 3.40, class "7", trend 0). Piezometer 2 fails for
    // having too few years, and piezometer 3 fails because its measure is older than 10 days.
    val res = spi("""[1,2,3],"acceptableDaysBefore":10""")
    assertEquals(3.40, (res \ 0 \ "SPI").as[Double], 0.01)
    assertEquals(Seq("\"7\"", "0"), Seq("SPIClass", "SPITrend").flatMap(all(res, _)))
    assertEquals(Seq("Less than 10 years of measures", "Last measure is before acceptable nb of days: J-10"), (res \\ "error").map(_.as[String]))
    // An SPI stored today is reused, so the 42 written here comes back unchanged.
    query("UPDATE calculated_measure SET value = 42 RETURNING 1")
    assertEquals(42.0, (spi("[1]") \ 0 \ "SPI").as[Double], 0) // stored at today: reused
    // Moved back a day, the stored value is stale and the SPI is recomputed.
    query("UPDATE calculated_measure SET date = date - interval '1 day' RETURNING 1")
    spi("[1]") // stored before today: recomputed
    // Both stored rows returned for indicator 1 belong to station 1.
    assertEquals(Seq("1", "1"), all(call(PIEZOMETER_INDICATOR_ALL_READ, """{"ids":[1,2],"indicatorId":1}"""), "idStation"))
    val linked = call(PIEZOMETER_SPI_LINKED_STATIONS_READ, """{"stationIds":[5,6],"stationType":5}""")
    // Unit 5 expands to itself, piezometer 2 (linked) and piezometer 1 (same code B1). Station 6
    // is not found, and station type 9 makes the call throw.
    assertEquals(Seq("5", "2", "1", "6", "\"Station code not found\""), all(linked, "stationId") ++ all(linked, "error").takeRight(1))
    assertThrows(classOf[Exception], () => call(PIEZOMETER_SPI_LINKED_STATIONS_READ, """{"stationIds":[5],"stationType":9}"""))
  }

  @Test def thresholdClassTrendAndReference(): Unit = {
    reset(thresholdData)
    def indicator(more: String) = call(PIEZOMETER_INDICATOR_THRESHOLD_READ, s"""{"stationIds":[4,5]$more}""")
    // Piezometer 4's envelope is 12/8 with a last value of 10.3, against thresholds of 10.5
    // (alert, class 3) and 10.2 (crisis, class 4).
    val res = indicator("")
    // Piezometer 4 gets class "3", alert and trend 2 against 10.2 at J-7. Piezometer 5 has no
    // measure at J-7, so it gets an error.
    assertEquals(Seq("10.3", "\"3\"", "2", "\"alert\"", "\"No measures at J-7\""),
      Seq("SPI", "SPIClass", "SPITrend", "overrunThresholdName", "error").flatMap(all(res, _)))
    // Measured 3 days back the reference is 11, a fall (1); 6 days back it is 9, a rise (0). These
    // codes follow SPIUtil.getSPITrendValue.
    assertEquals(Seq("1", "0", "2"), Seq(3, 6).flatMap(n => all(indicator(s""","nbDaysBeforeLastMeasure":$n"""), "SPITrend")))
    query("UPDATE station_threshold SET value = value + 0.2 RETURNING 1")
    // With the thresholds raised by 0.2, the class becomes "4".
    assertEquals(Seq("\"4\""), all(indicator(""), "SPIClass"))
    query("UPDATE station_threshold SET value = value - 1 RETURNING 1")
    // With the thresholds lowered by 1, installation 7, linked to B4, reads class "2".
    assertEquals(Seq("\"2\""), all(call(PIEZOMETER_INDICATOR_THRESHOLD_LINKED_STATIONS_READ, """{"stationIds":[7],"stationType":7}"""), "SPIClass"))
  }

  /**
   * The ids include 99, which has no data, alongside 1 and 4.
   */
  private def job(id: Int, start: Long, end: Long, every: String) = call(PIEZOMETER_INDICATOR_JOB, s"""{"jobExecutionId":9,
    "indicatorId":$id,"ids":[1,4,99],"calculType":"period","startPeriod":$start,"endPeriod":$end,"periodRecurrence":"$every"}""")

  @Test def spiJobOverAPeriod(): Unit = {
    reset(spiData)
    // Over two months at a monthly step, only station 1 is computed, and job_log holds an info
    // line, four successes and a closing info line.
    assertEquals(Json.obj("stations" -> 1), job(1, DateTime.now.minusMonths(2).getMillis, DateTime.now.getMillis, "month"))
    assertEquals(Seq("info", "success", "success", "success", "success", "info"), query("SELECT state FROM job_log").flatten)
  }

  @Test def thresholdJobOverAPeriod(): Unit = {
    reset(thresholdData)
    val day = new DateTime(2020, 6, 14, 0, 0).getMillis
    // 172800000 ms is two days, so the run spans 14 to 16 June daily. The log shows a warning, and
    // only one row is stored: 15 June 16:00, class 3, trend 2.
    assertEquals(Json.obj("stations" -> 1), job(2, day, day + 172800000L, "day"))
    assertEquals(Seq("info", "warning", "success", "success", "success", "info"), query("SELECT state FROM job_log").flatten)
    assertEquals(Seq(Seq("2020-06-15 16:00:00", "3", "2")), query("SELECT date, result_class, trend FROM calculated_measure"))
  }
}
