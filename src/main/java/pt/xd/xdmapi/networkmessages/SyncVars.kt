package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.entities.MobileException

/**
 * State shared by the socket tasks of one download: how many runs are needed, how many have
 * finished, and the error they report.
 */
object SyncVars {
    var countRuns = 0
    var neededRuns = 0
    var error: MobileException? = null

    /**
     * True once a run failed to authenticate (600): the remaining runs stop sending.
     */
    fun shouldAbort(): Boolean {
        return error?.code == MobileException.Code.AUTHENTICATION_FAILED
    }
}
