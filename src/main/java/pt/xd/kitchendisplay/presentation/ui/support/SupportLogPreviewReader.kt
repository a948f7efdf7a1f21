/*
 * Builds a short preview of the end of a log file whose entries are separated by blank lines. read
 * walks the file backwards in 4096-byte blocks, carrying each block's incomplete first piece into
 * the next, earlier block. It stops once 15 entries are collected and caps each entry at 100 lines
 * through limitEntryLines. The entries are then put back into file order, with "..." in front when
 * more entries were counted than kept.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import java.io.File
import java.io.RandomAccessFile

internal object SupportLogPreviewReader {

    private const val MAX_LOG_ENTRIES = 15
    private const val MAX_LOG_LINES_PER_ENTRY = 100
    private const val READ_MODE = "r"
    private const val READ_BLOCK_SIZE = 4096

    fun read(file: File): SupportLogPreview? {
        // A missing, non-regular or empty file gives null, as does one that holds only blank text.
        if (!file.exists() || !file.isFile || file.length() == 0L) {
            return null
        }

        val entriesNewestFirst = mutableListOf<String>()
        var totalEntriesFound = 0
        // Holds the text before the first separator of the block read last. It may be the tail of
        // an entry that starts earlier, so it is appended to the next block's text.
        var leftover = ""

        // Reads the file backwards in blocks, splitting entries on blank lines.
        RandomAccessFile(file, READ_MODE).use { raf ->
            var offset = raf.length()
            while (offset > 0 && entriesNewestFirst.size < MAX_LOG_ENTRIES) {
                // The last block can be shorter: a 5000-byte file is read as 4096 bytes at offset
                // 904, then 904 bytes at offset 0.
                val bytesToRead = minOf(READ_BLOCK_SIZE.toLong(), offset).toInt()
                offset -= bytesToRead
                raf.seek(offset)

                val buffer = ByteArray(bytesToRead)
                raf.readFully(buffer)
                // Leading UTF-8 continuation bytes belong to a character that starts in earlier
                // bytes, so they are left for the next block to read.
                var start = 0
                // Up to three leading bytes of the form 10xxxxxx are skipped, and offset moves
                // forward by the same count so the next block reads them again. At offset 0
                // nothing is skipped.
                while (offset > 0 && start < 3 && (buffer[start].toInt() and 0xC0) == 0x80) start++
                offset += start
                val chunk = String(buffer, start, bytesToRead - start, Charsets.UTF_8) + leftover

                // The separator is a line break, optional whitespace and another line break, each
                // break with an optional CR. Blank parts are dropped.
                val parts = chunk.split(Regex("""\r?\n\s*\r?\n""")).filter { it.isNotBlank() }
                // Every part except the first is a complete entry. The first part is counted
                // later, once it is joined with earlier text or is final.
                totalEntriesFound += (parts.size - 1).coerceAtLeast(0)

                leftover = parts.firstOrNull().orEmpty()

                // Walking from the last part down fills the list newest first, and index 0 stays
                // behind as leftover.
                for (index in parts.lastIndex downTo 1) {
                    if (entriesNewestFirst.size >= MAX_LOG_ENTRIES) break
                    val part = parts[index].trim()
                    if (part.isNotEmpty()) {
                        entriesNewestFirst.add(limitEntryLines(part))
                    }
                }
            }

            // When the loop ends, leftover is either the start of the file or text cut off by the
            // 15-entry stop, and it counts as one more entry either way.
            if (leftover.isNotBlank()) totalEntriesFound++

            if (leftover.isNotBlank() && entriesNewestFirst.size < MAX_LOG_ENTRIES) {
                entriesNewestFirst.add(limitEntryLines(leftover.trim()))
            }
        }

        if (entriesNewestFirst.isEmpty()) return null

        // For example, 15 collected entries plus a non-blank leftover give a count of 16, which is
        // over 15, so "..." is prepended.
        val isTruncated = totalEntriesFound > MAX_LOG_ENTRIES
        val content = buildString {
            if (isTruncated) {
                append("...\n\n")
            }
            append(entriesNewestFirst.reversed().joinToString("\n\n"))
        }

        return SupportLogPreview(content = content, truncated = isTruncated)
    }

    /**
     * Entries over 100 lines keep their first 100 lines joined by \n, followed by "\n...". lines()
     * also splits on CR, so a truncated entry loses its CRLF endings.
     */
    private fun limitEntryLines(entry: String): String {
        val lines = entry.lines()
        if (lines.size <= MAX_LOG_LINES_PER_ENTRY) {
            return entry
        }
        return lines.take(MAX_LOG_LINES_PER_ENTRY).joinToString("\n") + "\n..."
    }
}
