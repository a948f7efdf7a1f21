package pt.xd.kitchendisplay.support

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import pt.xd.kitchendisplay.presentation.ui.support.SupportLogPreviewReader

/** The log preview the support screen shows, read back in blocks from the log's end. */
class SupportLogPreviewTest {
    @Test
    fun fifteenAccentedEntriesOverTwoReadBlocksShowWholeAndUntruncated() {
        // 15 entries of 300 bytes: the second block from the end starts inside an "é".
        val entries = List(15) { "é".repeat(150) }.toMutableList().apply { this[14] += "x" }
        val log = File.createTempFile("errorlog", ".txt").apply { deleteOnExit() }
        log.writeText(entries.joinToString("\n\n"))

        val preview = SupportLogPreviewReader.read(log)!!

        assertEquals(false, preview.truncated)
        assertEquals(entries.joinToString("\n\n"), preview.content)
    }
}
