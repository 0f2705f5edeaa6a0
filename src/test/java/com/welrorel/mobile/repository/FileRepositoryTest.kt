/*
 * Runs FileRepository.download against a MockWebServer and records what it reports through a
 * DownloadCallback. The first test serves a body and checks the written file and the progress
 * calls. The second checks that an HTTP error and a refused connection both come back through
 * onFailure rather than as thrown exceptions.
 */
package com.welrorel.mobile.repository

import com.welrorel.repository.mvvm.http.listener.DownloadCallback
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class FileRepositoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Keeps every current value passed to onProgress, the last total, and the file or error of the
     * outcome; a later call overwrites done and failure but never clears them.
     */
    private class Recorder : DownloadCallback {
        val progress = ArrayList<Long>()
        var total = 0L
        var done: File? = null
        var failure: Throwable? = null
        override fun onProgress(current: Long, total: Long) {
            progress.add(current)
            this.total = total
        }

        override fun onSuccess(file: File) {
            done = file
        }

        override fun onFailure(t: Throwable?) {
            failure = t
        }
    }

    @Test
    fun downloadWritesTheFileWithRisingProgress() {
        // 40 KiB whose bytes cycle through 0..255 as it.toByte() wraps.
        val body = ByteArray(40 * 1024) { it.toByte() }
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        val out = folder.newFile("fw.bin")
        val recorder = Recorder()
        // runBlocking returns only once download has finished, so all callbacks have run before
        // the asserts.
        runBlocking { FileRepository().download(server.url("/fw.bin").toString(), out, recorder) }
        server.shutdown()

        assertEquals(body.size.toLong(), recorder.total)
        assertEquals(body.size.toLong(), recorder.progress.last())
        // Sorting leaves the list unchanged only if progress never goes down.
        assertEquals(recorder.progress.sorted(), recorder.progress)
        assertEquals(out, recorder.done)
        assertArrayEquals(body, out.readBytes())
    }

    @Test
    fun downloadFromAServerThatIsGoneOrAnswersAnErrorFails() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/fw.bin").toString()
        val recorder = Recorder()
        runBlocking { FileRepository().download(url, folder.newFile("fw.bin"), recorder) }
        // A 404 reaches onFailure as a retrofit HttpException carrying the code.
        assertEquals(404, (recorder.failure as HttpException).code())

        // With the server shut down the same URL cannot connect, which reports an IOException; the
        // recorder is reused, so done staying null covers both calls.
        server.shutdown()
        runBlocking { FileRepository().download(url, folder.newFile("fw2.bin"), recorder) }
        assertTrue(recorder.failure is java.io.IOException)
        assertEquals(null, recorder.done)
    }
}
