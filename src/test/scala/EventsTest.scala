/*
 * Exercises the event, campaign, diagnostic and publication messages of the piezometry service
 * against a database that seed resets before each test. Most tests send a message by routing key
 * through TestApp.call and compare the JSON reply, sometimes together with rows read back through
 * query. publishEvent also checks what reached the local HTTP server started by FacebookStandIn,
 * and sendByMail checks what reached the mail consumer.
 */
import TestApp.{app, call, query, reset}
import controllers.EventController
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.Json
import stubs.{FacebookStandIn, MailStandIn}

import scala.util.Try

class EventsTest {

  /**
   * Piezometer 1 is visited by campaign 1 only, and piezometer 2 by campaigns 1 and 2. Campaign 1
   * is current and campaign 2 is completed. User 'all' has a NULL station and 'some' has station
   * 2. Piezometer 1 has events 1 and 2 of campaign 1 and event 3 of campaign 2, and actions on
   * events 1, 1, 2 and 3.
   */
  @Before def seed(): Unit = reset(
    """INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', NULL, 100), (2, 'BSS002', 'P2', NULL, 50);
      |INSERT INTO user_station VALUES ('all', 'piezometry', 'PIEZO', NULL), ('some', 'piezometry', 'PIEZO', 2);
      |INSERT INTO piezometer_campaign (name, status) VALUES ('C1', 1), ('C2', 2);
      |INSERT INTO piezometer_campaign_station VALUES (1, 1), (1, 2), (2, 2);
      |INSERT INTO piezometer_event VALUES (1, 1, '2020-01-01', NULL, NULL, 1, TRUE, NULL),
      |  (1, 2, '2020-02-01', NULL, 'pump', 1, TRUE, '2020-03-01'), (1, 3, '2020-03-01', NULL, NULL, 2, NULL, NULL);
      |INSERT INTO piezometer_diagnostic VALUES (1, 'Broken'), (2, 'Dirty');
      |INSERT INTO piezometer_diagnostic_material VALUES (1, 5);
      |INSERT INTO piezometer_diagnostic_event_type VALUES (1, 'M');
      |INSERT INTO piezometer_solution VALUES (1, 'Replace', TRUE), (2, 'Clean', FALSE);
      |INSERT INTO piezometer_problem_solution VALUES (1, 1), (2, 2);
      |INSERT INTO piezometer_event_action VALUES (1, 1, 1, 1, 5, NULL), (1, 1, 1, 1, 6, NULL), (1, 2, 1, 1, 5, NULL), (1, 3, 2, 2, 5, NULL);
      |INSERT INTO sieau_parameters VALUES ('facebookToken', 'token');""".stripMargin)

  /**
   * Collects every member named field at any depth of the reply, in document order, as Ints.
   */
  private def ids(key: String, message: String = "{}", field: String = "number") = (call(key, message) \\ field).map(_.as[Int])
  private val one = """{"id":1}"""

  @Test def campaignReads(): Unit = {
    // The expected results are: all campaigns [1,2], the campaigns of piezometer 1 [1], current
    // campaigns [1] and completed campaigns [2].
    assertEquals(Seq(Seq(1, 2), Seq(1), Seq(1), Seq(2)), Seq(PIEZOMETER_CAMPAIGN_ALL_READ -> "{}", PIEZOMETER_CAMPAIGN_READ -> one,
      PIEZOMETER_CURRENT_CAMPAIGN_ALL_READ -> "{}", PIEZOMETER_COMPLETED_CAMPAIGN_ALL_READ -> "{}").map(k => ids(k._1, k._2, "id")))
    // The expected object has no beginDate, endDate or comment, so absent options must be left out
    // of the reply rather than written as null.
    assertEquals(Json.parse("""{"id":1,"name":"C1","status":1,"piezometers":[1,2]}"""), call(PIEZOMETER_SINGLE_CAMPAIGN_READ, one))
  }

  @Test def createCampaign(): Unit = {
    // The new campaign takes id 3. Piezometer 2 is then visited by campaigns 1, 2 and 3.
    assertEquals(Json.obj("insert" -> 1, "id" -> 3), call(PIEZOMETER_CAMPAIGN_CREATE, """{"name":"C3","piezometers":[2]}"""))
    assertEquals(Seq(1, 2, 3), ids(PIEZOMETER_CAMPAIGN_READ, """{"id":2}""", "id"))
  }

  // piezometer 1: events 1, 2 of campaign 1 and 3 of campaign 2, which does not visit it
  @Test def progressCountsPiezometersWithAnEvent(): Unit = {
    // Campaign 1 visits two piezometers, and only piezometer 1 has an event of it, which gives 1.
    // An unknown campaign gives 404.
    assertEquals(Json.obj("id" -> 1, "nbStations" -> 2, "nbStationsWithEvents" -> 1), call(PIEZOMETER_CAMPAIGN_PROGRESS, one))
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETER_CAMPAIGN_PROGRESS, """{"id":9}"""))
    // Campaign 2 counts 0: piezometer 2 has no events, and event 3 of piezometer 1 is not counted
    // because campaign 2 does not visit piezometer 1.
    assertEquals(Seq(1, 0), ids(PIEZOMETER_CAMPAIGN_ALL_PROGRESS, field = "nbStationsWithEvents"))
  }

  @Test def eventReads(): Unit = {
    // Campaign 1 has events 1 and 2. Only event 1 is to close, since event 2 already has a close
    // date and event 3 has a null toClose.
    assertEquals(Seq(Seq(1, 2, 3), Seq(1, 2, 3), Seq(1, 2), Seq(1)), Seq(PIEZOMETER_EVENTS_ALL_READ -> "{}", PIEZOMETER_EVENT_ALL_READ -> one,
      PIEZOMETER_EVENT_BY_CAMPAIGN_ALL_READ -> """{"code":1}""", PIEZOMETER_EVENT_TO_CLOSE -> "{}").map(k => ids(k._1, k._2)))
    assertEquals("pump", call(PIEZOMETER_EVENT_READ, """{"id":1,"number":2}""")("comment").as[String])
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETER_EVENT_READ, """{"id":1,"number":9}"""))
  }

  @Test def eventWrites(): Unit = {
    // The number follows the piezometer's highest one, 3, and date 0 is epoch milliseconds.
    assertEquals(Json.obj("insert" -> 1, "id" -> 4), call(PIEZOMETER_EVENT_CREATE, """{"idPiezometer":1,"date":0}"""))
    assertEquals(Json.obj("update" -> 1), call(PIEZOMETER_EVENT_UPDATE, """{"idPiezometer":1,"number":4,"date":0,"comment":"x"}"""))
    // Deleting event 2 also removes its action: the event_number column goes from 1, 1, 2, 3 to 1,
    // 1, 3.
    assertEquals(Json.obj("delete" -> 1), call(PIEZOMETER_EVENT_DELETE, """{"idPiezometer":1,"number":2,"date":0}"""))
    assertEquals(Seq(Seq("1", null), Seq("3", null), Seq("4", "x")), query("SELECT number, comment FROM piezometer_event ORDER BY 1"))
    assertEquals(Seq(Seq("1"), Seq("1"), Seq("3")), query("SELECT event_number FROM piezometer_event_action"))
  }

  @Test def updateWithDiagnosticReplacesActionsAllOrNothing(): Unit = {
    // The first event of piezometer 2 gets number 1. The action's defaulted piezometer id and
    // event number are stored as that event's, as the solution read on (2, 1) shows.
    assertEquals(Json.obj("insert" -> 1, "id" -> 1), call(PIEZOMETER_EVENT_DIAGNOSTIC_CREATE,
      """{"event":{"idPiezometer":2,"date":0},"actions":[{"diagnostic":1,"materialType":7}]}"""))
    assertEquals(Seq(7), ids(PIEZOMETER_SOLUTION_READ, """{"id":2,"number":1}""", "materialType"))
    def update(diagnostic: Int) = call(PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE,
      s"""{"event":{"idPiezometer":2,"number":1,"date":0,"comment":"d$diagnostic"},"actions":[{"diagnostic":$diagnostic}]}""")
    assertEquals(Json.obj("update" -> 1), update(2))
    // Diagnostic 9 makes the call throw. The query then still finds comment d2 and diagnostic 2,
    // so the event update and the action replacement are undone together.
    assertTrue(Try(update(9)).isFailure) // unknown diagnostic
    assertEquals(Seq(Seq("2", "d2")), query("SELECT diagnostic, e.comment FROM piezometer_event_action JOIN piezometer_event e " +
      "USING (id_piezometer) WHERE id_piezometer = 2"))
  }

  // material 5: replaced at events 1, 2, cleaned at 3
  @Test def lastReplacementOfEachMaterialType(): Unit = assertEquals(Seq(5, 6, 2, 1),
    ids(PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ, one, "materialType") ++ ids(PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ, one, "eventNumber"))

  /**
   * This builds a separate application whose facebook.url points at the port returned by
   * FacebookStandIn.start(0).
   */
  @Test def publishEvent(): Unit = {
    val events = new GuiceApplicationBuilder().configure("facebook.url" -> s"http://localhost:${FacebookStandIn.start(0)}")
      .build().injector.instanceOf[EventController]
    def publish(number: Int) = Json.parse(events.publishEvent(Json.parse(s"""{"user":"u","id":1,"number":$number}""")))
    assertEquals(Json.obj("publish" -> 1), publish(2))
    // The expected post carries code and name, then the date as dd/MM/yyyy, then the comment,
    // joined by newlines, plus the token read from sieau_parameters.
    assertEquals(Json.parse("""{"message":"BSS001 - P1\n01/02/2020\npump","access_token":"token"}"""), Json.parse(FacebookStandIn.posts.last))
    assertEquals(404, publish(9)("error").as[Int])
  }

  @Test def sendByMail(): Unit = {
    // Registers MailStandIn as an RPC consumer, so the mail request gets an answer and is recorded
    // in MailStandIn.mails.
    app.injector.instanceOf[RabbitMQUtil].consumeRPC(MailStandIn)
    def send(number: Int) = call(PIEZOMETRY_EVENT_SEND_BY_MAIL, s"""{"eventId":$number,"stationId":1,"email":"a@b.fr"}""")
    assertEquals(Json.obj("send" -> 1), send(2))
    assertEquals(Json.parse("""{"to":"a@b.fr","subject":"Event of BSS001 - P1","body":"BSS001 - P1\n01/02/2020\npump"}"""), MailStandIn.mails.last)
    // An unknown event number gives 404 and sends nothing.
    assertEquals(Json.obj("error" -> 404), send(9))
  }

  @Test def diagnosticReferential(): Unit =
    // Every referential read is asked with the same {"id":1} message. The expected action event
    // numbers 1, 1, 2 and 3 are the seeded ones.
    assertEquals(Seq(Seq(1, 2), Seq(5), Seq(1), Seq(1, 2), Seq(1, 2), Seq(1, 1, 2, 3)), Seq(PIEZOMETER_DIAGNOSTIC_ALL_READ -> "code",
      PIEZOMETER_DIAGNOSTIC_LINK_MATERIAL_ALL_READ -> "materialType", PIEZOMETER_DIAGNOSTIC_LINK_EVENT_TYPE_ALL_READ -> "codeDiagnostic",
      PIEZOMETER_SOLUTION_ALL_READ -> "code", PIEZOMETER_PROBLEM_SOLUTION_ALL_READ -> "codeSolution", PIEZOMETER_ACTION_ALL_READ -> "eventNumber")
      .map(k => ids(k._1, one, k._2)))

  @Test def stationDataFollowsTheRights(): Unit = {
    // The module field selects the piezometry rights of the given user.
    def data(user: String) = call(PIEZOMETER_STATION_DATA_CAMPAIGNS_EVENTS_READ, s"""{"user":"$user","module":"PIEZO"}""")
    assertEquals(Json.arr(), data("nobody"))
    // 'some' sees only piezometer 2, which is visited by both campaigns and has no events.
    // 'nobody' gets an empty array.
    assertEquals(Json.parse("""[{"id":2,"code":"BSS002","name":"P2","campaigns":[1,2],"events":[]}]"""), data("some"))
    val all = data("all")
    // 'all' sees both piezometers. Piezometer 1 is visited only by campaign 1 and carries its
    // three events.
    assertEquals((Seq(1, 2), Json.arr(1), 3), ((all \\ "id").map(_.as[Int]), all(0)("campaigns"), (all(0)("events") \\ "number").size))
  }
}
