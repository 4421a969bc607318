package com.obdetix.tracerec

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.text.Charsets

/**
 * 序列号/试用管理工具类
 */
object LicenseHelper {
    // 应用名称与版本
    const val APP_NAME = "Tracerec"
    const val APP_VERSION = "6.0.0"

    // 官方域名
    const val Official_Domain = "licensing.example"
    // QQ 号码
    const val QQ_NUMBER = "123456789"
    
    // 微信号
    const val WECHAT_ID = "example_wechat_id" 
    
    // ICP 备案号
    const val ICP_ID = "湘ICP备00000000号-1"

    // 邮箱常量
    const val EMAIL_ADDRESS = "support@licensing.example"


    // 微信收款码图片的远程 URL
    const val WeChatPayqrImageUrl = "https://www.licensing.example/PayCode/wechatpay_69_3.jpg" 
    // 支付宝收款码图片的远程 URL
    const val AlipayqrImageUrl = "https://www.licensing.example/PayCode/alipay_69_3.jpg"  
    // 官网默认支付链接
    const val DEFAULT_PAY_URL = "https://www.licensing.example/OrderConfig?payid=230"
    
   //官网帮助链接
    const val DEFAULT_HELP_URL = "https://www.licensing.example/help/tracerec/zh"

    // 授权校验服务器地址（主/备用）
    const val DEFAULT_SERVER_URL = "https://www.licensing.example/api/data"
    const val DEFAULT_SERVER_URL_bak = "https://www.licensing-backup.example/api/data"
    const val soft_type = 230


    const val EncryptIv = "YOUR_ENCRYPT_IV" 
    const val EncryptKey = "YOUR_ENCRYPT_KEY" 
   
    const val NETWORK_TIMEOUT_SECONDS = 15L // 网络超时时间（秒）
    
    private const val PREF_NAME = "CaptureCapPreferences"

    // 本地缓存字段
    private const val KEY_LICENSE_KEY = "license_key"
    private const val LICENSE_CHECK_URL = "LICENSE_CHECK_URL"
    // 记录激活状态
    const val KEY_IS_ACTIVATED = "is_activated"
    
    private const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"
    private const val KEY_LAST_CHECK_TIME = "last_check_time" // 时间防篡改锚点
    private const val KEY_ELAPSED_START_TIME = "elapsed_start_time" // 首次启动时的开机持续时间

    // 试用天数
    private const val TRIAL_DAYS = 14L
    private val TRIAL_DURATION_MS = TimeUnit.DAYS.toMillis(TRIAL_DAYS)

    // 判断用户是否已激活
    fun isActivated(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_ACTIVATED, false)
    }

    // 取消激活
    fun disActivate(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_IS_ACTIVATED, false).apply()
    }

    fun initOrUpdateTrial(context: Context) {
        // 🌟 核心拦截：如果用户已经激活，直接禁止计算一切试用时间
        if (isActivated(context)) return 

        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val firstTime = prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0L)
        val currentTime = System.currentTimeMillis()
        val currentElapsed = SystemClock.elapsedRealtime()

        // 首次安装运行，写入基准时间戳
        if (firstTime == 0L) {
            prefs.edit()
                .putLong(KEY_FIRST_LAUNCH_TIME, currentTime)
                .putLong(KEY_LAST_CHECK_TIME, currentTime)
                .putLong(KEY_ELAPSED_START_TIME, currentElapsed)
                .apply()
        } else {
            val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, currentTime)
            if (currentTime < lastCheckTime) {
                // 检测到系统强行调低了时间，立即把首次启动时间改写为试用期之前
                markTrialExpiredDirectly(context)
            } else {
                // 正常流逝，同步刷新最后活动锚点
                prefs.edit().putLong(KEY_LAST_CHECK_TIME, currentTime).apply()
            }
        }
    }


    /**
     * 获取剩余试用天数
     * @return 剩余的整数天数，如果已激活则返回 Long.MAX_VALUE
     */
    fun getRemainingDays(context: Context): Long {
        if (isActivated(context)) return Long.MAX_VALUE // 已激活状态直接放行
        
        // 每次获取剩余天数前，都先执行一次初始化/防篡改更新检查
        initOrUpdateTrial(context) 
        
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val walltimeStart = prefs.getLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis())
        val elapsedStart = prefs.getLong(KEY_ELAPSED_START_TIME, SystemClock.elapsedRealtime())
        

        // 按墙上时钟计算已经过的时间
        val wallElapsed = System.currentTimeMillis() - walltimeStart
        val actualElapsed = wallElapsed
        
        val remainingMs = TRIAL_DURATION_MS - actualElapsed
        val daysLeft = TimeUnit.MILLISECONDS.toDays(remainingMs)
        return if (daysLeft < 0) 0 else daysLeft
    }

    /**
     * 判断试用是否已到期
     */
    fun isTrialExpired(context: Context): Boolean {
        if (isActivated(context)) return false
        return getRemainingDays(context) <= 0
    }

    /**
     * 核心工具：直接将试用状态篡改为过期状态
     */
    private fun markTrialExpiredDirectly(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // 强制将 KEY_FIRST_LAUNCH_TIME 设为试用期之前再早 1 秒
        val overdueFirstLaunch = System.currentTimeMillis() - TRIAL_DURATION_MS - 1000L
        
        prefs.edit()
            .putLong(KEY_FIRST_LAUNCH_TIME, overdueFirstLaunch)
            .apply()
    }

    // 保存激活状态（写入本地缓存）
    fun saveActivation(context: Context, licenseKey: String, url: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_IS_ACTIVATED, true)
            .putString(KEY_LICENSE_KEY, licenseKey.trim())
            .putString(LICENSE_CHECK_URL, url)
            .apply()
    }

    // 辅助方法：显示试用剩余天数的提示
    fun showTrialWarningToast(context: Context, remainingDays: Long) {
        val msg = context.getString(R.string.toast_trial_warning, remainingDays)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * 注册/激活方法
     */
    fun RegisterFun(context: Context, key: String) {
        if (key.length > 0) {
            val machineCode = MachineCodeUtils.getMachineCode(context)
            // 拼接订单号：yyyyMMdd + 序列号
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val dateStr = sdf.format(Date())
            val dbVersion = String.format("%s%s", dateStr, key)

            Register(context, key, machineCode, dbVersion, false, soft_type,
                onSuccess = {
                    saveActivation(context, key, DEFAULT_SERVER_URL)
                    Toast.makeText(context, context.getString(R.string.toast_activation_success), Toast.LENGTH_LONG).show()
                },
                onFailure = { errorMsg ->
                    disActivate(context)
                    Toast.makeText(context, context.getString(R.string.toast_activation_failed, errorMsg), Toast.LENGTH_LONG).show()
                }
            )
        } else {
            Toast.makeText(context, context.getString(R.string.toast_license_empty), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 将 Android 的 Spanned 转换为 Compose 的 AnnotatedString
     */
    private fun Spanned.toAnnotatedString(primaryColor: Color): AnnotatedString = buildAnnotatedString {
        append(this@toAnnotatedString.toString())
        getSpans(0, this@toAnnotatedString.length, StyleSpan::class.java).forEach { span ->
            if (span.style == android.graphics.Typeface.BOLD) {
                val start = getSpanStart(span)
                val end = getSpanEnd(span)
                addStyle(
                    style = SpanStyle(
                        fontWeight = FontWeight.Bold,
                        color = primaryColor
                    ),
                    start = start,
                    end = end
                )
            }
        }
    }

    /**
     * 在当前 Activity 之上弹出激活对话框
     */
    fun showActivationDialog(context: Context, onActivatedSuccess: (() -> Unit)? = null) {
        // 直接获取当前 Activity
        val activity = context as? FragmentActivity ?: return
        
        // 获取 Activity 的根布局
        val decorView = activity.window.decorView as? android.view.ViewGroup ?: return
        
        // 2. 创建一个用于承载 Compose 的临时视图
        val composeView = androidx.compose.ui.platform.ComposeView(activity).apply {
            // 使用 MATCH_PARENT 撑满整个屏幕
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            
            // 必须注入 ViewTree 所有者，Compose 才能运行
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
        }

        // 3. 将这个承载 Compose 的视图“暴力”添加到根布局的顶端
        decorView.addView(composeView)

        // 4. 在这个视图里加载 AdaptiveTrialExpiredDialog
        composeView.setContent {
            androidx.compose.material3.MaterialTheme {
                // 使用 remember 确保这是一次性的
                var showDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(true) }
                // 报错状态
                var isShowError by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
                var customErrorMsg by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("Invalid or expired license key, please check and try again.") }
                
                if (showDialog) {
                    AdaptiveTrialExpiredDialog(
                        onDismiss = { 
                            showDialog = false 
                            // 关闭时移除临时视图
                            decorView.removeView(composeView)
                        },
                        onActivateClick = { key ->
                        },
                        isError = isShowError,
                        errorMessage = customErrorMsg
                    )
                }
            }
        }
    }

/**
 * 适配版试用到期弹窗：自动识别 zh-CN 以及各种中文语言环境
 */
@Composable
fun AdaptiveTrialExpiredDialog(
    onDismiss: () -> Unit,
    onActivateClick: (String) -> Unit,
    isError: Boolean = false,
    errorMessage: String = "Invalid or expired license key, please check and try again."
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    var licenseInput by remember { mutableStateOf("") }
    
    // 语言判定：只要是中文环境（包含 zh-CN, zh-Hans, zh-TW 等）均视为中文用户
    val isChinaUser = remember {
        val locale = Locale.getDefault()
        locale.country.equals("CN", ignoreCase = true) || 
        locale.language.equals("zh", ignoreCase = true)
    }
    
    // 官方支付链接
    val paymentUrl = LicenseHelper.DEFAULT_PAY_URL

    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,        // 允许返回键关闭
            dismissOnClickOutside = false     // 点击外部空白处不关闭
        ),
        icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
        title = { Text("Trial Expired") },
        confirmButton = {
            Button(
                onClick = { onActivateClick(licenseInput) },
                enabled = licenseInput.isNotEmpty(),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                
                val headerMessage = buildAnnotatedString {
                    val htmlSpanned = HtmlCompat.fromHtml(
                        stringResource(R.string.trial_expired_guide_china, Official_Domain),
                        HtmlCompat.FROM_HTML_MODE_COMPACT
                    )
                    append(htmlSpanned.toAnnotatedString(MaterialTheme.colorScheme.primary))
                }
                Text(
                    text = headerMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // 中国用户直接打开支付链接
                if (isChinaUser) {
                    Button(
                        onClick = {
                            try {
                                uriHandler.openUri(paymentUrl)
                            } catch (e: Exception) {
                                Toast.makeText(context, R.string.toast_browser_error, Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp), // 统一圆角
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        ),
                        contentPadding = PaddingValues(vertical = 10.dp)
                    ) {
                        Text("Buy License")
                    }
                } else {
                    // 其他地区显示复制网址
                    OutlinedButton(
                        onClick = {
                            copyToClipboard(context, "Official Website", paymentUrl)
                            Toast.makeText(context, "Website link copied to clipboard", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            stringResource(R.string.copy_website_link) + " (${Official_Domain})",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }

                // 输入框逻辑，报错时在下方显示传入的 errorMessage
                OutlinedTextField(
                    value = licenseInput,
                    onValueChange = { licenseInput = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    isError = isError,
                    label = { Text("License Key") },
                    placeholder = { Text(stringResource(R.string.paste_license_hint)) },
                    supportingText = if (isError) {
                        { Text(errorMessage, color = MaterialTheme.colorScheme.error) }
                    } else null,
                    singleLine = true,
                    trailingIcon = {
                        TextButton(onClick = {
                            val clipboardText = pasteFromClipboard(context)
                            if (clipboardText.isNotEmpty()) {
                                licenseInput = clipboardText.trim()
                            } else {
                                Toast.makeText(context, R.string.toast_clipboard_empty_china, Toast.LENGTH_SHORT).show()
                            }
                        }) {
                            Text("Paste")
                        }
                    }
                )
            }
        }
    )
}

    // 注册接口
    fun Register(context: Context, licenseKey: String, machineCode: String, orderid: String, isverify: Boolean, stype: Int,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        //设定请求头
        val customHeaders = mapOf(
            "X-Auth-Token" to EncryptionHelper.encryptString(
                EncryptIv, 
                EncryptKey, 
                machineCode
            )
        )
        var ReqInfo = RequestInfo (
            actionType = "check",
            orderId = orderid, //type为check时，这里充当订单号使用
            machineCode = machineCode,
            softname = APP_NAME,
            softtype = stype,
            key = licenseKey,
            encryptIv = EncryptIv,
            encryptKey = EncryptKey,
            isauto = isverify, // 是否是检查注册信息的行为
        )

        fun processResponse(
            response: HttpResponse?,
            error: String?,
            onFailure: (String) -> Unit
        ) {
            Handler(Looper.getMainLooper()).post {
                if (response != null) {
                    try {
                        val EncryptedData = response.html ?: ""
                        val JsonString = EncryptionHelper.decryptString(
                            EncryptIv,
                            EncryptKey,
                            EncryptedData
                        )
                        
                        val jsonObject = JSONObject(JsonString)
                        val Message = jsonObject.optString("Message", "")

                        if (Message == "welcome") {
                            // 验证成功后读取服务端下发的配置
                            val configBase64 = jsonObject.optString("Data", "")
                            if (configBase64 != "") {
                                    // 将 Base64 转为原始字符串 (EncryptedConfigJson)
                                    val EncryptedConfigJson = Base64.decode(configBase64, Base64.DEFAULT).let { 
                                        String(it, Charsets.UTF_8) 
                                    }
                                // 保存到本地
                                context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
                                    .edit().putString("fingerprint_config", EncryptedConfigJson).apply()
                                
                            }
                            onSuccess() // token验证成功，判定为真实用户
                        } else {
                            onFailure(context.getString(R.string.error_verification_failed))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onFailure(context.getString(R.string.error_verification_decode))
                    }
                } else {
                    onFailure(error ?: context.getString(R.string.toast_cannot_open_url))
                }
            }
        }
        var FullRegURL = EncryptionHelper.requestString(context, ReqInfo) //组合请求参数
        val regQuery = String.format("?value=%s&r=%d", FullRegURL, Random.nextInt())
        val randomValue = Random.nextInt()

        val regURL = "${DEFAULT_SERVER_URL}?value=${FullRegURL}&r=${randomValue}"
        val regURL_bak = "${DEFAULT_SERVER_URL}?value=${FullRegURL}&r=${randomValue}"
        val regURL_bak_final = "${DEFAULT_SERVER_URL_bak}?value=${FullRegURL}&r=${randomValue}"

        // 先请求主服务器，无响应时再改用备用服务器
        NetworkHelper.sendRequest(regURL_bak, false,customHeaders, regQuery) { response, error ->
            if (response != null) {
                processResponse(response, null, onFailure)
            } else {
                // 主服务器无响应，改用备用服务器
                NetworkHelper.sendRequest(regURL_bak_final, false, customHeaders, regQuery) { response1, error1 ->
                    processResponse(response1, error1,onFailure)
                }
            }

        }

    }
    /**
     * 软件入口静默检查逻辑
     * 从本地读取已保存的 licenseKey，向服务器发起静默校验
     */
    fun checkRegister(context: Context) {
        
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val LicenseKey = prefs.getString(KEY_LICENSE_KEY,"")?:""
        if( LicenseKey!=""){
            val MachineCode = MachineCodeUtils.getMachineCode(context)
            Register(context, LicenseKey, MachineCode, "", true, soft_type,
            onSuccess = {
                //验证成功，这里不做任何事儿
            },
            onFailure  = { errorMsg ->
                //静默验证失败后，只有服务器明确判定未注册时才取消激活，
                //网络原因导致的失败不处理
                if(context.getString(R.string.error_verification_failed)==errorMsg){
                    disActivate(context) //这里取消激活
                }
            }          
            )

        }
    }

    fun parseJsonString(jsonStr: String) {
    try {
        // 1. 初始化 JSON 对象
        val jsonObject = JSONObject(jsonStr)

        // 2. 解析 Message
        val message = jsonObject.optString("Message", "")

        // 3. 解析 UpdateSite (按 | 分割)
        val updateSiteStr = jsonObject.optString("UpdateSite", "")
        val updateSitesList = updateSiteStr.split("|").filter { it.isNotBlank() }
        
        updateSitesList.forEach { site ->
            println("网址: $site")
        }

        // 4. 解析 ConfigTests
        val configTestsObj = jsonObject.optJSONObject("ConfigTests")
        if (configTestsObj != null) {
            val blocked204Str = configTestsObj.optString("Blocked204", "")
            configTestsObj.optString("Generate204", "")
            val blocked204List = blocked204Str.split(",").filter { it.isNotBlank() }
        }

        // 5. 解析 ProxyList
        val proxyListArray = jsonObject.optJSONArray("ProxyList")
        if (proxyListArray != null) {
            val proxyUrlList = mutableListOf<String>()
            for (i in 0 until proxyListArray.length()) {
                val url = proxyListArray.optString(i)
                if (url.isNotBlank()) {
                    proxyUrlList.add(url)
                }
            }

            // 打印解析出来的网址
            proxyUrlList.forEach { url ->
                println("解析出的网址: $url")
            }
        }

    } catch (e: Exception) {
        // 在控制台打印错误堆栈
        e.printStackTrace()
    }
}



}
