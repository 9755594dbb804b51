/*
 * Computes two kinds of per-piezometer indicators and returns them as JSON strings. The first is a
 * standardized index. It is built by a remote HTTP service from monthly averages and cached in the
 * calculated-measure store. The second is a threshold indicator computed locally from raw
 * measures, station thresholds and an envelope of extreme values. JSON entry points validate a
 * message with one of the Reads fields, resolve piezometers directly or through links from
 * production units, distribution units and installations, then serialize SPIResultSIEau results.
 * Job entry points walk piezometer codes, optionally over a stepped date period, and log each
 * outcome through JobLogUtil.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import play.api.Configuration
import play.api.db.Database
import play.api.libs.json._
import play.api.libs.functional.syntax._
import play.api.libs.ws.WSClient
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import model.spi.SPIResult
import domain.SPI._
import domain.job.PiezometryJobIndicatorInput
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils._
import org.joda.time.DateTime
import utils.SPIUtil

import scala.annotation.tailrec
import scala.concurrent._
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success, Try}

/**
  * SPI Controller
  *
  * @param ws HTTP client
  */
class SPIController @Inject() (implicit ws: WSClient, logUtil: LogUtil, piezometerDaeau: PiezometerDaeau,
                               piezometerMeasureDao: PiezometerMeasureDao, productionUnitDao: ProductionUnitDao,
                               distributionUnitDao: DistributionUnitDao, installationDao: InstallationDao,
                               CalculatedMeasureDao: CalculatedMeasureDao,
                               StationLinkDao: StationLinkDao, StationThresholdDao: StationThresholdDao,
                               database: Database, JobLogUtil: JobLogUtil, configuration: Configuration) {

  /**
    * Get last piezometer SPI from database
    *
    * @param idPiezo
    * @param piezoLastDataDate
    * @param ipsDateWanted In case we want the SPI at given date
    * @param acceptableDaysBefore
    * @return
    */
  def getPiezoSPIFromDB(idPiezo: Int, piezoLastDataDate: Option[DateTime], ipsDateWanted: Option[DateTime] = None,
                        acceptableDaysBefore: Option[Int] = None): SPIResultSIEau = {
    // The index date is the earlier of the last measure date and the wanted date. For example, a
    // last measure on day 10 and a wanted day 15 give day 10. Without a last measure date there is
    // no index date, even when a wanted date is given.
    val ipsDateOpt: Option[DateTime] = (piezoLastDataDate, ipsDateWanted) match {
      case (None, _) => None
      // The first case has already taken None, so lastDate is defined here.
      case (lastDate, None) => lastDate
      case (Some(lastDate), Some(wanted)) =>
        if (lastDate.getMillis < wanted.getMillis) Some(lastDate) else Some(wanted)
    }

    // With no index date, an error result is returned without touching the store.
    ipsDateOpt match {
      case None => // No data
        SPIResultSIEau(idPiezo, error = Some("No data on piezometer"))
      case Some(ipsDate) =>
        try {
          acceptableDaysBefore match {
            case Some(acceptable) =>
              // The window is counted back from the wanted date, or from now. With acceptable = 3
              // the limit is midnight three days earlier. Any last measure strictly before that
              // midnight fails. piezoLastDataDate is defined at this point because ipsDateOpt is
              // only Some when it is.
              val acceptableStart = ipsDateWanted.getOrElse(DateTime.now)
              val acceptableDate = acceptableStart.minusDays(acceptable).withTimeAtStartOfDay()
              // Check last date acceptable
              if (piezoLastDataDate.get.withTimeAtStartOfDay().isBefore(acceptableDate))
                // This exception works as an early exit: the catch below turns its message into
                // the error result.
                throw new InterruptedException("Last measure is before acceptable nb of days: J-" + acceptable)

            case None =>
          }

          CalculatedMeasureDao.getIndicator(idPiezo, IndicatorConstants.IPS,
            StationTypeUtil.PIEZOMETRY, Some(ipsDate)) match {
            case Some(dbSPI) => // Check if not today
              // A stored value is returned as is only if its date is later than today's midnight.
              // Older stored values trigger a new remote computation.
              if (DateTime.now().withTimeAtStartOfDay().getMillis < dbSPI.date.getMillis) {
                new SPIResultSIEau(dbSPI)
              } else {
                // On success the new value is written at ipsDate and returned. On failure the
                // older stored value is returned instead of the error.
                val newSPI = getPiezoSPI(idPiezo, ipsDateOpt)
                if (newSPI.error.isEmpty) {
                  CalculatedMeasureDao.setIndicatorAtDate(idPiezo, IndicatorConstants.IPS,
                    StationTypeUtil.PIEZOMETRY, newSPI.toIndicator(ipsDate))
                  newSPI
                } else {
                  new SPIResultSIEau(dbSPI)
                }
              }

            case None =>
              // Nothing is stored yet, so the value is computed remotely and written only on
              // success. An error result is returned unchanged.
              val newSPI = getPiezoSPI(idPiezo, ipsDateOpt)
              if (newSPI.error.isEmpty) {
                CalculatedMeasureDao.setIndicatorAtDate(idPiezo, IndicatorConstants.IPS,
                  StationTypeUtil.PIEZOMETRY, newSPI.toIndicator(ipsDate))
              }
              newSPI
          }
        } catch {
          // Each listed exception becomes a per-piezometer error result. A NoSuchElementException
          // raised while reading the remote response also lands here, because Await.result
          // rethrows the failure of the mapped future. Other exception types propagate to the
          // caller.
          case e: InterruptedException =>
            SPIResultSIEau(idPiezo, error = Some(e.getMessage))
          case e: java.util.NoSuchElementException =>
            SPIResultSIEau(idPiezo, error = Some(e.getMessage))
        }
    }
  }

  /**
    * Get last piezometer SPI from ADES
    *
    * @param idPiezo
    * @return
    */
  def getPiezoSPI(idPiezo: Int, ipsDate: Option[DateTime] = None): SPIResultSIEau = {
    piezometerMeasureDao.getAllMonthAverages(idPiezo, ipsDate, 10, -1) match {
      // A failed averages query becomes an error result that carries the query's message and the
      // requested date.
      case Failure(e) =>
        SPIResultSIEau(idPiezo, error = Some(e.getMessage), date = ipsDate)
      case Success(averages) =>
        // Get max 24 years of averages
        val result = averages.map(s => s.getSPIMeasureString()).takeRight(288)
        // Turns the list's toString into a compact array text, e.g. List(a, b) becomes [a,b].
        // Every space and parenthesis in the text is rewritten, not only the outer ones.
        val measuresStrList: String = result.toString.replace("List(", "[").replace(")", "]").replaceAll(" ", "")
        // The service address comes from the "ips.url" configuration key, read on every call.
        val url = configuration.get[String]("ips.url")
        // The request is a form-encoded POST: the station id, array input, JSON output, the
        // averages, and the index date as year-month. ipsDate must be defined; getPiezoSPIFromDB
        // always passes Some.
        val body = s"identifier=$idPiezo&OutputFormat=APPLICATION/JSON&InputFormat=ARRAY&MonthlyAverages=$measuresStrList&IPSDate=${ipsDate.get.toString("YYYY-MM")}"
        // Blocks the calling thread until the response is mapped, with the same five-minute bound
        // as the request timeout.
        Await.result(ws.url(url)
          .withRequestTimeout(5 minute)
          .withHeaders("Content-Type" -> "application/x-www-form-urlencoded")
          .withMethod("POST")
          .withBody(body)
          .execute() map { response =>
          // response.json throws on a body that is not JSON, so parsing is wrapped in Try and
          // mapped to the same error as a schema mismatch.
          Try (response.json) match {
            case Success(json) =>
              json.validate[SPIResult](SPIResult.memberReads).fold(
                error => {
                  logUtil.error(JsError.toJson(error).toString())
                  SPIResultSIEau(idPiezo, error = Some("Error validate Json from SPI response"), date = ipsDate)
                }, spiClass => {
                  // Members are picked by id. "IPS" gives the value and "ClasseIPS" gives the
                  // class term. The "TendanceIPS" term is mapped to a number by
                  // SPIUtil.getSPITrendValue. A missing member makes get throw
                  // NoSuchElementException.
                  SPIResultSIEau(idPiezo,
                    spiClass.member.find(m => m.id == "IPS").get.result.value,
                    spiClass.member.find(m => m.id == "ClasseIPS").get.result.term,
                    Some(SPIUtil.getSPITrendValue(spiClass.member.find(m => m.id == "TendanceIPS").get.result.term.get)),
                    date = ipsDate)
                }
              )
            case Failure(e) =>
              SPIResultSIEau(idPiezo, error = Some("Error validate Json from SPI response"), date = ipsDate)
          }
        }, 5 minute)
    }
  }

  /**
   * Tuple order: station ids, days before the last measure, acceptable days, fluctuation
   * percentage. Only stationIds is required; the other three may be absent.
   */
  val piezometersListRead: Reads[(Seq[Int], Option[Int], Option[Int], Option[Double])] = (
      (JsPath \ "stationIds").read[Seq[Int]] and
      (JsPath \ "nbDaysBeforeLastMeasure").readNullable[Int] and
      (JsPath \ "acceptableDaysBefore").readNullable[Int] and
      (JsPath \ "fluctuationPercentage").readNullable[Double]
    ).tupled

  /**
    * Get SPIs from a list of piezometers
    * @param message Json message as String
    * @return SPI seq in Json as String
    */
  def getPiezosSPI(message: JsValue): String = {
    // Only the ids and acceptableDaysBefore (_3) are used here; the other two fields are read but
    // ignored.
    message.validate[(Seq[Int], Option[Int], Option[Int], Option[Double])](piezometersListRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer average measures :\n${JsError.toJson(error).toString()}")
        // An invalid message yields a JSON body with error 400 instead of an exception.
        Json.obj("error" -> 400).toString()
      },
      params => {
        val res = params._1.map{ stationId =>
          // With no wanted date, each piezometer's index date is its own last measure date, and
          // the stored value is reused or refreshed as getPiezoSPIFromDB decides.
          val lastDate = piezometerMeasureDao.getLastMeasureDate(stationId)
          getPiezoSPIFromDB(stationId, lastDate, None, params._3)
        }
        Json.toJson(res).toString()
      }
    )
  }

  /**
   * Every id in stationIds is interpreted with the single stationType code.
   */
  val SPILinkedRead: Reads[(Seq[Int], Long)] = (
      (JsPath \ "stationIds").read[Seq[Int]] and
      (JsPath \ "stationType").read[Long]
    ).tupled

  /**
    * Get all piezos SPI linked to a UG/UDI/F
    * @param message Json with station ids & types
    * @return Json piezos SPI
    */
  def getLinkedStationsSPI(message: JsValue): String = {
    message.validate[(Seq[Int], Long)](SPILinkedRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer average measures :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      read => {
        val (ids, stationType) = read
        // Current codes and old/new BSS codes are loaded once and shared by every station in the
        // request.
        val allPiezoCodes = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()
        val results: Seq[SPIResultSIEau] = ids.map{ stationId =>
          // Retrieve station's code (5: production unit, 6: distribution unit, 7: installation)
          val codeOpt = stationType match {
            case 5L => productionUnitDao.get(stationId).flatMap(_.code)
            // A distribution unit's code is used directly, while the other two types carry an
            // optional code that is flattened.
            case 6L => distributionUnitDao.get(stationId).map(_.code)
            case 7L => installationDao.get(stationId).flatMap(_.code)
            // This exception is not caught here, so an unknown type fails the whole request rather
            // than one station.
            case _ => throw new Exception(s"Unhandled station type $stationType")
          }

          codeOpt match {
            case None => SPIResultSIEau(stationId, error = Some("Station code not found"))
            case Some(code) =>
              // A piezometer whose own code matches the station code is added even without an
              // explicit link.
              val sameBssPiezoId = getSameBssPiezoId(code, allPiezoCodes)

              // Get linked piezo stations (type 1)
              val linksPiezoIds: Seq[Int] = (StationLinkDao.get(code, stationType).flatMap {link =>
                // Only links to type 1 are resolved, by code, to piezometer ids. distinct drops a
                // piezometer found both by link and by code, e.g. link to 12 plus code match 12
                // gives [12].
                link.stationLinkedType match {
                  case 1L =>
                    piezometerDaeau.find(link.stationLinkedCode).map(_.id)
                  case _ => None
                }
              } ++ sameBssPiezoId).distinct

              // Get SPI on each piezo linked
              val spis = linksPiezoIds.map{ id => getPiezoSPIFromDB(id, piezometerMeasureDao.getLastMeasureDate(id)) }

              // The station's result carries only the list of linked results, with no value, class
              // or trend of its own.
              SPIResultSIEau(stationId, linkedStationsSPI = Some(spis))
          }
        }
        Json.toJson(results).toString()
      }
    )
  }

  /**
    * Find piezo with same code (old or new BSS) to get its id
    * @return Piezo Ids
    */
  private def getSameBssPiezoId(code: String, allPiezoCodes: Seq[PiezometerCode]): Seq[Int] = {
    // Both codes are compared upper-cased, and the first match wins.
    allPiezoCodes.find(p => p.code.toUpperCase == code.toUpperCase) match {
      case None => Seq()
      // The piezometer id is narrowed to Int to match the other ids.
      case Some(piezo) => Seq(piezo.id.toInt)
    }
  }

  /**
    * Get thresholds indicator on piezos
    * @param ids Ids of piezometers
    * @param indicatorDateWanted Optional date wanted for indicator
    * @param nbDaysBeforeLastMeasure Optional nb days range before last measure for trend calculation. Default is set to 7
    * @param acceptableDaysBefore Optional nb max of days accepted for indicator
    * @param fluctuationPercentage Optional percentage of fluctuation for trend calculation. Default is set to 0.1
    * @return Seq of each result
    */
  def getPiezosThresholdIndicators(ids: Seq[Int], indicatorDateWanted: Option[DateTime] = None,
                                   nbDaysBeforeLastMeasure: Option[Int] = Some(7), acceptableDaysBefore: Option[Int] = None,
                                   fluctuationPercentage: Option[Double] = Some(0.1))
                                  (implicit c: java.sql.Connection): Seq[SPIResultSIEau] = {
    // Last dates for all ids come from one query, bounded by the wanted date when one is given.
    // Ids missing from the map fail with "No measures found.".
    val lastDatesMap = piezometerMeasureDao.getLastDatesWC(ids, -1, indicatorDateWanted)
    ids.map{ id =>
      try {
        // Take the last overall measure of the piezometer
        if (!lastDatesMap.contains(id))
          throw new InterruptedException("No measures found.")

        // The piezometer's code is the key used to load its thresholds.
        val bss = piezometerDaeau.find(id).getOrElse(throw new InterruptedException("Can't find piezo id on DB.")).code

        // Get the thresholds of the piezometer
        val thresholds = StationThresholdDao.getWC(bss, StationTypeUtil.PIEZOMETRY)
          .filter(t => !t.isOverrunThreshold.contains("1"))

        if (thresholds.isEmpty)
          throw new InterruptedException("No thresholds found.")

        val lastDate = lastDatesMap(id)
        val lastDateStart = lastDate.withTimeAtStartOfDay()

        // This is the same acceptance window as the index computation, measured from the wanted
        // date or now.
        acceptableDaysBefore match {
          case Some(limit) =>
            val limitStart = indicatorDateWanted.getOrElse(DateTime.now)
            val limitDate = limitStart.minusDays(limit).withTimeAtStartOfDay()
            // Check last date acceptable
            if (lastDateStart.isBefore(limitDate))
              throw new InterruptedException("Last measure is before acceptable nb of days: J-" + limit)
          case None =>
        }

        // With the default n = 7 and a last measure on day D, the reference is the measures of day
        // D-7, from its midnight to its end. None is replaced by 7 here because callers may pass
        // None explicitly and so override the parameter default.
        val beforeLastMeasureDay = lastDate.minusDays(nbDaysBeforeLastMeasure.getOrElse(7)).withTimeAtStartOfDay()
        // DateUtil.setMaxDay gives the upper bound of day J-n, so the reference spans that whole
        // day.
        val beforeLastMeasureDayEnd = DateUtil.setMaxDay(beforeLastMeasureDay)

        // One query, starting at midnight of J-n, supplies both the reference-day measures and the
        // last-day measures.
        val measures = piezometerMeasureDao.getPiezometerBruteMeasuresWC(id, Some(beforeLastMeasureDay))

        // Take piezo value at J-n
        val beforeLastMeasureMeasures = measures
          .filter(m => m.date.getMillis <= beforeLastMeasureDayEnd.getMillis)

        // With no measure on or before the end of day J-n, there is no reference and the
        // piezometer fails.
        if (beforeLastMeasureMeasures.isEmpty)
          throw new InterruptedException("No measures at J-" + nbDaysBeforeLastMeasure.getOrElse(7))

        // The daily maximum of day J-n is the reference value.
        val beforeLastMeasure = PiezometryUtils.calculateDailyMax(beforeLastMeasureMeasures).head
        // PiezometryUtils.getNGF turns the reference measure into the value used in the trend
        // comparison.
        val beforeLastMeasureValue = PiezometryUtils.getNGF(beforeLastMeasure)

        // Take last piezo value
        val lastDateMeasures = measures
          .filter(m => m.date.getMillis >= lastDateStart.getMillis)
        // Last-day measures are those from the last date's midnight onward; their daily maximum is
        // the current value.
        val lastDateMeasure = PiezometryUtils.calculateDailyMax(lastDateMeasures).head
        // The envelope extremes at the current measure's date may be absent, and then no stable
        // band is computed.
        val minMaxOpt = piezometerMeasureDao.getMinMaxFromEnveloppeWC(id, lastDateMeasure.date, -1)
        val lastDateValue = PiezometryUtils.getNGF(lastDateMeasure)

        // The band half-width is the percentage halved, times the envelope range. With 0.1 and
        // extremes 20 and 10 this gives 0.05 × 10 = 0.5.
        val gap = minMaxOpt.map{minMaxOpt => fluctuationPercentage.getOrElse(0.10) / 2.0 * (minMaxOpt._1 - minMaxOpt._2)}
        // Calculate class
        val thresholdState = PiezometryUtils.getMeasureThresholdState(lastDateMeasure, thresholds)
        // With no exceeded threshold the class is 2. Otherwise it is the color of the exceeded
        // threshold with the lowest value at the measure date, or 0 when that threshold has no
        // color.
        val indicatorClass: Int =
          if (thresholdState.supThresholds.isEmpty) 2
          else {
            // Get the lowest activated threshold
            val lowerActivatedThreshold = thresholdState.supThresholds.minBy[Double] {
              threshold => PiezometryUtils.getThresholdValue(threshold, lastDateMeasure.date)
            }
            lowerActivatedThreshold.color.map(_.toInt).getOrElse(0)
          }

        // The same lowest exceeded threshold supplies the reported name and value.
        val overrunThreshold = if (thresholdState.supThresholds.isEmpty) None
        else Some(thresholdState.supThresholds.minBy[Double] {
          threshold => PiezometryUtils.getThresholdValue(threshold, lastDateMeasure.date)
        })
        val overrunThresholdValue = overrunThreshold.flatMap(t => t.value)
        val overrunThresholdName = overrunThreshold.flatMap(t => t.name)

        // Calculate trend
        val indicatorTrend: Int =
          // Worked example: band 0.5 and reference 100.0. A last value of 100.4 is stable (2),
          // 100.6 is increasing (0), and 99.0 is decreasing (1). Without a band, any value above
          // the reference counts as increasing, and an equal or lower one as decreasing.
          if (gap.isDefined &&
            lastDateValue - gap.get <= beforeLastMeasureValue && lastDateValue + gap.get >= beforeLastMeasureValue)
            2 // Stable
          else if (lastDateValue - gap.getOrElse(0.0) > beforeLastMeasureValue) 0 // Increasing
          else 1 // Decreasing

        // The value and date reported are those of the last-day maximum, not the reference day.
        SPIResultSIEau(id, Some(lastDateValue), Some(indicatorClass.toString), Some(indicatorTrend),
          date = Some(lastDateMeasure.date), overrunThresholdName = overrunThresholdName, overrunThresholdValue = overrunThresholdValue)
      }
      catch {
        // Failures are captured per id, so one piezometer's error does not stop the others.
        case e: InterruptedException =>
          SPIResultSIEau(id, error = Some(e.getMessage))
        case e: java.util.NoSuchElementException =>
          SPIResultSIEau(id, error = Some(e.getMessage))
      }
    }
  }

  /**
    * Get thresholds indicator on piezos as Json
    * @param message Json containing ids and options
    * @return Json as String
    */
  def getPiezosThresholdIndicatorsJson(message: JsValue): String = {
    // All four fields are forwarded with no wanted date; absent ones fall back to the defaults
    // applied inside getPiezosThresholdIndicators.
    message.validate[(Seq[Int], Option[Int], Option[Int], Option[Double])](piezometersListRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Threshold indicators :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      params => {
        // The transaction supplies the implicit connection that the threshold computation needs.
        val results = database.withTransaction{implicit c =>
          getPiezosThresholdIndicators(params._1, None, params._2, params._3, params._4)
        }
        Json.toJson(results).toString()
      }
    )
  }

  /**
    * Get linked piezometers thresholds indicators to a UG/UDI/F
    * @param message Json with station ids & types
    * @return Json piezometers indicators
    */
  def getLinkedPiezosThresholdIndicator(message: JsValue): String = {
    message.validate[(Seq[Int], Long)](SPILinkedRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer average measures :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      read => {
        val (ids, stationType) = read
        val allPiezoCodes = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()
        // Unlike the index variant, every station and linked piezometer here is processed inside a
        // single transaction.
        val results = database.withTransaction{ implicit c =>
          ids.map { stationId =>
            // Retrieve station's code (5: production unit, 6: distribution unit, 7: installation)
            val codeOpt = stationType match {
              case 5L => productionUnitDao.get(stationId).flatMap(_.code)
              case 6L => distributionUnitDao.get(stationId).map(_.code)
              case 7L => installationDao.get(stationId).flatMap(_.code)
              case _ => throw new Exception(s"Unhandled station type $stationType")
            }

            codeOpt match {
              case None => SPIResultSIEau(stationId, error = Some("Station code not found"))
              case Some(code) =>
                val sameBssPiezoId = getSameBssPiezoId(code, allPiezoCodes)

                // Get linked piezo stations (type 1)
                val linksPiezoIds: Seq[Int] = (StationLinkDao.get(code, stationType).flatMap { link =>
                  link.stationLinkedType match {
                    case 1L =>
                      piezometerDaeau.find(link.stationLinkedCode).map(_.id)
                    case _ => None
                  }
                } ++ sameBssPiezoId).distinct

                // Get threshold indicators on each piezo linked
                val indicators = getPiezosThresholdIndicators(linksPiezoIds)

                SPIResultSIEau(stationId, linkedStationsSPI = Some(indicators))
            }
          }
        }
        Json.toJson(results).toString()
      }
    )
  }

  /**
    * Calculate the spi from job options
   *
    * @param codes
    * @param options
    * @param jobExecutionId
    */
  def calculateSPIFromJob(codes: Seq[PiezometerCode], options: PiezometryJobIndicatorInput)(implicit jobExecutionId: Long): Unit = {
    codes.foreach(code => {
      JobLogUtil.log(jobExecutionId, INFO, "Start new station", code.code)
      val lastDataDate = piezometerMeasureDao.getLastMeasureDate(code.id.toInt)
      if (lastDataDate.isEmpty)
        // A piezometer without measures is logged as a warning and skipped.
        JobLogUtil.log(jobExecutionId, WARNING, "No data measures on piezometer", code.code)
      else {

        options.calculType match {
          case Some("lastDate") =>
            // Passing now as the wanted date makes the index date the last measure date. Storage
            // happens inside getPiezoSPIFromDB, so this only logs the outcome.
            val spi = getPiezoSPIFromDB(code.id.toInt, lastDataDate, Some(DateTime.now()))
            if(spi.error.isDefined)
              JobLogUtil.log(jobExecutionId, WARNING, s"SPI not found, error : ${spi.error.get}", code.code)
            else
              JobLogUtil.log(jobExecutionId, SUCCESS, "SPI saved for date " + DateUtil.getDate(lastDataDate), code.code)
          case Some("period") =>
            (options.startPeriod, options.endPeriod, options.periodRecurrence) match {
              // All three of start, end and recurrence are needed; otherwise the piezometer is
              // logged as an error.
              case (Some(s), Some(e), Some(r)) => calculateSPIPeriod(s, e, r, lastDataDate, code)
              case _ => JobLogUtil.log(jobExecutionId, ERROR, "Period dates undefined or recurrence undefined", code.code)
            }
        }
      }
    })
    JobLogUtil.log(jobExecutionId, INFO, "End of job", "")
  }

  /**
   * Both bounds are inclusive. For example, weekly from day 1 to day 20 computes days 1, 8 and 15,
   * then stops at 22. Since the index date is the earlier of the last measure and the step date,
   * steps after the last measure all resolve to it.
   */
  @tailrec
  private def calculateSPIPeriod(start: DateTime, end: DateTime, recurrence: String, lastDataDate: Option[DateTime], code: PiezometerCode)(implicit jobExecutionId: Long): Unit = {
    if(start.getMillis > end.getMillis) {
      JobLogUtil.log(jobExecutionId, SUCCESS, "Period finished", code.code)
    } else {
      val spi = getPiezoSPIFromDB(code.id.toInt, lastDataDate, Some(start))
      if(spi.error.isDefined)
        JobLogUtil.log(jobExecutionId, WARNING, s"SPI not found, error : ${spi.error.get}", code.code)
      else
        JobLogUtil.log(jobExecutionId, SUCCESS, "SPI saved for date " + DateUtil.getDate(start), code.code)

      recurrence match {
        case "day" => calculateSPIPeriod(start.plusDays(1), end, recurrence, lastDataDate, code)
        case "month" => calculateSPIPeriod(start.plusMonths(1), end, recurrence, lastDataDate, code)
        case "week" => calculateSPIPeriod(start.plusWeeks(1), end, recurrence, lastDataDate, code)
      }
    }
  }

  /**
    * Calculate the threshold indicator from job options
    * @param codes
    * @param options
    * @param jobExecutionId
    */
  def calculateThresholdIndicatorFromJob(codes: Seq[PiezometerCode], options: PiezometryJobIndicatorInput)(implicit jobExecutionId: Long): Unit = {
    // One transaction covers every piezometer of the job, and the implicit connection flows into
    // the threshold computation.
    database.withTransaction{implicit c =>
      codes.foreach(code => {
        JobLogUtil.log(jobExecutionId, INFO, "Start new station", code.code)
        val lastDataDate = piezometerMeasureDao.getLastMeasureDate(code.id.toInt)
        val indicators: Seq[SPIResultSIEau] = options.calculType match {
          case Some("lastDate") =>
            // In this mode there is no wanted date, so the indicator uses the latest measures.
            val inds = getPiezosThresholdIndicators(Seq(code.id.toInt))
            if(inds.isEmpty || inds.head.error.isDefined)
              JobLogUtil.log(jobExecutionId, WARNING, s"Could not calculate indicator, error : ${inds.head.error.get}", code.code)
            else
              JobLogUtil.log(jobExecutionId, SUCCESS, "Indicator calculated for date " + DateUtil.getDate(inds.head.date), code.code)

            // The results are returned for storage below rather than written here.
            inds
          case Some("period") =>
            (options.startPeriod, options.endPeriod, options.periodRecurrence) match {
              case (Some(s), Some(e), Some(r)) => calculateThresholdIndicatorPeriod(s, e, r, lastDataDate, code, Seq.empty[SPIResultSIEau])
              case _ =>
                JobLogUtil.log(jobExecutionId, ERROR, "Period dates undefined or recurrence undefined", code.code)
                Seq.empty[SPIResultSIEau]
            }
        }

        // Only error-free results are converted, each at its own measure date, and saved in one
        // call per piezometer.
        val resultsIndicators = indicators.filter(i => i.error.isEmpty).map(i => i.toIndicator(i.date.get, IndicatorConstants.THRESHOLD))
        CalculatedMeasureDao.setIndicatorsAtDateWC(code.id.toInt, IndicatorConstants.THRESHOLD,
          StationTypeUtil.PIEZOMETRY, resultsIndicators)
      })
    }
    JobLogUtil.log(jobExecutionId, INFO, "End of job", "")
  }

  /**
   * Results from each step are accumulated and returned once start passes end. Each step passes
   * its start as the wanted date, so the last measure considered is bounded by that step.
   */
  @tailrec
  private def calculateThresholdIndicatorPeriod(start: DateTime, end: DateTime, recurrence: String, lastDataDate: Option[DateTime], code: PiezometerCode,
                                                indicatorsFound: Seq[SPIResultSIEau])(implicit jobExecutionId: Long, c: java.sql.Connection): Seq[SPIResultSIEau] = {
    if(start.getMillis > end.getMillis) {
      JobLogUtil.log(jobExecutionId, SUCCESS, "Period finished", code.code)
      indicatorsFound
    } else {
      val inds = getPiezosThresholdIndicators(Seq(code.id.toInt), Some(start))
      if(inds.isEmpty || inds.head.error.isDefined)
        JobLogUtil.log(jobExecutionId, WARNING, s"Could not calculate indicator, error : ${inds.head.error.get}", code.code)
      else
        JobLogUtil.log(jobExecutionId, SUCCESS, "Indicator saved for date " + DateUtil.getDate(inds.head.date), code.code)

      recurrence match {
        case "day" => calculateThresholdIndicatorPeriod(start.plusDays(1), end, recurrence, lastDataDate, code, indicatorsFound ++ inds)
        case "month" => calculateThresholdIndicatorPeriod(start.plusMonths(1), end, recurrence, lastDataDate, code, indicatorsFound  ++ inds)
        case "week" => calculateThresholdIndicatorPeriod(start.plusWeeks(1), end, recurrence, lastDataDate, code, indicatorsFound  ++ inds)
      }
    }
  }

  /**
   * Reads the station ids and the indicator to fetch.
   */
  val indicatorsRead: Reads[(Seq[Int], Int)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "indicatorId").read[Int]
    ).tupled

  /**
   * Returns the stored indicators for the given piezometers. Invalid input is turned into a 400
   * JSON error by ErrorUtil.getJsonError.
   */
  def getPiezoIndicators(message: JsValue): String = {
    message.validate[(Seq[Int], Int)](indicatorsRead).fold(
      error => {
        val errorString = "Get piezo indicators input invalid : " + error.toString
        ErrorUtil.getJsonError(logUtil, errorString, 400)
      },
      read => {
        val (ids, indicatorId) = read
        Json.toJson(CalculatedMeasureDao.getIndicatorsWithIds(ids, indicatorId, StationTypeUtil.PIEZOMETRY, None, None)).toString
      }
    )
  }

  /**
    * Tuple order: jobExecutionId, indicatorId (IndicatorConstants.IPS or THRESHOLD), ids, job options.
    */
  val indicatorJobRead: Reads[(Long, Int, Seq[Int], PiezometryJobIndicatorInput)] = (
    (JsPath \ "jobExecutionId").read[Long] and
      (JsPath \ "indicatorId").read[Int](Reads.verifying[Int](Set(IndicatorConstants.IPS, IndicatorConstants.THRESHOLD))) and
      (JsPath \ "ids").read[Seq[Int]] and
      JsPath.read[PiezometryJobIndicatorInput]
    ).tupled

  /**
    * Run the SPI or threshold indicator job on piezometers
    * @param message Json with the job execution id, the indicator id, the piezometer ids and the job options
    * @return Json with the number of piezometers found
    */
  def calculateIndicatorsFromJob(message: JsValue): String = {
    // Validation rejects any indicatorId other than IPS or THRESHOLD. The job options are read
    // from the root of the same message.
    message.validate[(Long, Int, Seq[Int], PiezometryJobIndicatorInput)](indicatorJobRead).fold(
      error => {
        logUtil.error(s"Error validate Json to calculate indicators :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      read => {
        val (jobExecutionId, indicatorId, ids, options) = read
        // Ids with no matching piezometer are dropped, so the reported count includes only those
        // found.
        val codes = ids.flatMap(id => piezometerDaeau.find(id)).map(p => PiezometerCode(p.id, p.code))
        // Only THRESHOLD can reach the else branch. The job runs to completion before the reply is
        // built.
        if (indicatorId == IndicatorConstants.IPS) calculateSPIFromJob(codes, options)(jobExecutionId)
        else calculateThresholdIndicatorFromJob(codes, options)(jobExecutionId)
        Json.obj("stations" -> codes.size).toString()
      }
    )
  }
}
