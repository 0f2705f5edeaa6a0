/*
 * Streams a file from a URL to disk and reports progress, completion or failure through an
 * optional callback. The transfer runs inside a flow on the IO dispatcher: it emits a Progress
 * result after each chunk is written, Success at end of stream, or Exception on any thrown error.
 * The collector runs in the calling coroutine's context and maps each result to the matching
 * callback method. Input and output streams are closed in the finally block whatever the outcome.
 */
package com.welrorel.mobile.repository

import com.welrorel.mobile.api.FileService
import com.welrorel.repository.mvvm.http.listener.DownloadCallback
import com.welrorel.repository.mvvm.model.Result
import com.welrorel.repository.mvvm.tools.IOUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import retrofit2.HttpException

class FileRepository : BaseRepository<FileService>(FileService::class.java) {


    /**
     * url 下载地址
     * outputFile 输出路径
     * callback 反馈参数
     */
    suspend fun download(
        url: String,
        outputFile: File,
        callback: DownloadCallback? = null
    ) {
        flow<Result<File>> {
            var input: InputStream? = null
            var out: FileOutputStream? = null
            var bis: BufferedInputStream? = null
            // Each read fills at most 8 KiB (8192 bytes), so a 20000-byte body read in full chunks
            // reports counts 8192, 16384 and then 20000.
            val BUFFER_SIZE = 8 * 1024
            try {
                val response = service!!.download(url)
                // An error status has no body and fails the download with an HttpException.
                val body = response.body() ?: throw HttpException(response)

                // Passed unchanged as the total of every Progress result; the loop ends on end of
                // stream, not on reaching this length.
                val length = body.contentLength()
                input = body.byteStream()
                out = FileOutputStream(outputFile)
                bis = BufferedInputStream(input, BUFFER_SIZE)
                val buffer = ByteArray(BUFFER_SIZE)
                // Running total of bytes written, held as Long so large files do not overflow.
                var count = 0L
                var len: Int
                while (true) {
                    len = bis.read(buffer, 0, buffer.size)
                    if (len != -1) {
                        out.write(buffer, 0, len)
                        out.flush()
                        count += len
                        emit(Result.Progress(count, length))
                    } else {
                        // A read of -1 marks end of stream; for an empty body this Success is the
                        // only emission.
                        emit(Result.Success(outputFile))
                        break
                    }
                }
            } catch (e: Exception) {
                // Bytes written before the failure are left in outputFile.
                emit(Result.Exception(e))
            } finally {
                IOUtil.close(input)
                IOUtil.close(bis)
                IOUtil.close(out)
            }
        }.flowOn(Dispatchers.IO).collect {
            // Any other Result subtype is reported as a failure with a null cause.
            when (it) {
                is Result.Progress -> callback?.onProgress(it.current, it.total)
                is Result.Success -> callback?.onSuccess(it.data)
                is Result.Exception -> callback?.onFailure(it.t)
                else -> callback?.onFailure(null)
            }
        }
    }

}
