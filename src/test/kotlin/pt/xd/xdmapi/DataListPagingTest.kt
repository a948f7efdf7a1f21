/*
 * Starts the POS server process over a temporary data directory and runs GetLocalDataAsyncTask the
 * way Application.downloadFromServer would, then reads the server's logged GETDATALIST entries and
 * the local tables. download resets the SyncVars counters, runs one task on the serial executor,
 * and pumps the main looper until onAllEntitiesLoaded fires. It returns any reported error except
 * code 1000. The process is created lazily in setUp, after users.json is written, and is closed
 * before the directory is deleted.
 */
package pt.xd.xdmapi

import android.os.AsyncTask
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.GetLocalDataAsyncTask
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars

/**
 * GETDATALIST paging: a full part (PART_LIMIT records) asks for the next one, with the same
 * compression; every part lands in the table; a refused type reports the server's error.
 */
@RunWith(RobolectricTestRunner::class)
class DataListPagingTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val data: File = Files.createTempDirectory("pos-data").toFile()
    /**
     * One record over PART_LIMIT fills part 0 exactly and leaves one record for part 1, so exactly
     * two requests are expected.
     */
    private val userCount = GetDataListMessage.PART_LIMIT + 1
    /**
     * lazy writes users.json before the process starts, on first use in setUp.
     */
    private val pos by lazy {
        File(data, "users.json").writeText(
            (1..userCount).joinToString(",", "[", "]") { """{"id": $it, "name": "Cook $it"}""" }
        )
        PosServerProcess(data = data.path)
    }

    @Before
    fun setUp() {
        TestFixtures.saveDemoConfiguration(app, pos.port)
    }

    @After
    fun tearDown() {
        // The process is closed first so it no longer reads the directory being deleted.
        pos.close()
        data.deleteRecursively()
    }

    @Test
    fun aFullPartAsksForTheNextAndEveryPartIsStored() {
        // null means the task reported nothing but code 1000.
        assertEquals(null, download(MobileUser::class.java))

        val requests = pos.entries("GETDATALIST")
        assertEquals(listOf(0, 1), requests.map { it["part"].asInt })
        assertEquals(listOf(true, true), requests.map { it["compressed"].asBoolean })
        assertEquals(userCount, OfflineDataProvider(app).getAllUsers().size)
    }

    @Test
    fun aRefusedTypeReportsTheServersErrorAndKeepsTheTable() {
        // A row stored beforehand shows that a refused download leaves the existing table
        // untouched.
        OfflineDataProvider(app).insertProductionArea(ProductionArea(7, "Bar"))

        // The server's refusal reaches the test as a MobileException carrying the server's code.
        assertEquals(1100, download(ProductionArea::class.java)?.code)

        assertEquals("GETDATALISTFAILURE", pos.entries("GETDATALIST").single()["answer"].asString)
        assertEquals(listOf(7), OfflineDataProvider(app).getProductionAreas().map { it.id })
    }

    /** One download task as Application.downloadFromServer starts it; the error it reports, if any. */
    private fun download(type: Class<*>): MobileException? {
        var done = false
        var error: MobileException? = null
        // SyncVars fields are static, so they are reset before each run; neededRuns 1 means one
        // entity type completes the download.
        SyncVars.countRuns = 0
        SyncVars.neededRuns = 1
        SyncVars.error = null
        GetLocalDataAsyncTask(app).apply {
            toActivity = object : SendDataFromAsyncTaskToActivity {
                override fun transferException(exception: MobileException) {
                    // With neither an answer nor an error the task reports 1000: nothing went wrong.
                    if (exception.code != 1000) error = exception
                }
                override fun transferList(list: ArrayList<Any>) {}
                override fun transferBoardInfo(boardInfo: BoardInfo?) {}
                override fun transferInt(i: Int) {}
            }
            // The only completion signal; the loop below polls it.
            onAllEntitiesLoaded = { done = true }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, GetDataListMessage(type, app.token).apply {
            setSupportForCompression(true)
        }.makeDeliverable().prepMessage)
        val deadline = System.currentTimeMillis() + 60_000
        while (!done) {
            check(System.currentTimeMillis() < deadline) { "download did not finish" }
            // Idling lets the task's callbacks posted to the main looper run; without it, done
            // would never be set.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return error
    }
}
