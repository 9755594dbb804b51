/*
 * Exposes the piezometry operations over RPC by binding methods of injected domain controllers to
 * routing keys. The single class is built by dependency injection with sixteen controllers and
 * implements `RPC` through one method, `initRPC`. That method returns one fixed description: a
 * routing name, an exchange and a list of handler entries. Each entry holds three things: a
 * controller method turned into a `JsValue => String` function, a `PiezometryRouting` key
 * constant, and either `None` or the runtime class of a JSON reader object. The class keeps no
 * mutable state, and the list is built only when `initRPC` is called.
 */
package controllers

import javax.inject.{Inject, Singleton}

import _root_.situation.{PiezometerSituation, SituationController}
import chartMeasures.{ChartMeasureController, ChartMeasuresInput}
import domain.input._
import domain.links.PiezometerNetworkLink
import domain.output.EventReplacementAction
import domain.{EventIntervention, Piezometer, PiezometerCampaign, PiezometerEvent}
import fr.aquasys.daeau.piezometry.chartOptions.PiezometerChartOptions
import fr.aquasys.daeau.piezometry.model.measure._
import fr.aquasys.daeau.piezometry.domain.input.PiezometerMeasureInput
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.utils.CommonReadUtil.{idAndUserReads, idReads, userModuleReads}
import fr.aquasys.utils.EventUtil.eventIdAndStationIdAndEmailRead
import observatoryFollow.ObservatoryFollowController
import play.api.libs.json.JsValue

/**
 * One instance per injector is kept, so every handler below is bound to the same controller
 * instances. The constructor parameters are marked implicit, so each controller is also an
 * implicit value inside the class body. Four parameters start with a capital letter:
 * `ChartMeasureController`, `IAEauController`, `ObservatoryFollowController` and
 * `LinksController`. The first three share their names with their types. Inside the class, these
 * names mean the injected parameters, so calls like `IAEauController.getModels` run on the
 * injected instance.
 */
@Singleton
class PiezometryController @Inject() (implicit campaignController: CampaignController,
                                     measureController: MeasureController,
                                     sampleMeasureController: SampleMeasureController,
                                     keyFiguresController: KeyFiguresController,
                                     eventController: EventController,
                                     spiController: SPIController,
                                     networkController: NetworkController,
                                     situationController: SituationController,
                                     piezometerThresholdController: PiezometerThresholdController,
                                     piezometerChartOptionsController: PiezometerChartOptionsController,
                                     piezometerController: PiezometerController,
                                     problemSolutionController: ProblemSolutionController,
                                     ChartMeasureController: ChartMeasureController,
                                     IAEauController: IAEauController,
                                     ObservatoryFollowController: ObservatoryFollowController,
                                     LinksController: LinksController)
  extends RPC {

  /**
   * Returns `PIEZOMETRY_RPC` as the name and `RPC_EXCHANGE` as the exchange, followed by the
   * handler list grouped by the block comments. The trailing `_` turns each method into a
   * function, so every listed method must accept one `JsValue` and return a `String`. The third
   * element is the `getClass` of whatever value is named. Most are reader values, but
   * `PiezometerCampaign.getClass` is the class of the companion object itself. Reader classes are
   * shared across keys; for example, `piezometerMeasureInputRead` serves the max-measure update,
   * the max-measure delete and the raw-measure update. To add an operation, append another tuple
   * with a `PiezometryRouting` constant.
   */
  override def initRPC():(
    String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (PiezometryRouting.PIEZOMETRY_RPC, RoutingStore.RPC_EXCHANGE, Seq(
    
      /** Campaigns */
      (campaignController.getPiezometerCampaigns _,                                      PiezometryRouting.PIEZOMETER_CAMPAIGN_ALL_READ, None),
      (piezometerController.getPiezometerStationDataWithCampaignsAndEvents _,            PiezometryRouting.PIEZOMETER_STATION_DATA_CAMPAIGNS_EVENTS_READ,
                                              Some(piezometerController.piezometerParamsUserReads.getClass)),
      (campaignController.getPiezometerCampaign _,                                       PiezometryRouting.PIEZOMETER_SINGLE_CAMPAIGN_READ,
                                              Some(PiezometerCampaign.piezometerCampaignsReads.getClass)),
      (campaignController.createPiezometerCampaign _,                                    PiezometryRouting.PIEZOMETER_CAMPAIGN_CREATE,
                                              Some(PiezometerCampaign.getClass)),
      (campaignController.getProgressCampaign _,                                         PiezometryRouting.PIEZOMETER_CAMPAIGN_PROGRESS,
                                              Some(PiezometerCampaign.piezometerCampaignsReads.getClass)),
      (campaignController.getAllProgressCampaign _,                                      PiezometryRouting.PIEZOMETER_CAMPAIGN_ALL_PROGRESS, None),
      (campaignController.getCurrentPiezometerCampaigns _,                               PiezometryRouting.PIEZOMETER_CURRENT_CAMPAIGN_ALL_READ, None),
      (campaignController.getCompletedPiezometerCampaigns _,                             PiezometryRouting.PIEZOMETER_COMPLETED_CAMPAIGN_ALL_READ, None),
      (campaignController.getPiezometerCampaignsByStation _,                             PiezometryRouting.PIEZOMETER_CAMPAIGN_READ,
                                              Some(PiezometerCampaign.piezometerCampaignsReads.getClass)),
      (LinksController.getAllContributorLinks _,                                         PiezometryRouting.PIEZOMETER_MEASUREMODE_ALL_READ,
                                              Some(userModuleReads.getClass)),

      /** Measure */
      (ChartMeasureController.getChartMeasures _,                                        PiezometryRouting.PIEZOMETER_CHART_MEASURES_READ,
                                              Some(ChartMeasuresInput.format.getClass)),
      (measureController.getMeasures _,                                                  PiezometryRouting.PIEZOMETER_MEASURE_ALL_READ,
                                              Some(Piezometer.piezometerRead.getClass)),
      (measureController.getMinMeasures _,                                               PiezometryRouting.PIEZOMETER_MEASURE_MIN_READ,
                                              Some(measureController.piezometerDatesRead.getClass)),
      (measureController.getBruteMeasures _,                                             PiezometryRouting.PIEZOMETER_MEASURE_BRUTE_READ,
                                              Some(measureController.piezometerDatesRead.getClass)),
      (measureController.getMeasuresStats _,                                             PiezometryRouting.PIEZOMETER_MEASURE_STATISTICS_GENERAL_READ,
                                              Some(idReads.getClass)),
      (sampleMeasureController.getSampleMeasures _,                                      PiezometryRouting.PIEZOMETER_SAMPLE_MEASURE_READ,
                                              Some(Piezometer.piezometerRead.getClass)),
      (keyFiguresController.getKeyFigures _,                                             PiezometryRouting.PIEZOMETER_KEYFIGURES, None),

      /** Event */
      (eventController.getAllEvents _,                                                   PiezometryRouting.PIEZOMETER_EVENTS_ALL_READ, None),
      (eventController.getEvents _,                                                      PiezometryRouting.PIEZOMETER_EVENT_ALL_READ,
                                              Some(Piezometer.piezometerRead.getClass)),
      (eventController.getEventLastReplacementActions _,                                 PiezometryRouting.PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ,
                                              Some(EventReplacementAction.remplacementActionsRead.getClass)),
      (eventController.addEvent _,                                                       PiezometryRouting.PIEZOMETER_EVENT_CREATE,
                                              Some(PiezometerEventInput.piezometerEventReads.getClass)),
      (eventController.createEventWithDiagnostic _,                                      PiezometryRouting.PIEZOMETER_EVENT_DIAGNOSTIC_CREATE,
                                              Some(EventWithDiagnosticInput.piezometerEventDiagnosticRead.getClass)),
      (eventController.updateEvent _,                                                    PiezometryRouting.PIEZOMETER_EVENT_UPDATE,
                                              Some(PiezometerEvent.piezometerEventReads.getClass)),
      (eventController.updateEventWithDiagnostic _,                                      PiezometryRouting.PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE,
                                              Some(EventWithDiagnosticInput.piezometerIdEventDiagnosticRead.getClass)),
      (eventController.deleteEvent _,                                                    PiezometryRouting.PIEZOMETER_EVENT_DELETE,
                                              Some(PiezometerEventInput.piezometerEventReads.getClass)),
      (eventController.getEvent _,                                                       PiezometryRouting.PIEZOMETER_EVENT_READ,
                                              Some(eventController.piezometerEventReads.getClass)),
      (eventController.publishEvent _,                                                   PiezometryRouting.PIEZOMETER_EVENT_FACEBOOK_PUBLISH,
                                              Some(EventInput.userRead.getClass)),
      (eventController.getEventsByCampaign _,                                            PiezometryRouting.PIEZOMETER_EVENT_BY_CAMPAIGN_ALL_READ,
                                              Some(PiezometerEvent.codeCampaignRead.getClass)),
      (eventController.getEventsToClose _,                                               PiezometryRouting.PIEZOMETER_EVENT_TO_CLOSE, None),
      (eventController.sendByMail _,                                                     PiezometryRouting.PIEZOMETRY_EVENT_SEND_BY_MAIL,
                                              Some(eventIdAndStationIdAndEmailRead.getClass)),

      /** SPI */
      (spiController.getPiezosSPI _,                                                     PiezometryRouting.PIEZOMETER_SPI_MEASURE_ALL_READ,
                                              Some(spiController.piezometersListRead.getClass)),
      (spiController.getLinkedStationsSPI _,                                             PiezometryRouting.PIEZOMETER_SPI_LINKED_STATIONS_READ,
                                              Some(spiController.SPILinkedRead.getClass)),
      (spiController.getPiezosThresholdIndicatorsJson _,                                 PiezometryRouting.PIEZOMETER_INDICATOR_THRESHOLD_READ,
                                              Some(spiController.piezometersListRead.getClass)),
      (spiController.getLinkedPiezosThresholdIndicator _,                                PiezometryRouting.PIEZOMETER_INDICATOR_THRESHOLD_LINKED_STATIONS_READ,
                                              Some(spiController.SPILinkedRead.getClass)),
      (spiController.getPiezoIndicators _,                                               PiezometryRouting.PIEZOMETER_INDICATOR_ALL_READ,
                                              Some(spiController.indicatorsRead.getClass)),
      (spiController.calculateIndicatorsFromJob _,                                       PiezometryRouting.PIEZOMETER_INDICATOR_JOB,
                                              Some(spiController.indicatorJobRead.getClass)),

      /** Situation */
      (situationController.getPiezometerSampleSituations _,                              PiezometryRouting.PIEZOMETER_SITUATION_SAMPLE_READ,
                                              Some(PiezometerSituation.situationRead.getClass)),
      (situationController.getPiezometerRawSituations _,                                 PiezometryRouting.PIEZOMETER_SITUATION_RAW_READ,
                                              Some(PiezometerSituation.situationRead.getClass)),
      (situationController.getPiezometerTypeSituations _,                                PiezometryRouting.PIEZOMETER_SITUATION_TYPE_READ,
                                              Some(PiezometerSituation.situationTypeRead.getClass)),
      (situationController.getPiezometerDaysSituations _,                                PiezometryRouting.PIEZOMETER_SITUATION_DAYS_READ,
                                              Some(PiezometerSituation.situationTypeRead.getClass)),

      /** Observatory Follow */
      (ObservatoryFollowController.observatoryFollow _,                                  PiezometryRouting.PIEZOMETER_OBSERVATORY_FOLLOW,
                                              Some(ObservatoryFollowController.idsUserRead.getClass)),

      /** Piezometry data type */
      (measureController.getPiezometryDataTypes _,                                       PiezometryRouting.PIEZOMETER_DATA_TYPES_ALL_READ, None),
      (measureController.getPiezometerMeasuresWithType _,                                PiezometryRouting.PIEZOMETER_MEASURE_TYPE_ALL_READ,
                                              Some(PiezometerMeasureData.piezometerTypeRead.getClass)),

      /** Links */
      (networkController.getLinks _,                                                     PiezometryRouting.PIEZOMETER_NETWORK_LINK_ALL_READ,
                                              Some(userModuleReads.getClass)),
      (networkController.getPiezometerNetworkLinks _,                                    PiezometryRouting.PIEZOMETER_NETWORK_LINK_READ,
                                              Some(PiezometerNetworkLink.piezometerRead.getClass)),
      (networkController.getNetworkLinks _,                                              PiezometryRouting.PIEZOMETER_NETWORK_LINK_ID_READ,
                                              Some(PiezometerNetworkLink.networkRead.getClass)),

      /** Replace */
      (measureController.updatePiezometerMaxMeasures _,                                  PiezometryRouting.PIEZOMETER_MEASURES_UPDATE,
                                              Some(PiezometerMeasureInput.piezometerMeasureInputRead.getClass)),
      (measureController.deletePiezometerMaxMeasures _,                                  PiezometryRouting.PIEZOMETER_MEASURES_DELETE,
                                              Some(PiezometerMeasureInput.piezometerMeasureInputRead.getClass)),
      (measureController.updatePiezometerTypedMeasures _,                                PiezometryRouting.PIEZOMETER_MEASURES_TYPE_UPDATE,
                                              Some(PiezometerMeasureInput.piezometerTypedMeasureInputRead.getClass)),
      (measureController.deletePiezometerTypedMeasures _,                                PiezometryRouting.PIEZOMETER_MEASURES_TYPE_DELETE,
                                              Some(PiezometerMeasureInput.piezometerTypedMeasureInputRead.getClass)),
      (measureController.updatePiezometerSampleMeasures _,                               PiezometryRouting.PIEZOMETER_MEASURES_SAMPLE_UPDATE,
                                              Some(PiezometerSampleInput.piezometerSampleMeasureInputRead.getClass)),
      (measureController.deletePiezometerSampleMeasures _,                               PiezometryRouting.PIEZOMETER_MEASURES_SAMPLE_DELETE,
                                              Some(PiezometerSampleInput.piezometerSampleMeasureInputRead.getClass)),
      (measureController.updatePiezometerRawMeasures _,                                  PiezometryRouting.PIEZOMETER_MEASURES_RAW_UPDATE,
                                              Some(PiezometerMeasureInput.piezometerMeasureInputRead.getClass)),
      (measureController.replacePiezometerRawMeasures _,                                 PiezometryRouting.PIEZOMETER_MEASURES_RAW_REPLACE,
                                              Some(measureController.replaceMeasureInputRead.getClass)),
      (measureController.resetPiezometerMeasures _,                                      PiezometryRouting.PIEZOMETER_MEASURES_TYPE_RESET,
                                              Some(measureController.piezometerDatesUserRead.getClass)),
      (measureController.purgePiezometerAllMeasures _,                                   PiezometryRouting.PIEZOMETER_MEASURES_RAW_DELETE,
                                              Some(PiezometerPurgeMeasuresInput.piezometerPurgeMeasuresFormat.getClass)),

      /** Threshold */
      (piezometerThresholdController.getPiezometerThreshold _,                           PiezometryRouting.PIEZOMETER_THRESHOLD_READ,
                                              Some(idReads.getClass)),
      (piezometerThresholdController.getAllPiezometerThresholds _,                       PiezometryRouting.PIEZOMETER_THRESHOLD_ALL_READ,
                                              Some(piezometerThresholdController.displayCoteRead.getClass)),
      (piezometerThresholdController.updatePiezometerThresholds _,                       PiezometryRouting.PIEZOMETER_THRESHOLD_UPDATE,
                                              Some(piezometerThresholdController.thresholdInputRead.getClass)),

      /** Piezometer chart options */
      (piezometerChartOptionsController.getPiezometerChartOptions _,                     PiezometryRouting.PIEZOMETER_OPTIONS_READ,
        Some(PiezometerChartOptions.piezometerChartOptionsRead.getClass)),
      (piezometerChartOptionsController.updatePiezometerChartOptions _,                  PiezometryRouting.PIEZOMETER_OPTIONS_UPDATE,
        Some(piezometerChartOptionsController.chartOptionsInputRead.getClass)),

      /** Piezometer chart landmarks */
      (piezometerController.getPiezometerChartLandmarks _,                               PiezometryRouting.PIEZOMETER_CHART_LANDMARKS_READ,
                                              Some(piezometerController.chartLandmarksRead.getClass)),

      /** iaEau */
      (IAEauController.getModels _,                                                      PiezometryRouting.PIEZOMETER_MODEL_READ,
                                              Some(idReads.getClass)),
      (IAEauController.setModels _,                                                      PiezometryRouting.PIEZOMETER_MODEL_SET,
                                              Some(IAEauController.setReads.getClass)),
      (IAEauController.updateModel _,                                                    PiezometryRouting.PIEZOMETER_MODEL_UPDATE,
                                              Some(IAEauController.modelReads.getClass)),
      (IAEauController.createModel _,                                                    PiezometryRouting.PIEZOMETER_MODEL_INSERT,
                                              Some(IAEauController.modelReads.getClass)),
      (IAEauController.launchModel _,                                                    PiezometryRouting.PIEZOMETER_MODEL_LAUNCH,
                                              Some(IAEauController.modelReads.getClass)),
      (IAEauController.getMeteoNappesModelId _,                                          PiezometryRouting.PIEZOMETER_MODEL_METEO_NAPPES_ID_READ,
                                              Some(idReads.getClass)),
      (IAEauController.getCalculatedMeasures _,                                          PiezometryRouting.PIEZOMETER_MODEL_MEASURES_READ,
                                              Some(idReads.getClass)),

      (piezometerController.dataTypeRecalculateNGF _,                                    PiezometryRouting.PIEZOMETER_DATATYPE_RECALCULATE_NGF,
                                              Some(idAndUserReads.getClass)),

      /** Event diagnostic */
      (problemSolutionController.getAllDiagnostic _,                                     PiezometryRouting.PIEZOMETER_DIAGNOSTIC_ALL_READ, None),
      (problemSolutionController.getAllLinkMateriel _,                                   PiezometryRouting.PIEZOMETER_DIAGNOSTIC_LINK_MATERIAL_ALL_READ, None),
      (problemSolutionController.getAllLinkEventType _,                                  PiezometryRouting.PIEZOMETER_DIAGNOSTIC_LINK_EVENT_TYPE_ALL_READ, None),
      (problemSolutionController.getAllSolution _,                                       PiezometryRouting.PIEZOMETER_SOLUTION_ALL_READ, None),
      (problemSolutionController.getAllProblemSolution _,                                PiezometryRouting.PIEZOMETER_PROBLEM_SOLUTION_ALL_READ, None),
      (problemSolutionController.getActions _,                                           PiezometryRouting.PIEZOMETER_SOLUTION_READ,
                                              Some(EventIntervention.piezometerEventReads.getClass)),
      (problemSolutionController.getAllActions _,                                        PiezometryRouting.PIEZOMETER_ACTION_ALL_READ,
                                              Some(EventIntervention.piezometerReads.getClass))

    ))
  }
