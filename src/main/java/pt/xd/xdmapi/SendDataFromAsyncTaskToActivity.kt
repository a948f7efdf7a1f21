package pt.xd.xdmapi

import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileException

/**
 * Receives the outcome of a socket task on the screen that started it.
 */
interface SendDataFromAsyncTaskToActivity {
    fun transferException(exception: MobileException)
    fun transferList(list: ArrayList<Any>)
    fun transferBoardInfo(boardInfo: BoardInfo?)
    fun transferInt(i: Int)
}
