/*
 * Tests the measure reads, writes and situations of the piezometry service against a database that
 * seed resets before each test. Replies are checked by collecting numeric members, and level rows
 * are checked through query. Writes convert a depth to NGF with the landmark in force at the
 * measure's date, and replacements are expected to be atomic.
 */
import TestApp.{call, query, reset}
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

class MeasuresTest {

  /**
   * Landmarks are 110 until 2009 and 112 from 2010. Piezometer 1 has three level measures, one
   * temperature measure and one sample measure, and piezometer 2 has one level measure. The two
   * CREATE TABLE IF NOT EXISTS lines make the event and campaign tables exist even when empty.
   */
  @Before def seed(): Unit = reset(
    """CREATE TABLE IF NOT EXISTS piezometer_event(id_piezometer INT, number INT); CREATE TABLE IF NOT EXISTS piezometer_campaign(id INT);
      |INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', NULL, 100), (2, 'BSS002', 'P2', NULL, 50);
      |INSERT INTO piezometer_landmark VALUES (1, '2000-01-01', '2009-12-31', 110), (1, '2010-01-01', NULL, 112);
      |INSERT INTO piezometer_data_type VALUES (-1, 'level', 'm'), (3, 'temperature', NULL);
      |INSERT INTO piezometer_measure VALUES (1, -1, '2015-06-01 08:00', 10, 102, 9), (1, -1, '2015-06-01 20:00', 12, 100, 12),
      |  (1, -1, '2015-06-02 08:00', 11, 101, 11), (1, 3, '2015-06-01', 1, 111, 1), (2, -1, '2015-06-01', 5, 45, 5);
      |INSERT INTO piezometer_sample_measure VALUES (1, -1, '2015-05-01', 8, 104, 8);
      |INSERT INTO user_station VALUES ('all', 'piezometry', 'PIEZO', NULL), ('some', 'piezometry', 'PIEZO', 2);
      |INSERT INTO calculated_measure (id_station, station_type, id_measure, date, value, type_id) VALUES (1, 'piezometry', 0, '2015-06-02', 1, 2);""".stripMargin)

  /**
   * ms returns epoch milliseconds in the JVM's default zone, matching the dates sent in messages.
   */
  private def ms(date: String) = new DateTime(date).getMillis
  /**
   * m builds a measure of piezometer 1 whose heightQ is the depth. Its dataType defaults to -1.
   */
  private def m(date: String, depth: Double, dataType: Int = -1) = s"""{"piezometerId":1,"dataType":$dataType,"date":${ms(date)},"heightQ":$depth}"""
  private def values(r: JsValue, field: String = "resultMeasure") = (r \\ field).map(_.as[Double])
  /**
   * levels returns piezometer 1's level rows, ordered by date, as text triples of date, depth and
   * NGF.
   */
  private def levels = query("SELECT date::text, depth, ngf FROM piezometer_measure WHERE id_piezometer = 1 AND data_type = -1 ORDER BY date")

  @Test def readsWithDailyGrouping(): Unit = {
    // One value per day: 102 for 1 June, the higher of 102 and 100, and 101 for 2 June. The min
    // read gives 100 and 101.
    assertEquals(Seq(102.0, 101.0), values(call(PIEZOMETER_MEASURE_ALL_READ, """{"id":1}""")))
    assertEquals(Seq(100.0, 101.0), values(call(PIEZOMETER_MEASURE_MIN_READ, """{"id":1}""")))
    // The raw read keeps both 1 June measures inside the range.
    assertEquals(Seq(102.0, 100.0), values(call(PIEZOMETER_MEASURE_BRUTE_READ,
      s"""{"id":1,"startDate":${ms("2015-06-01")},"endDate":${ms("2015-06-01T23:00")}}""")))
    assertEquals(Json.parse(s"""[{"dataType":-1,"count":3,"startDate":${ms("2015-06-01T08:00")},"endDate":${ms("2015-06-02T08:00")},
      "min":100,"max":102},{"dataType":3,"count":1,"startDate":${ms("2015-06-01")},"endDate":${ms("2015-06-01")},"min":111,"max":111}]"""),
      call(PIEZOMETER_MEASURE_STATISTICS_GENERAL_READ, """{"id":1}"""))
    assertEquals(Json.parse("""[{"id":-1,"label":"level","unit":"m"},{"id":3,"label":"temperature"}]"""), call(PIEZOMETER_DATA_TYPES_ALL_READ, "{}"))
    assertEquals(Seq(111.0), values(call(PIEZOMETER_MEASURE_TYPE_ALL_READ, """{"id":1,"dataType":3}""")))
    assertEquals(Seq(104.0), values(call(PIEZOMETER_SAMPLE_MEASURE_READ, """{"id":1}""")))
    def chart(group: String, mode: Int) = call(PIEZOMETER_CHART_MEASURES_READ,
      s"""{"stationId":1,"dataType":-1,"groupFunc":"$group","displayCote":$mode}""")
    // Mode 2 charts depths. For 1 June, max yields 10, the depth of the 102 NGF measure.
    assertEquals(Json.parse(s"""[[${ms("2015-06-01")},10],[${ms("2015-06-02")},11]]"""), chart("max", 2))
    // Mode 1 averages NGF: (102 + 100) / 2 = 101.
    assertEquals(Json.parse(s"""[[${ms("2015-06-01")},101],[${ms("2015-06-02")},101]]"""), chart("average", 1))
    assertEquals(3, chart("all", 3).as[Seq[JsValue]].size)
    // A message without an id is answered with 400.
    assertEquals(Json.obj("error" -> 400), call(PIEZOMETER_MEASURE_MIN_READ, "{}"))
  }

  @Test def writesWithTheLandmarkInForce(): Unit = {
    def write(key: String, measures: String*) = call(key, s"""{"id":1,"dataType":3,"measures":[${measures.mkString(",")}]}""")
    // NGF = landmark − depth: 110 − 5 = 105 in 2005 and 112 − 2 = 110 in 2015.
    assertEquals(Json.obj("update" -> 2), write(PIEZOMETER_MEASURES_UPDATE, m("2005-06-01", 5), m("2015-06-01T20:00", 2)))
    assertEquals(Seq(Seq("2005-06-01 00:00:00", "5", "105"), Seq("2015-06-01 20:00:00", "2", "110")), Seq(levels.head, levels(2)))
    assertEquals(Json.obj("delete" -> 1), write(PIEZOMETER_MEASURES_DELETE, m("2005-06-01", 0)))
    assertEquals(Json.obj("update" -> 1), write(PIEZOMETER_MEASURES_RAW_UPDATE, m("2015-06-02T08:00", 4)))
    // Resetting from 12:00 on 1 June restores the two measures inside the range to their seeded
    // values, as levels shows next.
    assertEquals(Json.obj("update" -> 2), call(PIEZOMETER_MEASURES_TYPE_RESET,
      s"""{"id":1,"dataType":-1,"startDate":${ms("2015-06-01T12:00")},"endDate":${ms("2015-06-03")},"user":"u"}"""))
    assertEquals(Seq(Seq("2015-06-01 08:00:00", "10", "102"), Seq("2015-06-01 20:00:00", "12", "100"),
      Seq("2015-06-02 08:00:00", "11", "101")), levels)
    // Stored under the message's data type 3 even though the measure carries 0, with an NGF of 112
    // − 3 = 109.
    assertEquals(Json.obj("update" -> 1), write(PIEZOMETER_MEASURES_TYPE_UPDATE, m("2015-06-05", 3, 0)))
    assertEquals(Seq(111.0, 109.0), values(call(PIEZOMETER_MEASURE_TYPE_ALL_READ, """{"id":1,"dataType":3}""")))
    assertEquals(Json.obj("delete" -> 1), write(PIEZOMETER_MEASURES_TYPE_DELETE, m("2015-06-05", 0)))
    assertEquals(Json.obj("update" -> 1), write(PIEZOMETER_MEASURES_SAMPLE_UPDATE, m("2015-05-01", 2)))
    // The sample update gives an NGF of 112 − 2 = 110.
    assertEquals(Seq(110.0), values(call(PIEZOMETER_SAMPLE_MEASURE_READ, """{"id":1}""")))
    assertEquals(Json.obj("delete" -> 1), write(PIEZOMETER_MEASURES_SAMPLE_DELETE, m("2015-05-01", 0)))
    // With a data type, only the remaining temperature measure goes. Without one, the three level
    // measures of piezometer 1 go.
    assertEquals(Json.obj("delete" -> 1), call(PIEZOMETER_MEASURES_RAW_DELETE, """{"id":1,"dataType":3}"""))
    assertEquals(Json.obj("delete" -> 3), call(PIEZOMETER_MEASURES_RAW_DELETE, """{"id":1}"""))
  }

  @Test def replaceInOneTransaction(): Unit = {
    def replace(measures: String*) = call(PIEZOMETER_MEASURES_RAW_REPLACE,
      s"""{"id":1,"startDate":${ms("2015-06-01")},"endDate":${ms("2015-06-01T23:00")},"measures":[${measures.mkString(",")}]}""")
    val before = levels
    // Two measures at the same date make the replace throw, and levels stays as before, so the
    // deletion of the range was undone too.
    assertTrue(Try(replace(m("2015-06-01T10:00", 1), m("2015-06-01T10:00", 2))).isFailure)
    assertEquals(before, levels)
    // The 1 June 08:00 and 20:00 measures are replaced by one at 10:00 with an NGF of 112 − 1 =
    // 111, while 2 June is left untouched.
    assertEquals(Json.obj("update" -> 1), replace(m("2015-06-01T10:00", 1)))
    assertEquals(Seq(Seq("2015-06-01 10:00:00", "1", "111"), before(2)), levels)
  }

  @Test def keyFiguresSituationsAndFollow(): Unit = {
    assertEquals(Seq(2, 5, 0, 0), (call(PIEZOMETER_KEYFIGURES, "{}") \\ "value").map(_.as[Int]))
    def situation(key: String, date: String = "") = call(key, s"""{"ids":[1,2],"dataType":-1$date}""")
    val past = s""","date":${ms("2015-06-01T23:00")}"""
    // At 23:00 on 1 June, piezometer 1's last measure is the 20:00 one (100) and piezometer 2's is
    // 45.
    assertEquals(Seq(100.0, 45.0), values(situation(PIEZOMETER_SITUATION_RAW_READ, past)))
    assertEquals(Seq(101.0, 45.0), values(situation(PIEZOMETER_SITUATION_TYPE_READ)))
    // Only piezometer 1 has a sample measure.
    assertEquals(Seq(104.0), values(situation(PIEZOMETER_SITUATION_SAMPLE_READ, past)))
    // The days are counted up to 5 June: from 2 June that is 3, and from 1 June that is 4.
    assertEquals(Seq(3.0, 4.0), values(situation(PIEZOMETER_SITUATION_DAYS_READ, s""","date":${ms("2015-06-05")}"""), "days"))
    def follow(user: String) = call(PIEZOMETER_OBSERVATORY_FOLLOW, s"""{"ids":[1,2],"user":"$user"}""")
    assertEquals(Json.arr(), follow("nobody"))
    // The threshold comes from the calculated_measure row seeded with type_id 2.
    assertEquals(1.0, (follow("all") \ 0 \ "threshold" \ "value").as[Double], 0)
    assertEquals(Seq(101.0, 45.0), values(follow("all"), "ngf"))
    // 'some' sees only piezometer 2, which has no stored indicators, so both come out null.
    assertEquals(Json.parse(s"""[{"id":2,"date":${ms("2015-06-01")},"ngf":45,"threshold":null,"ips":null}]"""), follow("some"))
  }
}
