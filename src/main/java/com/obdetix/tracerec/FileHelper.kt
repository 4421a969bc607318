/*
 * Maps storage-access-framework tree URIs onto filesystem paths and copies a recording into a
 * user-chosen document tree. getRealPath works on strings alone, apart from one directory check on
 * older Android versions. copyFileToDirectory names the new document from the source's display
 * name or path and creates it through DocumentFile. It then streams the bytes in through
 * openInputStream, which accepts both content URIs and plain paths.
 */
package com.obdetix.tracerec

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object FileHelper {
    private const val TAG = "FileHelper"

    /**
     * 将 SAF 目录树 URI 转换为真实文件路径。
     */
    fun getRealPath(path: String): String {
        // "None" marks the absence of a path; both it and an empty string come back as "None".
        if (path == "None" || path.isEmpty()) return "None"

        // 使用 StringBuilder 处理字符串
        val sb = StringBuilder()

        // 去掉 content://.../tree/ 前缀
        val cleanPath = path.replaceFirst(
            Regex("^content://[^/]*/tree/"),
            ""
        )

        // 是否为外部存储文档树路径
        val isMatch = Regex("^content://com\\.android\\.externalstorage\\.documents/tree/.*").matches(path)

        if (!isMatch) {
            // 不是 SAF 存储路径，直接返回原路径
            return path
        } else {
            // 处理主内部存储
            if (cleanPath.startsWith("primary%3A")) {
                // Example: tree/primary%3AMusic%2FRec gives cleanPath primary%3AMusic%2FRec, which
                // decodes to /storage/emulated/0/Music/Rec/.
                val decoded = Uri.decode(cleanPath.replaceFirst("primary%3A", ""))
                sb.append("/storage/emulated/0/$decoded/")
            } else {
                // 处理外置 SDCard 存储 (如 8E3F-0D0B%3ALED)
                val decoded = Uri.decode(cleanPath.replaceFirst("%3A", "/"))
                sb.append("/storage/$decoded/")

                // 验证是否是有效的文件夹
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Android 10 the volume path is checked on disk. If it is not a
                    // directory, the greedy regex keeps only the text after the last encoded
                    // colon, so ABCD-1234%3ARec becomes /storage/sdcard/Rec/.
                    val file = File(sb.toString())
                    if (!file.isDirectory) {
                        val altPath = Regex(".*\\%3A").replaceFirst(cleanPath, "/")
                        sb.clear()
                        sb.append("/storage/sdcard").append(Uri.decode(altPath)).append("/")
                    }
                }
            }
        }
        return sb.toString()
    }

    /**
     * 将音频直接保存到用户选择的文件夹
     */
    fun copyFileToDirectory(context: Context, sourcePath: String, targetTreeUri: Uri): String? {
        return try {
            // Each failing step (no tree document, a missing or unwritable tree, or creation
            // refused) returns null instead of a file name.
            val treeDoc = DocumentFile.fromTreeUri(context, targetTreeUri) ?: return null
            if (!treeDoc.exists() || !treeDoc.canWrite()) return null

            // Without a usable source name, the name falls back to a millisecond timestamp with an
            // .mp4 suffix.
            val fileName = getFileName(context, sourcePath) ?: "recording_${System.currentTimeMillis()}.mp4"
            // Only a .m4a suffix, in any case, is typed audio/mp4; every other name, including the
            // fallback, is typed video/mp4.
            val mimeType = if (fileName.endsWith(".m4a", true)) "audio/mp4" else "video/mp4"

            // 创建文件
            val newFile = treeDoc.createFile(mimeType, fileName) ?: return null

            // 写入内容
            val copied = context.contentResolver.openOutputStream(newFile.uri)?.use { output ->
                openInputStream(context, sourcePath)?.use { input ->
                    input.copyTo(output)
                }
            }
            // Nothing could be read or written: the empty file is removed and the copy fails.
            if (copied == null) {
                newFile.delete()
                return null
            }
            fileName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * For content URIs, asks the provider for DISPLAY_NAME. If the query fails or the column is
     * missing, it falls back to the last path segment, and returns null if that segment is empty.
     */
    private fun getFileName(context: Context, path: String): String? {
        // 如果是 content URI，尝试查询其显示名称
        if (path.startsWith("content:")) {
            try {
                val uri = Uri.parse(path)
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (index != -1) {
                            return cursor.getString(index)
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略查询错误
            }
        }
        // 降级方案：从路径末尾截取文件名
        return File(path).name.takeIf { it.isNotEmpty() }
    }

    /**
     * 打开输入流 (自动区分普通路径和 content URI)
     */
    private fun openInputStream(context: Context, path: String): InputStream? {
        return if (path.startsWith("content:")) {
            context.contentResolver.openInputStream(Uri.parse(path))
        } else {
            val file = File(path)
            // A plain path that does not exist gives null rather than throwing, and
            // copyFileToDirectory treats that as a failed copy.
            if (file.exists()) FileInputStream(file) else null
        }
    }
}
