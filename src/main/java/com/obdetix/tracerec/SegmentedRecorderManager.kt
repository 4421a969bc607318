/*
 * Splits a continuous stream of encoded video and optional audio samples into a series of MP4
 * files, each bounded by a duration read from shared preferences. The caller sets the output
 * formats, calls checkAndStartMuxer until it returns true, then passes every encoded buffer to
 * processAndWriteSample, and finally calls release. The first file is written to the descriptor
 * given at construction. Each later file is created during a split, either as a document in a SAF
 * tree folder or as a plain file in the folder path from GlobalProperties. Timestamps are rebased
 * so each file starts near zero, and a split waits for a video keyframe, which is requested from
 * the encoder once the duration has passed.
 */
package com.obdetix.tracerec

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.system.Os
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The context supplies the preferences, the content resolver and the fallback storage folders used
 * when a later segment is created.
 */
class SegmentedRecorderManager(
    private val context: Context,
    private val initialFileDescriptor: FileDescriptor?,
    private val segmentMinutes: Int = 1
) {
    /**
     * Replaced by a fresh muxer at each split; it stays null if the initial descriptor is null or
     * rejected, and then checkAndStartMuxer keeps returning false.
     */
    private var mMuxer: MediaMuxer? = null
    /**
     * Gates every write; it is false during a split and stays false if the new segment's muxer
     * fails to start, so all later samples are dropped.
     */
    private var mMuxerStarted = false
    private var videoTrackIndex = -1
    /**
     * Stays -1 when no audio format was set, and the write check then skips audio samples.
     */
    private var audioTrackIndex = -1
    private var videoOutputFormat: MediaFormat? = null
    private var audioOutputFormat: MediaFormat? = null
    
    // Calculate preference in microseconds; 0 (unlimited) never splits
    private val segmentDurationUs: Long = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        .getInt("segment_duration_min", 1).let { if (it > 0) it * 60_000_000L else Long.MAX_VALUE }
        
    /**
     * -1 means no base yet; it is set from the first video sample and, at each split, to the PTS
     * of the keyframe that opens the new file.
     */
    private var currentSegmentStartPtsUs: Long = -1L
    private var segmentIndex = 0
    /**
     * Set only for SAF segments; the initial descriptor and path-based files leave this and
     * currentFileUri null, so only SAF files are synced and closed here.
     */
    private var currentPfd: ParcelFileDescriptor? = null
    private var currentFileUri: Uri? = null
    /**
     * Latched once the duration is exceeded and held until a keyframe arrives, so requestSyncFrame
     * is called once per segment rather than on every frame.
     */
    private var isNeedSplit = false

    init {
        // Init first segment with the provided FileDescriptor
        if (initialFileDescriptor != null) {
            try {
                mMuxer = MediaMuxer(initialFileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                Log.i(TAG, "Successfully initialized first segment with initial FileDescriptor.")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to init MediaMuxer with initial FD", e)
            }
        }
    }

    /**
     * Both formats are kept and added again to each new segment's muxer, so they must be set
     * before the first start.
     */
    fun setVideoFormat(format: MediaFormat) {
        this.videoOutputFormat = format
    }

    fun setAudioFormat(format: MediaFormat) {
        this.audioOutputFormat = format
    }

    /**
     * Starts the muxer if needed. Returns true once the muxer is running; the video format is required,
     * the audio format is optional.
     */
    fun checkAndStartMuxer(): Boolean {
        if (mMuxerStarted) return true
        if (videoOutputFormat == null) return false
        
        try {
            val muxer = mMuxer ?: return false
            // Usually audio track is optional
            videoTrackIndex = muxer.addTrack(videoOutputFormat!!)
            if (audioOutputFormat != null) {
                audioTrackIndex = muxer.addTrack(audioOutputFormat!!)
            }
            muxer.start()
            mMuxerStarted = true
            Log.i(TAG, "Segmented Muxer started successfully.")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start segment muxer", e)
            return false
        }
    }

    /**
     * Writes a buffer sample. Checks for splitting if it's a keyframe and beyond limits.
     */
    fun processAndWriteSample(
        isVideo: Boolean, 
        bufferInfo: MediaCodec.BufferInfo, 
        byteBuffer: ByteBuffer,
        videoEncoder: VideoEncoder?
    ) {
        // Samples that arrive before the muxer has started are discarded, not buffered.
        if (!mMuxerStarted) return

        // Only video sets the base, so audio alone never starts a segment clock.
        if (currentSegmentStartPtsUs < 0 && isVideo) {
            currentSegmentStartPtsUs = bufferInfo.presentationTimeUs
        }
        
        // Check for split condition on video frames; the split itself happens on a keyframe
        if (isVideo) {
            val isKeyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
            // Example: start 5_000_000, frame at 65_000_000 and a one-minute limit of 60_000_000
            // give an elapsed time of 60_000_000, which triggers the sync-frame request.
            val elapsedInSegmentUs = bufferInfo.presentationTimeUs - currentSegmentStartPtsUs
            
            if (!isNeedSplit && elapsedInSegmentUs >= segmentDurationUs) {
                isNeedSplit = true
                videoEncoder?.requestSyncFrame()
            }
            // If the frame that crosses the limit is itself a keyframe, the split happens at once
            // and that frame becomes the first sample of the new file.
            if (isNeedSplit && isKeyFrame) {
                // Time to split!
                switchToNextFileSegment(bufferInfo.presentationTimeUs)
                isNeedSplit = false
            }
        }

        // Must realign timestamps so new files don't start at skewed offsets!
        val basePts = if (currentSegmentStartPtsUs >= 0) currentSegmentStartPtsUs else bufferInfo.presentationTimeUs
        // Example: base 65_000_000 and an audio sample at 64_990_000 give -10_000, which is
        // clamped to 0; audio that arrives before the first video uses its own PTS as base and
        // also lands at 0.
        val alignedPts = Math.max(0L, bufferInfo.presentationTimeUs - basePts)

        // A separate BufferInfo leaves the caller's timestamps untouched.
        val alignedBufferInfo = MediaCodec.BufferInfo()
        alignedBufferInfo.set(
            bufferInfo.offset, 
            bufferInfo.size, 
            alignedPts, 
            bufferInfo.flags
        )

        val targetTrackIndex = if (isVideo) videoTrackIndex else audioTrackIndex
        val muxer = mMuxer
        // The started flag is checked again because a failed split in this same call may have
        // cleared it; empty buffers are skipped.
        if (targetTrackIndex >= 0 && alignedBufferInfo.size > 0 && muxer != null && mMuxerStarted) {
            muxer.writeSampleData(targetTrackIndex, byteBuffer, alignedBufferInfo)
        }
    }

    /**
     * Finalizes the current file before opening the next one and restarts the muxer with the
     * stored formats. On any failure mMuxerStarted stays false and recording stops.
     */
    private fun switchToNextFileSegment(currentPtsUs: Long) {
        Log.i(TAG, "=== Switching to next physical file segment ===")
        
        // Stop and release the current muxer & PFD
        if (mMuxerStarted) {
            try {
                mMuxer?.stop()
                mMuxer?.release()
            } catch (e: Exception) {
                Log.w(TAG, "Stop muxer warning during split", e)
            }
        }
        mMuxerStarted = false
        
        // Flush changes
        try {
            // The data is synced before the descriptor is closed and before the MediaStore pending
            // flag is cleared.
            currentPfd?.fileDescriptor?.let { Os.fsync(it) }
        } catch (_: Exception) {}
        
        try {
            currentPfd?.close()
            currentPfd = null
        } catch (_: Exception) {}

        // Clear IS_PENDING on current segment URI if MediaStore
        currentFileUri?.let { uri ->
            try {
                // Only MediaStore URIs on Android 10 and later carry IS_PENDING; SAF document URIs
                // fail the authority check and are left as they are.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.authority == "media") {
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.IS_PENDING, 0)
                    context.contentResolver.update(uri, values, null, null)
                }
            } catch (_: Exception) {}
        }
        
        // Create next segment filename
        segmentIndex++
        val sdf = SimpleDateFormat("yyMMdd_HHmmss", Locale.US)
        val dateStr = sdf.format(Date())
        // segmentIndex is already 1 for the first split, and the suffix keeps names distinct when
        // two splits fall in the same second.
        val fileName = "${dateStr}_${segmentIndex}.mp4"
        
        val gp = GlobalProperties(context)
        val baseFolderPath = gp.getStringProperty(GlobalProperties.PropertiesString.FOLDER_PATH, "")
        // An empty value, "NULL" or "None" counts as unset; the fallback is the app's external
        // files folder, or internal storage when getExternalFilesDir returns null.
        val folderPath = if (baseFolderPath.isEmpty() || baseFolderPath == "NULL" || baseFolderPath == "None") {
            context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath
        } else baseFolderPath

        currentFileUri = null
        var outFileDescriptor: FileDescriptor? = null
        
        if (folderPath.startsWith("content://")) {
            // Use TreeUri .. 
            try {
                val treeUri = Uri.parse(folderPath)
                // The document is created at the root of the granted tree, and the provider may
                // change the display name if it is already taken.
                val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
                currentFileUri = DocumentsContract.createDocument(context.contentResolver, docUri, "video/mp4", fileName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create segment in SAF folder", e)
            }
        } 
        
        if (currentFileUri != null) {
            try {
                // The PFD is kept open for the life of the segment because the muxer writes
                // through its raw descriptor.
                currentPfd = context.contentResolver.openFileDescriptor(currentFileUri!!, "rw")
                outFileDescriptor = currentPfd?.fileDescriptor
                if (outFileDescriptor != null) {
                    mMuxer = MediaMuxer(outFileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open PFD for SAF segment", e)
            }
        } else {
            try {
                val targetDir = File(folderPath)
                if (!targetDir.exists()) targetDir.mkdirs()
                val segFile = File(targetDir, fileName)
                // An existing file with the same name is replaced rather than appended to.
                if (segFile.exists()) segFile.delete()
                segFile.createNewFile()
                
                val filePath = segFile.absolutePath
                mMuxer = MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                Log.i(TAG, "Successfully created segment via absolute path: $filePath")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create segment via absolute path", e)
            }
        }

        // Add tracks to new muxer
        if (mMuxer != null) {
            try {
                if (videoOutputFormat != null) {
                    videoTrackIndex = mMuxer!!.addTrack(videoOutputFormat!!)
                }
                if (audioOutputFormat != null) {
                    audioTrackIndex = mMuxer!!.addTrack(audioOutputFormat!!)
                }
                mMuxer!!.start()
                mMuxerStarted = true
                // Rebasing to the splitting keyframe gives that keyframe a written PTS of 0 in the
                // new file.
                currentSegmentStartPtsUs = currentPtsUs
                Log.i(TAG, "Successfully created and switched to new segment file: $fileName")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start muxer for new segment", e)
                mMuxerStarted = false
            }
        }
    }

    /**
     * The muxer is stopped before the file is synced and closed so that its final index data is
     * included; after release, processAndWriteSample returns early because the started flag is
     * false.
     */
    fun release() {
        try {
            if (mMuxerStarted) {
                mMuxer?.stop()
                mMuxer?.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping muxer on release", e)
            // Released even when stop throws, so the muxer's native resources are still freed.
            mMuxer?.release()
        }
        
        try {
            currentPfd?.fileDescriptor?.let { Os.fsync(it) }
        } catch (_: Exception) {}

        // Clear IS_PENDING flag on current segment URI if MediaStore
        currentFileUri?.let { uri ->
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.authority == "media") {
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.IS_PENDING, 0)
                    context.contentResolver.update(uri, values, null, null)
                }
            } catch (_: Exception) {}
        }
        
        try {
            currentPfd?.close()
        } catch (_: Exception) {}
        
        mMuxer = null
        currentPfd = null
        mMuxerStarted = false
        Log.i(TAG, "SegmentedRecorderManager released safely.")
    }

    companion object {
        private const val TAG = "SegmentedManager"
    }
}
