package com.obdetix.tracerec

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

class MediaStoreDeleteHelper(private val context: Context) {
	
	private val appSettings = GlobalProperties(context)
	
	/**
	 * Tenta di eliminare un file dati il suo percorso.
	 * Supporta sia Content URI (MediaStore/SAF) che percorsi fisici.
	 * Restituisce true se l'eliminazione ha avuto successo, false altrimenti.
	 */
	fun tryDelete(filePath: String): Boolean {
		return try {
			val uri = Uri.parse(filePath)
			
			// Check if it's a Content URI (starts with "content:")
			if (filePath.startsWith("content:")) {
				// Method 1: Try SAF first (if folder is selected by user)
				val folderPathStr = appSettings.getStringProperty(
					GlobalProperties.PropertiesString.FOLDER_PATH,
					"NULL"
				)
				
				// "NULL" is the default when no folder is stored, so it counts as unset.
				if (!folderPathStr.isNullOrEmpty() && folderPathStr != "NULL") {
					// Try to delete via SAF
					try {
						// A false result or an exception falls through to ContentResolver.delete
						// below.
						val deleted = DocumentsContract.deleteDocument(context.contentResolver, uri)
						if (deleted) return true
					} catch (e: Exception) {
						// SAF failed, try MediaStore directly
					}
				}
				
				// Method 2: Try MediaStore direct deletion
				val rowsDeleted = context.contentResolver.delete(uri, null, null)
				// Zero rows means nothing matched the URI, which is reported as failure.
				return rowsDeleted > 0
			} else {
				// Method 3: Local file path
				val file = File(filePath)
				// A missing file gives false rather than throwing.
				return if (file.exists()) {
					file.delete()
				} else {
					false
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// Any exception from parsing, the resolver or the file system returns false.
			return false
		}
	}
}
