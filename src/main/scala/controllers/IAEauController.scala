/*
 * Exposes JSON-message handlers for the IAEau models of piezometry stations: each handler
 * validates the incoming JsValue with a Reads, calls a DAO with the station type fixed to
 * piezometry, and returns a JSON string. Invalid input never throws but returns the string from
 * ErrorUtil.jsonError with code 400. launchModel also updates the model before waiting on an RPC
 * job through RabbitMQ. getMeteoNappesModelId authenticates against an external HTTP service, then
 * scans its model list for one of the piezometer's codes.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.iaeau.dao.{CalculatedMeasureDao, IAEauModelDao}
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil, RabbitMQUtil}
import fr.aquasys.utils.{CommonReadUtil, StationTypeUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsNull, JsPath, JsValue, Json, Reads}
import play.api.Configuration
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * All dependencies arrive by injection as implicits; the controller holds no state of its own
 * between calls.
 */
class IAEauController @Inject() (implicit logUtil: LogUtil, IAEauModelDao : IAEauModelDao,
                                 CalculatedMeasureDao: CalculatedMeasureDao,
                                 rabbitMQUtil : RabbitMQUtil, ws: WSClient,
                                 SieauParametersDao: SieauParametersDao,
                                 piezometerDaeau: PiezometerDaeau, configuration: Configuration) {


  /**
   * Decodes a message such as {"user":"u","id":3,"models":[...]} into a (user, station id, models)
   * tuple for setModels.
   */
  val setReads: Reads[(String, Int, Seq[IAEauModel])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "models").read[Seq[IAEauModel]]).tupled

  /**
   * Decodes a single model message into a (user, station id, model) tuple, read from the keys
   * "stationId" and "model".
   */
  val modelReads: Reads[(String, Int, IAEauModel)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "stationId").read[Int] and
      (JsPath \ "model").read[IAEauModel]).tupled

  /**
    * Get all model available in database for one station
    * @param message station id
    * @return json list of the models
    */
  def getModels(message: JsValue): String = {

    // The message must validate as an id through CommonReadUtil.idReads; otherwise the caller gets
    // an error string, not an exception.
    message.validate[Int](CommonReadUtil.idReads).fold(
      errors => ErrorUtil.jsonError("Error in json input, " + errors, 400),
      id => {
        Json.toJson(IAEauModelDao.getModels(id, StationTypeUtil.PIEZOMETRY)).toString()
      })
  }

  /**
    * Set all models for one station
    * @param message user, station id and all models to save for this station
    * @return json with the result of the save
    */
  def setModels(message: JsValue): String = {
    message.validate[(String, Int, Seq[IAEauModel])](setReads).fold(
        errors => ErrorUtil.jsonError("Error in json input, " + errors, 400),
        input => {
          val (user, id, models) = input
          // The DAO result is passed back unchanged under "update".
          Json.obj("update" -> IAEauModelDao.setModels(id, StationTypeUtil.PIEZOMETRY, models, user))
            .toString()
      })
  }

  /**
    * Create a model for one station
    * @param message user, station id and model to insert
    * @return json with the id of the inserted model
    */
  def createModel(message: JsValue): String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      errors => ErrorUtil.jsonError("Error in json input, " + errors, 400),
      input => {
        val (user, stationId, model) = input
        // "insert" is always 1 on success; the new id comes from the DAO insert.
        Json.obj("id" -> IAEauModelDao.insert(stationId, StationTypeUtil.PIEZOMETRY, model, user),
          "insert" -> 1)
          .toString()
      })
  }

  /**
    * Update a model
    * @param message user, station id and model to update
    * @return json with the result of the update
    */
  def updateModel(message: JsValue): String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      errors => ErrorUtil.jsonError("Error in json input, " + errors, 400),
      input => {
        val (user, stationId, model) = input
        Json.obj("update" -> IAEauModelDao.update(stationId, StationTypeUtil.PIEZOMETRY, model, user))
          .toString()
      })
  }

  /**
    * Update the model then launch the models calculation job and wait for its answer
    */
  def launchModel(message: JsValue): String = {
    message.validate[(String, Int, IAEauModel)](modelReads).fold(
      errors => ErrorUtil.jsonError("Error in json input, " + errors, 400),
      input => {
        val (user, stationId, model) = input
        //set model x6 as 7
        val modelUpdated = model.copy(x6 = Some(7))
        // The update runs before the job is sent, and its result is discarded.
        IAEauModelDao.update(stationId, StationTypeUtil.PIEZOMETRY, modelUpdated, user)

        // The job is picked by the fixed id -13 and carries only the user, so it acts on the saved
        // models rather than on anything in this message.
        val jobinput = Json.obj("id" -> -13, "user" -> user ).toString()
        // Blocks the calling thread for up to five minutes; a timeout makes Await throw.
        val res = Await.result(rabbitMQUtil.sendRPC[JsValue](JobRouting.JOB_EXECUTE_RPC, jobinput), 5.minutes)
        // Any "error" string in the reply raises an exception instead of returning an error JSON.
        if((res \ "error").asOpt[String].isDefined){
          throw new Exception("Error while launching models calculation job : " + (res \ "error").asOpt[String].getOrElse(""))
        }
        Json.obj("update" -> 1)
          .toString()
      })
  }

  def getCalculatedMeasures(message: JsValue): String = {
    //get all models for one station
    message.validate[Int](CommonReadUtil.idReads).fold(
      errors => ErrorUtil.jsonError("Error in json input " + errors, 400),
      id => {
        // An empty model list returns "[]" at once, without querying measures.
        val models = IAEauModelDao.getModels(id, StationTypeUtil.PIEZOMETRY)
        if(models.isEmpty) {
          Json.toJson(models).toString()
        }
        else {
          //get all calculated measures for this station
          val allMeasures = CalculatedMeasureDao.getMeasures(id, StationTypeUtil.PIEZOMETRY)
          // Groups by type and model together, so a model with two measure types, e.g. keys "1:5"
          // and "2:5", is emitted twice, once per type with its own measures.
          val mapMeasures = allMeasures.groupBy(m => m.typeId + ":" + m.idModel)

          val jsonList = mapMeasures.keys.flatMap(key => {
            val measures = mapMeasures(key)
            // Every measure in a group shares one idModel, so the first measure is enough to find
            // the model.
            models.find(m => m.idModel == measures.head.idModel.get) match {
              case None => 
                logUtil.error("Calculated measures found, but associated model not found, with id : " + measures.head.idModel.get)
                None
              case Some(model) => 
                // The model's JSON fields are merged with a "measures" array holding that group.
                Some(Json.toJson(model).as[play.api.libs.json.JsObject] ++ Json.obj("measures" -> Json.toJson(measures)))
            }
          })
          Json.toJson(jsonList).toString()
        }
      })
  }

  /**
    * Look up the MeteEauNappes model id matching the BSS codes of a piezometer
    */
  def getMeteoNappesModelId(message: JsValue): String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      errors => ErrorUtil.jsonError("Error in json input " + errors, 400),
      id => {
        (SieauParametersDao.getString("MeteoNappesEmail"), SieauParametersDao.getString("MeteoNappesPassword")) match {
          // Both parameters must be present; otherwise the result is {"modelId": null} without any
          // HTTP call.
          case (Some(email), Some(password)) =>
            val json = Json.obj("email" -> email, "password" -> password)
            // A reply without a "token" field makes this throw.
            val token = (Await.result(
              ws.url(configuration.get[String]("meteonappes.url") + "/Authorize/authenticate").withRequestTimeout(5.minutes).post(json),
              5.minutes
            ).json \ "token").toOption.getOrElse(throw new Exception("Error while getting auth token")).as[String]
            val authorization = ("Authorization", s"Bearer $token")
            // Keeps only the codes whose id equals the requested station id.
            val codes = piezometerDaeau.getAllOldOrNewBssCodes.filter(code => code.id.toInt == id)

            // Stops querying once a model id is found; until then each code triggers a fresh GET
            // of the full model list.
            val modelId = codes.foldLeft[Option[Int]](None)((modelIdOpt, codeBss) => {
              if (modelIdOpt.isDefined) {
                modelIdOpt
              } else {
                // Collects every "donneeModele" array anywhere in the reply and keeps, for each,
                // the first entry whose sensor identifier contains the code's part before the
                // first slash, e.g. "0123X/P1" gives "0123X".
                val results = (Await.result(
                  ws.url(configuration.get[String]("meteonappes.url") + "/Model").withRequestTimeout(5.minutes).withHeaders(authorization).get(),
                  5.minutes
                ).json \\ "donneeModele").flatMap(_.as[play.api.libs.json.JsArray].value.find(dataModel => {
                  (dataModel \ "capteur" \ "identifier").get.as[String].contains(codeBss.code.split("/")(0))
                }))
                // Takes the first match across all arrays.
                results.headOption.map(r => (r \ "modeleId").get.as[Int])
              }

            })
            Json.obj("modelId" -> modelId).toString()
          case _ =>
            Json.obj("modelId" -> JsNull).toString()
        }

      }
    )
  }
}
