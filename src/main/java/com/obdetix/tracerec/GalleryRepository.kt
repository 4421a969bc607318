/*
 * Builds a gallery list of audio and video recordings from a folder saved in app settings.
 * listRecordings reads that setting and either scans a filesystem directory or queries a
 * storage-access tree URI through the content resolver. Both paths keep only names ending in .mp4
 * or .m4a and sort newest first. Each item's id comes from pathId hashing its path or document
 * URI, so the same file gets the same id on every call.
 */
package com.obdetix.tracerec

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.security.MessageDigest

class GalleryRepository(private val context: Context) {

    /**
     * The folder is read again on each listRecordings call, so a changed setting applies to the
     * next listing.
     */
    private val appSettings = GlobalProperties(context)

    fun listRecordings(): List<RecordingItem> {
        val dirPath = appSettings.getStringProperty(
            GlobalProperties.PropertiesString.FOLDER_PATH,
            "NULL"
        )

        // "NULL" is the default passed above, so an unset folder and an empty value both give an
        // empty list.
        if (dirPath.isNullOrEmpty() || dirPath == "NULL") return emptyList()

        return try {
            // A leading slash marks a raw filesystem path; any other value is parsed as a tree
            // URI.
            if (dirPath.startsWith("/")) {
                val folder = File(dirPath)
                if (!folder.exists() || !folder.isDirectory) return emptyList()

                // The extension match ignores case, so "CLIP.MP4" is kept; a null result from
                // listFiles is treated as no recordings.
                val files = folder.listFiles { _, name ->
                    name.endsWith(".mp4", ignoreCase = true) ||
                            name.endsWith(".m4a", ignoreCase = true)
                } ?: return emptyList()

                files.map { file ->
                    RecordingItem(
                        id         = pathId(file.absolutePath),
                        displayName = file.name,
                        filePath   = file.absolutePath,
                        fileSizeBytes = file.length(),
                        modifiedAtMs = file.lastModified()
                    )
                }.sortedByDescending { it.modifiedAtMs }

            } else {
                val treeUri = Uri.parse(dirPath)
                val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)
                )
                // The provider is asked to sort by modification time, but the list is sorted again
                // below, so the order does not rest on the provider honoring it.
                val cursor = context.contentResolver.query(
                    childUri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                    ),
                    null, null, "${DocumentsContract.Document.COLUMN_LAST_MODIFIED} DESC"
                ) ?: return emptyList()

                cursor.use { c ->
                    val results = mutableListOf<RecordingItem>()
                    val idCol       = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val nameCol     = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val modifiedCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                    val sizeCol     = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)

                    while (c.moveToNext()) {
                        // Rows with no display name are skipped.
                        val name = c.getString(nameCol) ?: continue
                        if (name.endsWith(".mp4", true) || name.endsWith(".m4a", true)) {
                            val docId = c.getString(idCol)
                            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                            results.add(
                                RecordingItem(
                                    id           = pathId(docUri.toString()),
                                    displayName  = name,
                                    filePath     = docUri.toString(),
                                    fileSizeBytes = if (sizeCol != -1) c.getLong(sizeCol) else 0L,
                                    modifiedAtMs = if (modifiedCol != -1) c.getLong(modifiedCol) else System.currentTimeMillis()
                                )
                            )
                        }
                    }
                    results.sortedByDescending { it.modifiedAtMs }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as lost access to the tree URI, is logged and shown as an empty
            // list.
            e.printStackTrace()
            emptyList()
        }
    }

    companion object {
        /** Generates a stable short ID from a path string (first 8 bytes of SHA-256 as 16 hex chars). */
        fun pathId(path: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // toByteArray encodes the path as UTF-8. "%02x" prints a negative byte as its unsigned
            // value, so -1 becomes "ff" and every byte yields exactly two digits.
            return digest.digest(path.toByteArray())
                .take(8)
                .joinToString("") { "%02x".format(it) }
        }
    }
}
