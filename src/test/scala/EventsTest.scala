import TestApp.{app, call, database, query, reset}
import controllers.EventController
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{Before, Test}
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}
import stubs.{FacebookStandIn, MailStandIn}

import scala.util.Try

class EventsTest {

  @Before def seed(): Unit = reset(
    """INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', NULL, 100), (2, 'BSS002', 'P2', NULL, 50);
      |INSERT INTO user_station VALUES ('all', 'piezometry', 'PIEZO', NULL), ('some', 'piezometry', 'PIEZO', 2);
      |INSERT INTO piezometer_campaign (name, status) VALUES ('C1', 1), ('C2', 2);
      |INSERT INTO piezometer_campaign_station VALUES (1, 1), (1, 2), (2, 2);
      |INSERT INTO piezometer_event VALUES (1, 1, '2020-01-01', 'M', 'visit', 1, TRUE, NULL),
      |  (1, 2, '2020-02-01', 'M', 'pump', 1, TRUE, '2020-03-01'), (1, 3, '2020-03-01', 'G', NULL, 2, NULL, NULL);
      |INSERT INTO piezometer_diagnostic VALUES (1, 'Broken'), (2, 'Dirty');
      |INSERT INTO piezometer_diagnostic_material VALUES (1, 5);
      |INSERT INTO piezometer_diagnostic_event_type VALUES (1, 'M');
      |INSERT INTO piezometer_solution VALUES (1, 'Replace', TRUE), (2, 'Clean', FALSE);
      |INSERT INTO piezometer_problem_solution VALUES (1, 1), (2, 2);
      |INSERT INTO piezometer_event_action VALUES (1, 1, 1, 1, 5, NULL), (1, 1, 1, 1, 6, NULL), (1, 2, 1, 1, 5, 'new'), (1, 3, 2, 2, 5, NULL);
      |INSERT INTO sieau_parameters VALUES ('facebookToken', 'token');""".stripMargin)

  private def ids(json: JsValue, key: String = "number") = (json \\ key).map(_.as[Int])

  @Test def campaignReads(): Unit = {
    assertEquals(Seq(1, 2), ids(call(PIEZOMETER_CAMPAIGN_ALL_READ, "{}"), "id"))
    assertEquals(Json.parse("""{"id":1,"name":"C1","status":1,"piezometers":[1,2]}"""), call(PIEZOMETER_SINGLE_CAMPAIGN_READ, """{"id":1}"""))
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETER_SINGLE_CAMPAIGN_READ, """{"id":9}"""))
    assertEquals(Seq(1), ids(call(PIEZOMETER_CAMPAIGN_READ, """{"id":1}"""), "id"))
    assertEquals(Seq(1), ids(call(PIEZOMETER_CURRENT_CAMPAIGN_ALL_READ, "{}"), "id"))
    assertEquals(Seq(2), ids(call(PIEZOMETER_COMPLETED_CAMPAIGN_ALL_READ, "{}"), "id"))
  }

  @Test def createCampaign(): Unit = {
    val campaign = """{"name":"C3","status":1,"beginDate":0,"piezometers":[2]}"""
    assertEquals(Json.obj("insert" -> 1, "id" -> 3), call(PIEZOMETER_CAMPAIGN_CREATE, campaign))
    assertEquals(Json.obj("id" -> 3) ++ Json.parse(campaign).as[play.api.libs.json.JsObject], call(PIEZOMETER_SINGLE_CAMPAIGN_READ, """{"id":3}"""))
  }

  /** Piezometer 1 has two events of campaign 1 and one of campaign 2, which does not visit it. */
  @Test def progressCountsThePiezometersWithAnEventOfTheCampaign(): Unit = {
    assertEquals(Json.obj("id" -> 1, "nbStations" -> 2, "nbStationsWithEvents" -> 1), call(PIEZOMETER_CAMPAIGN_PROGRESS, """{"id":1}"""))
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETER_CAMPAIGN_PROGRESS, """{"id":9}"""))
    assertEquals(Seq(1, 0), call(PIEZOMETER_CAMPAIGN_ALL_PROGRESS, "{}") \\ "nbStationsWithEvents" map (_.as[Int]))
  }

  @Test def eventReads(): Unit = {
    assertEquals(Seq(1, 2, 3), ids(call(PIEZOMETER_EVENTS_ALL_READ, "{}")))
    assertEquals(Seq(1, 2, 3), ids(call(PIEZOMETER_EVENT_ALL_READ, """{"id":1}""")))
    assertEquals("pump", (call(PIEZOMETER_EVENT_READ, """{"id":1,"number":2}""") \ "comment").as[String])
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETER_EVENT_READ, """{"id":1,"number":9}"""))
    assertEquals(Json.obj("error" -> 400), call(PIEZOMETER_EVENT_READ, """{"id":1}"""))
    assertEquals(Seq(1, 2), ids(call(PIEZOMETER_EVENT_BY_CAMPAIGN_ALL_READ, """{"code":1}""")))
    assertEquals(Seq(1), ids(call(PIEZOMETER_EVENT_TO_CLOSE, "{}")))
  }

  @Test def eventWrites(): Unit = {
    assertEquals(Json.obj("insert" -> 1, "id" -> 4), call(PIEZOMETER_EVENT_CREATE, """{"idPiezometer":1,"date":0}"""))
    assertEquals(Json.obj("insert" -> 1, "id" -> 1), call(PIEZOMETER_EVENT_CREATE, """{"idPiezometer":2,"date":0}"""))
    assertEquals(Json.obj("update" -> 1), call(PIEZOMETER_EVENT_UPDATE, """{"idPiezometer":1,"number":4,"date":0,"comment":"done"}"""))
    assertEquals("done", (call(PIEZOMETER_EVENT_READ, """{"id":1,"number":4}""") \ "comment").as[String])
    assertEquals(Json.obj("delete" -> 1), call(PIEZOMETER_EVENT_DELETE, """{"idPiezometer":1,"number":2,"date":0}"""))
    assertEquals(Seq(Seq("1", "1"), Seq("1", "1"), Seq("1", "3")), query("SELECT id_piezometer, event_number FROM piezometer_event_action"))
  }

  @Test def eventWithDiagnosticReplacesItsActionsAllOrNothing(): Unit = {
    assertEquals(Json.obj("insert" -> 1, "id" -> 1), call(PIEZOMETER_EVENT_DIAGNOSTIC_CREATE,
      """{"event":{"idPiezometer":2,"date":0},"actions":[{"diagnostic":1,"solution":1,"materialType":7}]}"""))
    assertEquals(Json.parse("""[{"idPiezometer":2,"eventNumber":1,"diagnostic":1,"solution":1,"materialType":7}]"""),
      call(PIEZOMETER_SOLUTION_READ, """{"id":2,"number":1}"""))
    def update(diagnostic: Int) = call(PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE,
      s"""{"event":{"idPiezometer":2,"number":1,"date":0,"comment":"d$diagnostic"},"actions":[{"diagnostic":$diagnostic}]}""")
    assertEquals(Json.obj("update" -> 1), update(2))
    assertTrue(Try(update(9)).isFailure) // unknown diagnostic
    assertEquals(Seq(Seq("2", "d2")), query("SELECT diagnostic, e.comment FROM piezometer_event_action a JOIN piezometer_event e " +
      "ON e.id_piezometer = a.id_piezometer AND number = event_number WHERE e.id_piezometer = 2"))
  }

  /** Material 5: replaced at events 1 and 2, cleaned at event 3; material 6: replaced at event 1. */
  @Test def lastReplacementOfEachMaterialType(): Unit =
    assertEquals(Seq((5, 2), (6, 1)), call(PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ, """{"id":1}""").as[Seq[JsValue]]
      .map(a => ((a \ "materialType").as[Int], (a \ "eventNumber").as[Int])))

  @Test def publishEvent(): Unit = {
    val port = FacebookStandIn.start(0)
    val events = new GuiceApplicationBuilder().configure("facebook.url" -> s"http://localhost:$port/feed").build().injector.instanceOf[EventController]
    def publish(number: Int) = Json.parse(events.publishEvent(Json.parse(s"""{"user":"u","id":1,"number":$number}""")))
    assertEquals(Json.obj("publish" -> 1), publish(2))
    assertEquals(Json.parse("""{"message":"BSS001 - P1\n01/02/2020\npump","access_token":"token"}"""), Json.parse(FacebookStandIn.posts.last))
    assertEquals(404, (publish(9) \ "error").as[Int])
    database.withConnection(_.createStatement().execute("DELETE FROM sieau_parameters"))
    assertEquals("No facebook token", (publish(2) \ "message").as[String])
  }

  @Test def sendByMail(): Unit = {
    app.injector.instanceOf[RabbitMQUtil].consumeRPC(MailStandIn)
    assertEquals(Json.obj("send" -> 1), call(PIEZOMETRY_EVENT_SEND_BY_MAIL, """{"eventId":2,"stationId":1,"email":"a@b.fr"}"""))
    assertEquals(Json.parse("""{"to":"a@b.fr","subject":"Event of BSS001 - P1","body":"BSS001 - P1\n01/02/2020\npump"}"""), MailStandIn.mails.last)
    assertEquals(Json.obj("error" -> 404), call(PIEZOMETRY_EVENT_SEND_BY_MAIL, """{"eventId":9,"stationId":1,"email":"a@b.fr"}"""))
  }

  @Test def diagnosticReferential(): Unit = {
    assertEquals(Json.parse("""[{"code":1,"label":"Broken"},{"code":2,"label":"Dirty"}]"""), call(PIEZOMETER_DIAGNOSTIC_ALL_READ, "{}"))
    assertEquals(Json.parse("""[{"codeDiagnostic":1,"materialType":5}]"""), call(PIEZOMETER_DIAGNOSTIC_LINK_MATERIAL_ALL_READ, "{}"))
    assertEquals(Json.parse("""[{"codeDiagnostic":1,"eventType":"M"}]"""), call(PIEZOMETER_DIAGNOSTIC_LINK_EVENT_TYPE_ALL_READ, "{}"))
    assertEquals(Json.parse("""[{"code":1,"label":"Replace","isReplacement":true},{"code":2,"label":"Clean","isReplacement":false}]"""),
      call(PIEZOMETER_SOLUTION_ALL_READ, "{}"))
    assertEquals(Seq(1, 2), ids(call(PIEZOMETER_PROBLEM_SOLUTION_ALL_READ, "{}"), "codeSolution"))
    assertEquals(Seq(1, 1, 2, 3), ids(call(PIEZOMETER_ACTION_ALL_READ, """{"id":1}"""), "eventNumber"))
  }

  @Test def stationDataFollowsTheRights(): Unit = {
    def data(user: String) = call(PIEZOMETER_STATION_DATA_CAMPAIGNS_EVENTS_READ, s"""{"user":"$user","module":"PIEZO"}""")
    assertEquals(Json.arr(), data("nobody"))
    assertEquals(Json.parse("""[{"id":2,"code":"BSS002","name":"P2","campaigns":[1,2],"events":[]}]"""), data("some"))
    val all = data("all")
    assertEquals(Seq(1, 2), ids(all, "id"))
    assertEquals(Json.arr(1), (all \ 0 \ "campaigns").get)
    assertEquals(Seq(1, 2, 3), ids((all \ 0 \ "events").get))
  }
}
