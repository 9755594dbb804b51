// Stand-in for the maker's user DAO: the stations a user may see, from the same rights as UserStationDao,
// as CommonReadUtil.getAllowedStations reads them (empty: forbidden, ALL: all, else station ids).
package fr.aquasys.daeau.quality.itf

import javax.inject.Inject

import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants._
import fr.aquasys.daeau.user.itf.UserStationDao

@ImplementedBy(classOf[RightsUserDao])
trait UserDao {
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String]
}

class RightsUserDao @Inject()(userStationDao: UserStationDao) extends UserDao {
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String] =
    userStationDao.getAvailableStation(user, stationType, module) match {
      case (ALL, _) => Seq(ALL)
      case (_, ids) => ids.map(_.toString)
    }
}
