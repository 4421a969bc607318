/*
 * Listens to audio that other apps play and recognizes known short sounds by comparing 50 ms
 * frames of RMS energy and zero-crossing rate against a template for each sound. start() first
 * parses a JSON template library from shared preferences with Gson. If that yields nothing, it
 * decodes the bundled assets with MediaExtractor and MediaCodec on a worker thread, trims
 * exact-zero samples and splits the audio into frames. The matching loop reads one frame at a time
 * from an AudioRecord bound to the MediaProjection and pushes the frame into a ring buffer per
 * template. It calls onMatched with the template name when both cosine similarities pass, subject
 * to a five-second cooldown per template. The volatile isRunning flag is shared by start, stop and
 * the loop, and the loop releases the recorder once stop clears it.
 */
package com.obdetix.tracerec

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import com.google.gson.Gson
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.sqrt

/**
 * mediaProjection is used only to build the capture configuration. onMatched runs on the matching
 * worker thread, not on the caller's thread.
 */
class AudioFingerprintMatcher(
    private val context: Context,
    private val assetFileNames: List<String>,
    private val mediaProjection: MediaProjection,
    private val onMatched: (String) -> Unit
) {
    companion object {
        private const val TAG = "AudioMatcher"
        private const val SAMPLE_RATE = 44100 // PCM 格式为 44.1kHz
        /**
         * 44100 / 20 = 2205 samples per frame; template features and live features must use this
         * same frame size, or their lengths and values will not line up.
         */
        private const val FRAME_SIZE = SAMPLE_RATE / 20 // 每 50ms 计算一次特征值
    }

    /**
     * Written by start, stop and the worker's early exits, and read on every loop pass of the
     * worker; volatile makes a stop from another thread visible to the loop.
     */
    @Volatile
    private var isRunning = false

    // 1. 序列化后的音频特征模型数据类
    data class SerializableTemplate(
        val fileName: String,
        val envelope: List<Float>,
        val zcr: List<Float>
    )

    // 2. 整个特征配置文件的根对象
    data class FingerprintLibrary(
        val version: Int,
        val templates: List<SerializableTemplate>
    )

    // 3. 在内存中匹配使用的轻量级特征类
    class TemplateFeature(val envelope: FloatArray, val zcr: FloatArray)

    // --- 核心方法一：生成或解析 JSON 配置文件 ---

    // 遍历 asset 音频，生成 JSON 字符串以便保存
    fun generateTemplateJson(context: Context, assetFileNames: List<String>): String {
        /**
         * Builds the same features as the fallback path in start, but keeps clips whose feature
         * lists are empty; loadTemplatesFromString drops those when reading back. Assets that fail
         * to decode are left out.
         */
        val serializableList = mutableListOf<SerializableTemplate>()

        for (fileName in assetFileNames) {
            val pcmData = extractPcmFromAsset(context, fileName)
            if (pcmData != null && pcmData.isNotEmpty()) {
                val trimmedPcm = trimSilence(pcmData)
                val envelope = computeEnvelope(trimmedPcm, FRAME_SIZE)
                val zcr = computeZCR(trimmedPcm, FRAME_SIZE)

                serializableList.add(
                    SerializableTemplate(
                        fileName = fileName,
                        envelope = envelope.toList(),
                        zcr = zcr.toList()
                    )
                )
            }
        }

        /**
         * The version is always written as 1; loadTemplatesFromString does not check it.
         */
        val library = FingerprintLibrary(version = 1, templates = serializableList)
        return Gson().toJson(library)
    }

    // 直接从 JSON 字符串解析特征库，无需解码音频
    fun loadTemplatesFromString(jsonString: String): Map<String, TemplateFeature> {
        // Input that Gson cannot turn into a library with a templates list ends in the catch and
        // yields an empty map, which start treats as having no templates.
        return try {
            val library = Gson().fromJson(jsonString, FingerprintLibrary::class.java)
            val templateMap = mutableMapOf<String, TemplateFeature>()

            for (template in library.templates) {
                // A clip too short for one frame has empty lists, which cannot be matched.
                if (template.envelope.isEmpty() || template.zcr.isEmpty()) continue
                // A later template with the same fileName replaces an earlier one.
                templateMap[template.fileName] = TemplateFeature(
                    envelope = template.envelope.toFloatArray(),
                    zcr = template.zcr.toFloatArray()
                )
            }
            templateMap
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    // 【保存配置】将 JSON 字符串持久化到 app 的内部存储目录
    fun saveTemplateJsonToFile(context: Context, jsonString: String): Boolean {
        return try {
            val file = File(context.filesDir, "fingerprint_config.json")
            file.writeText(jsonString)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 【加载配置】从内部存储读取 JSON 并解析到内存 Map 中
    fun loadTemplatesFromFile(context: Context): Map<String, TemplateFeature> {
        val file = File(context.filesDir, "fingerprint_config.json")
        // A missing file gives an empty map without logging; read errors are caught here, and
        // parse errors are caught inside loadTemplatesFromString.
        if (!file.exists()) return emptyMap()

        return try {
            loadTemplatesFromString(file.readText())
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    // --- 核心方法二：加载或解析特征 ---

    fun start() {
        // A second start while running does nothing; each early exit below clears the flag so that
        // start can be called again.
        if (isRunning) return
        isRunning = true

        val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        val configJson = prefs.getString("fingerprint_config", "") ?: ""

        // 内部自带 try-catch，解析失败时返回空 Map
        val templateMap = loadTemplatesFromString(configJson)

        if (templateMap.isNotEmpty()) {
            // Matching blocks in a read loop, so it runs on its own thread and start returns at
            // once.
            thread {
                startMultiTemplateMatching(templateMap)
            }
            return
        }

        // 配置为空或解析失败，改为从预置音频提取特征
        thread {
            // Unlike generateTemplateJson, this path skips clips shorter than one frame, because
            // the matcher indexes and wraps each ring buffer by the template length.
            val assetTemplates = mutableMapOf<String, TemplateFeature>()
            for (fileName in assetFileNames) {
                val pcmData = extractPcmFromAsset(context, fileName)
                if (pcmData != null && pcmData.isNotEmpty()) {
                    val trimmedPcm = trimSilence(pcmData) // 去除首尾静音
                    val envelope = computeEnvelope(trimmedPcm,FRAME_SIZE)
                    val zcr = computeZCR(trimmedPcm,FRAME_SIZE)
                    if (envelope.isNotEmpty() && zcr.isNotEmpty()) {
                        assetTemplates[fileName] = TemplateFeature(
                            envelope = envelope,
                            zcr = zcr
                        )
                    }
                }
            }

            // With nothing to match against, no recorder is opened.
            if (assetTemplates.isEmpty()) {
                isRunning = false
                return@thread
            }

            startMultiTemplateMatching(assetTemplates)
        }
    }

    // 内录系统播放的音频，逐帧计算能量与过零率，并与所有模板进行滑动窗口匹配
    // 每个模板有独立的内存冷却时间，防止同一提示音被重复触发
    private fun startMultiTemplateMatching(templateMap: Map<String, TemplateFeature>) {
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // The recorder buffer must hold at least the longest template. For example, 40 frames (2
        // s) need 40 × 2205 × 2 = 176,400 bytes of 16-bit mono. maxOf needs a non-empty map, which
        // both calls in start ensure.
        val maxTemplateLen = templateMap.values.maxOf { it.envelope.size }


        var audioRecord: AudioRecord? = null
        try {
            // 内录 API 需要 Android 10 (API 29) 及以上
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                isRunning = false
                return
            }
            // Only playback tagged with one of these usages reaches the recorder; other sounds are
            // never matched.
            val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)                // 音乐、短视频
                .addMatchingUsage(AudioAttributes.USAGE_GAME)                 // 游戏音频
                .addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) // 导航语音提示
                .build()

            audioRecord = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build())
                .setBufferSizeInBytes(maxOf(bufferSize, maxTemplateLen * FRAME_SIZE * 2))
                .build()

        } catch (e: Exception) {
            // Any builder error ends matching quietly, with the flag cleared.
            isRunning = false
            return
        }

        // build() can return a recorder that failed to initialize, and startRecording would throw
        // on it, so it is rejected here.
        if (audioRecord == null || audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            isRunning = false
            return
        }

        audioRecord.startRecording()

        // 每个模板维护自己的环形缓冲区（长度与模板一致）、写指针、上次命中时间与连续命中计数
        val envelopeBuffers = mutableMapOf<String, FloatArray>()
        val zcrBuffers = mutableMapOf<String, FloatArray>()
        val writePointers = mutableMapOf<String, Int>()

        // The cooldown check subtracts the stored time from the clock, so the initial 0 lets a
        // template's first hit fire at once.
        val lastMatchTimes = mutableMapOf<String, Long>()
        val consecutiveMatchCounts = mutableMapOf<String, Int>() // 记录连续命中的次数

        // Buffers start as zeros, so until a template's length in frames has been read, the window
        // is padded with silence at its oldest end.
        templateMap.forEach { (key, feature) ->
            envelopeBuffers[key] = FloatArray(feature.envelope.size)
            zcrBuffers[key] = FloatArray(feature.zcr.size)
            writePointers[key] = 0
            lastMatchTimes[key] = 0L // 0表示从未匹配过
            consecutiveMatchCounts[key] = 0
        }

        val matchCooldownMs = 5000L // 同一模板命中后 5 秒内不再触发

        val shortBuffer = ShortArray(FRAME_SIZE)
        while (isRunning) {
            // read blocks until the frame is full; short reads and negative error codes are
            // dropped, so a stop takes effect only after the current read returns.
            val read = audioRecord.read(shortBuffer, 0, FRAME_SIZE)
            if (read != FRAME_SIZE) continue

            // Applies the same RMS and zero-crossing formulas as computeEnvelope and computeZCR to
            // one live frame, so its values compare directly with template entries.
            var sumSquare = 0.0
            var zcrCount = 0
            for (i in 0 until FRAME_SIZE) {
                val s = shortBuffer[i].toDouble()
                sumSquare += s * s
                if (i < FRAME_SIZE - 1) {
                    val cur = shortBuffer[i]
                    val nxt = shortBuffer[i+1]
                    if ((cur > 0 && nxt <= 0) || (cur < 0 && nxt >= 0)) zcrCount++
                }
            }
            val currentEnergy = sqrt(sumSquare / FRAME_SIZE).toFloat()
            val currentZcr = zcrCount.toFloat() / FRAME_SIZE


            // 遍历所有模板，逐个匹配
            templateMap.forEach { (key, feature) ->
                val templateE = feature.envelope
                val templateZ = feature.zcr
                val windowSize = templateE.size

                val currentEnvBuf = envelopeBuffers[key]!!
                val currentZcrBuf = zcrBuffers[key]!!
                var idx = writePointers[key]!!

                // Each template has its own ring of its own length, so every live frame is written
                // into every ring.
                currentEnvBuf[idx] = currentEnergy
                currentZcrBuf[idx] = currentZcr
                idx = (idx + 1) % windowSize
                writePointers[key] = idx

                // 按时间顺序展开环形缓冲区
                val tempE = FloatArray(windowSize)
                val tempZ = FloatArray(windowSize)
                // Unrolls starting from the slot after the newest: with windowSize 3 and idx 1,
                // the order is slots 1, 2, 0, oldest to newest, which matches the template's time
                // order.
                for (j in 0 until windowSize) {
                    val bInd = (idx + j) % windowSize
                    tempE[j] = currentEnvBuf[bInd]
                    tempZ[j] = currentZcrBuf[bInd]
                }

                // RMS values are never negative, so envSim lies between 0 and 1; scaling the live
                // volume does not change it, so it compares shape rather than loudness.
                val envSim = calculateCosineSimilarity(templateE, tempE)

                if (envSim > 0.92) { // 第一道粗筛：包络相似度
                    val zcrSim = calculateCosineSimilarity(templateZ, tempZ)

                    if (zcrSim > 0.8) { // 第二道判定：过零率相似度

                        val currentCount = consecutiveMatchCounts[key]!!
                        consecutiveMatchCounts[key] = currentCount + 1

                        // 内存冷却阻断检测
                        val currentTime = System.currentTimeMillis()
                        val lastMatchTime = lastMatchTimes[key]!!
                        // A hit 3 s after a trigger only raises the counter; a hit 6 s after it
                        // fires again.
                        if ( currentTime - lastMatchTime > matchCooldownMs ) {
                            lastMatchTimes[key] = currentTime
                            consecutiveMatchCounts[key] = 0 // 匹配到一次后，把这个文件的计数器打回零
                            // Called on the worker thread once per accepted hit; UI work has to be
                            // moved to the main thread.
                            onMatched(key)
                        }
                    } else {
                        // A zero-crossing miss after an envelope pass lowers the count by one,
                        // never below 0, while an envelope miss resets it.
                        consecutiveMatchCounts[key] = maxOf(0, consecutiveMatchCounts[key]!! - 1)
                    }
                } else {
                    consecutiveMatchCounts[key] = 0
                }
            }
        }

        // Reached only after stop clears the flag; the recorder is stopped and released on the
        // worker that created it.
        audioRecord.stop()
        audioRecord.release()
    }

    // 公开的停止方法
    fun stop() {
        // Only clears the flag; the worker finishes its current frame, then stops and releases the
        // recorder, so capture ends shortly after this call rather than at once.
        isRunning = false
    }

    // 【工具方法：MediaExtractor + MediaCodec 解码单文件】
    private fun extractPcmFromAsset(context: Context, fileName: String): ShortArray? {
        // Decodes the first audio track of an asset into one ShortArray and returns null if there
        // is no audio track or any step throws. openFd needs the asset stored uncompressed;
        // otherwise it throws and null is returned.
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            val assetFd = context.assets.openFd(fileName)
            extractor.setDataSource(assetFd.fileDescriptor, assetFd.startOffset, assetFd.length)
            assetFd.close()

            var trackIndex = -1
            var mime = ""
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                mime = format.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) {
                    trackIndex = i
                    break
                }
            }

            if (trackIndex < 0) {
                extractor.release()
                return null
            }
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)

            val codec = MediaCodec.createDecoderByType(mime).also { decoder = it }
            codec.configure(format, null, null, 0)
            codec.start()

            val allSamples = mutableListOf<Short>()
            val info = MediaCodec.BufferInfo()
            var isEOS = false
            var isOutputEOS = false

            // Runs until the decoder hands back its end of stream, so output still held after the
            // input ends is read too.
            while (!isOutputEOS) {
                // Once end of input is queued, no more input buffers are requested and the loop
                // only drains output; both dequeue timeouts are 10,000 µs (10 ms).
                val inIndex = if (isEOS) -1 else codec.dequeueInputBuffer(10000)
                if (inIndex >= 0) {
                    val inputBuffer = codec.getInputBuffer(inIndex)
                    if (inputBuffer != null) {
                        val readSize = extractor.readSampleData(inputBuffer, 0)
                        if (readSize < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isEOS = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, readSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                // Negative indices, such as try-again or format-change signals, are ignored and
                // the loop tries again.
                val outIndex = codec.dequeueOutputBuffer(info, 10000)
                if (outIndex >= 0) {
                    val outputBuffer = codec.getOutputBuffer(outIndex)
                    if (outputBuffer != null && info.size > 0) {
                        val byteArray = ByteArray(info.size)
                        outputBuffer.get(byteArray)
                        outputBuffer.clear()
                        // 小端 16 位 PCM 转为 Short
                        for (i in 0 until byteArray.size - 1 step 2) {
                            // The low byte is masked and the high byte keeps its sign: bytes 0x34,
                            // 0xFF give 0xFF34 = -204. An odd trailing byte is dropped.
                            allSamples.add(
                                ((byteArray[i].toInt() and 0xFF) or (byteArray[i + 1].toInt() shl 8)).toShort()
                            )
                        }
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) isOutputEOS = true
                }
            }
            codec.stop()
            codec.release()
            extractor.release()
            return allSamples.toShortArray()
        } catch (e: Exception) {
            decoder?.release()
            extractor.release()
            return null
        }
    }

    // 去除首尾的数字静音（值为 0 的采样）
    private fun trimSilence(pcm: ShortArray): ShortArray {
        // Only exact zeros are trimmed; for example, [0, 0, 5, -3, 0] becomes [5, -3]. An empty or
        // all-zero array, or one with a single non-zero sample, comes back unchanged, since start
        // is then not below end.
        val threshold = 0 // 静音门限，0 表示只切除绝对数字静音
        var start = 0
        var end = pcm.size - 1

        // 向前寻找第一个不是 0 的点
        while (start < pcm.size && pcm[start].toInt() == threshold) start++
        // 向后寻找最后一个不是 0 的点
        while (end >= 0 && pcm[end].toInt() == threshold) end--

        if (start < end) {
            return pcm.copyOfRange(start, end + 1)
        }
        return pcm
    }

    // 【算法 1：提取每 50ms 的能量包络线 RMS】// 从 ShortArray 提取能量包络线 (RMS)
    private fun computeEnvelope(pcm: ShortArray, frameSize: Int): FloatArray {
        // Uses whole frames only and drops a trailing partial frame. For example, 10,000 samples
        // give 4 frames and leave 1,180 samples unused; fewer than 2205 samples give an empty
        // array.
        val windows = pcm.size / frameSize
        val envelope = FloatArray(windows)
        for (i in 0 until windows) {
            var sumSquare = 0.0
            for (j in 0 until frameSize) {
                val sample = pcm[i * frameSize + j].toDouble()
                sumSquare += sample * sample
            }
            envelope[i] = sqrt(sumSquare / frameSize).toFloat()
        }
        return envelope
    }

    // 【算法 2：提取每 50ms 的过零率 ZCR】
    private fun computeZCR(pcm: ShortArray, frameSize: Int): FloatArray {
        // Counts sign changes over the frameSize − 1 adjacent pairs inside each frame, not across
        // frame edges, and divides by frameSize; a step from 0 to a positive sample is not
        // counted. With 2205 samples and 441 crossings, the value is 0.2.
        val windows = pcm.size / frameSize
        val zcr = FloatArray(windows)
        for (i in 0 until windows) {
            var count = 0
            val start = i * frameSize
            for (j in 0 until frameSize - 1) {
                val c = pcm[start + j]
                val n = pcm[start + j + 1]
                if ((c > 0 && n <= 0) || (c < 0 && n >= 0)) count++
            }
            zcr[i] = count.toFloat() / frameSize.toFloat()
        }
        return zcr
    }

    // 【算法 3：点积余弦相似度计算】
    private fun calculateCosineSimilarity(x: FloatArray, y: FloatArray): Double {
        // In the live loop the lengths match, because each ring is its template's size. The result
        // is 0 when either vector is all zeros, such as a fully silent window.
        if (x.size != y.size) return 0.0
        var dot = 0.0
        var normX = 0.0
        var normY = 0.0
        for (i in x.indices) {
            val valX = x[i].toDouble()
            val valY = y[i].toDouble()
            dot += valX * valY
            normX += valX * valX
            normY += valY * valY
        }
        val magnitude = sqrt(normX) * sqrt(normY)
        return if (magnitude == 0.0) 0.0 else dot / magnitude
    }
}
