/*
 * Tests extractMib on small zip archives built in a temporary folder. zip writes each entry with
 * its own name as its content. Each test blocks on the Observable's emissions and checks the
 * progress pairs, the extracted files, and what remains after a failure.
 */
package com.alvavex.designd.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderUtilsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun zip(name: String, vararg entries: String): File {
        val file = tmp.newFile(name)
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { out.putNextEntry(ZipEntry(it)); out.write(it.toByteArray()) }
        }
        return file
    }

    @Test
    fun extractMibReportsProgressAndKeepsTheMarker() {
        val destination = File(tmp.root, "123_issue")
        destination.mkdirs()
        // The destination already holds content_type.txt, which extraction must leave untouched.
        File(destination, "content_type.txt").writeText("html")
        val progress = extractMib(RuntimeEnvironment.getApplication(),
            zip("123.tmp", "index.html", "css/a.css", "img/b.png"), destination).toList().toBlocking().single()
        // One starting pair plus one per entry: three entries give 0 to 3, each out of 3.
        assertEquals(listOf(0 to 3, 1 to 3, 2 to 3, 3 to 3), progress)
        assertTrue(File(destination, "css/a.css").isFile)
        assertEquals("html", File(destination, "content_type.txt").readText())
    }

    @Test
    fun extractMibFailsOnBrokenArchivesAndMibsWithoutIssueXml() {
        val context = RuntimeEnvironment.getApplication()
        val notZip = tmp.newFile("broken.tmp").apply { writeText("no zip") }
        // A valid zip whose only entry is a vertical's XML, with no issue file.
        val noIssue = zip("empty.mib", "verticals/v1/vertical.xml")
        for (archive in listOf(notZip, noIssue)) {
            val destination = File(tmp.root, archive.name + "_out")
            // materialize turns the error into a final notification, so toList completes and
            // last() is that error instead of the blocking call throwing.
            val error = extractMib(context, archive, destination).materialize().toList().toBlocking().single().last()
            assertTrue(error.throwable is IOException)
            // A failed extraction must leave no destination directory behind.
            assertFalse(destination.exists())
        }
    }
}
