/*
 * Checks the piezometry handlers on station links by calling them directly by routing key, without
 * the broker, and reads tables back with query. reset rebuilds the same seed before each test, so
 * one test's writes never reach another. The seed gives piezometer 1 two landmarks, measures,
 * network links and one threshold, plus two users with different rights.
 */
import TestApp.{call, query, reset}
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.Assert.assertEquals
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class StationLinksTest {

  /**
   * Piezometer 1 has ground altitude 100, landmark 110 until 2009, then 112 with no end date. User
   * all has no station restriction and user some only station 2; any other login has no row and so
   * no rights.
   */
  @Before def seed(): Unit = reset(
    """INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', 'OLD001', 100), (2, 'BSS002', 'P2', NULL, 50);
      |INSERT INTO piezometer_landmark VALUES (1, '2000-01-01', '2009-12-31', 110), (1, '2010-01-01', NULL, 112);
      |INSERT INTO piezometer_measure VALUES (1, -1, '2005-06-01', 10, NULL, 10), (1, -1, '2015-06-01', 10, NULL, 10),
      |  (1, 3, '2015-06-01', 1, NULL, 1);
      |INSERT INTO user_station VALUES ('all', 'piezometry', 'PIEZO', NULL), ('some', 'piezometry', 'PIEZO', 2);
      |INSERT INTO station_measure_method VALUES ('piezometry', 1, 1, 10), ('piezometry', 2, 2, 20);
      |INSERT INTO piezometer_network_link VALUES (1, 7), (2, 7), (2, 8);
      |INSERT INTO station_threshold VALUES ('BSS001', 'piezometry', 'alert', 105, '3', NULL);""".stripMargin)

  private def user(login: String) = s"""{"user":"$login","module":"PIEZO"}"""

  @Test def chartLandmarks(): Unit =
    // lastlandmark is 112, the landmark with the latest start and no end date.
    assertEquals(Json.parse("""[{"id":1,"lastlandmark":112,"groundRefAlti":100}]"""), call(PIEZOMETER_CHART_LANDMARKS_READ, """{"ids":[1]}"""))

  @Test def recalculateNGFWithTheLandmarkInForce(): Unit = {
    // Measures of data type -1 get NGF = landmark height - depth. The 2005 measure gives 110 - 10
    // = 100 and the 2015 one gives 112 - 10 = 102. The data type 3 row keeps its NULL.
    assertEquals(Json.obj("update" -> 1), call(PIEZOMETER_DATATYPE_RECALCULATE_NGF, """{"user":"admin","id":-1}"""))
    assertEquals(Seq(Seq("-1", "100"), Seq("-1", "102"), Seq("3", null)),
      query("SELECT data_type, ngf FROM piezometer_measure ORDER BY data_type, date"))
  }

  @Test def contributorLinksFollowTheRights(): Unit = {
    assertEquals(Json.arr(), call(PIEZOMETER_MEASUREMODE_ALL_READ, user("nobody")))
    assertEquals(2, call(PIEZOMETER_MEASUREMODE_ALL_READ, user("all")).as[Seq[JsValue]].size)
    assertEquals(Json.parse("""[{"idStation":2,"measureMode":2,"contributor":20}]"""), call(PIEZOMETER_MEASUREMODE_ALL_READ, user("some")))
  }

  @Test def networkLinks(): Unit = {
    assertEquals(Json.arr(), call(PIEZOMETER_NETWORK_LINK_ALL_READ, user("nobody")))
    // User all sees all three links: 1-7, 2-7 and 2-8.
    assertEquals(3, call(PIEZOMETER_NETWORK_LINK_ALL_READ, user("all")).as[Seq[JsValue]].size)
    assertEquals(Json.parse("""[{"idPiezometer":2,"idNetwork":7},{"idPiezometer":2,"idNetwork":8}]"""),
      call(PIEZOMETER_NETWORK_LINK_ALL_READ, user("some")))
    assertEquals(Json.parse("""[{"idPiezometer":1,"idNetwork":7}]"""), call(PIEZOMETER_NETWORK_LINK_READ, """{"id":1}"""))
    assertEquals(Json.parse("""[{"idPiezometer":1,"idNetwork":7},{"idPiezometer":2,"idNetwork":7}]"""),
      call(PIEZOMETER_NETWORK_LINK_ID_READ, """{"id":7}"""))
  }

  @Test def thresholdDisplayModes(): Unit = {
    // With threshold 105, ground altitude 100 and last landmark 112, mode 1 returns the stored
    // 105, mode 2 returns 112 - 105 = 7 and mode 3 returns 100 - 105 = -5.
    def value(mode: Int) = (call(PIEZOMETER_THRESHOLD_READ, s"""{"id":1,"displayCote":$mode}""") \ 0 \ "value").as[Double]
    assertEquals(105.0, value(1), 0)
    assertEquals(7.0, value(2), 0)
    assertEquals(-5.0, value(3), 0)
    assertEquals(7.0, (call(PIEZOMETER_THRESHOLD_ALL_READ, """{"displayCote":2}""") \ 0 \ "value").as[Double], 0)
    // RETURNING 1 gives the INSERT a result set, because query runs SQL through executeQuery. The
    // new piezometer has ground altitude 50 and no landmark.
    query("INSERT INTO piezometer VALUES (3, 'BSS0011', 'P3', NULL, 50) RETURNING 1") // code holds BSS001
    query("INSERT INTO station_threshold VALUES ('BSS0011', 'piezometry', 'alert', 40, '3', NULL) RETURNING 1")
    // Each threshold is converted with its own piezometer: 100 - 105 = -5 for BSS001 and 50 - 40 =
    // 10 for BSS0011.
    assertEquals(Seq(-5.0, 10.0), (call(PIEZOMETER_THRESHOLD_ALL_READ, """{"displayCote":3}""") \\ "value").map(_.as[Double]).sorted)
  }

  @Test def thresholdWrittenInDepthRoundTrips(): Unit = {
    // The thresholds read in depth mode (7) are written back in that same mode, so the stored
    // value must come back as 112 - 7 = 105.
    val read = call(PIEZOMETER_THRESHOLD_READ, """{"id":1,"displayCote":2}""")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call(PIEZOMETER_THRESHOLD_UPDATE, Json.obj("id" -> 1, "displayCote" -> 2, "thresholds" -> read).toString))
    assertEquals(Seq(Seq("BSS001", "105")), query("SELECT code, value FROM station_threshold"))
    assertEquals(read, call(PIEZOMETER_THRESHOLD_READ, """{"id":1,"displayCote":2}"""))
  }

  @Test def chartOptions(): Unit = {
    val options = Json.parse("""[{"dataType":-1,"displayCote":2,"min":1.5,"max":9}]""")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call(PIEZOMETER_OPTIONS_UPDATE, Json.obj("id" -> 1, "options" -> options).toString))
    assertEquals(options, call(PIEZOMETER_OPTIONS_READ, """{"id":1}"""))
  }

  @Test def badMessagesAndUnknownIds(): Unit = {
    // A request without id gets 400, while an unknown id sent without displayCote gets 404, so
    // only id is required for this read.
    assertEquals(Json.obj("error" -> 400), call(PIEZOMETER_THRESHOLD_READ, """{"displayCote":2}"""))
    assertEquals(Json.obj("error" -> 400), call(PIEZOMETER_NETWORK_LINK_ALL_READ, """{"user":"all"}"""))
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETER_THRESHOLD_READ, """{"id":9}"""))
  }
}
