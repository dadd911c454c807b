package io.tormera.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import java.util.Locale
import java.util.TimeZone

/**
 * Provides device data as string key-value pairs.
 *
 * Static hardware fields ([manufacturer], [model]) are captured once at class-load time.
 * Values that do not change at runtime are collected on the first call of [collectDeviceInfo]
 * and cached; orientation, screen size, available space and time zone offset are read on
 * every call.
 */
object DeviceInfoProvider {
    /**
     * Build fields are read once, when the object is first initialized.
     */
    private val manufacturer: String = Build.MANUFACTURER
    private val model: String = Build.MODEL
    /**
     * Null until the first collectDeviceInfo call. After that, device_type, language and density
     * stay as they were on that first call, even if the locale or context changes.
     */
    private var cachedDeviceInfo: Map<String, String>? = null

    /**
     * Returns the device data as a key-value map.
     *
     * Includes hardware identity (make, model, SoC, ABIs, core count),
     * OS details (name, version, language), display characteristics
     * (width, height, density, orientation), memory and storage statistics
     * (total RAM, total/available disk space) and the time zone offset in seconds.
     */
    fun collectDeviceInfo(context: Context): Map<String, String> {
        // Built on the first call only. SoC fields are "unknown" below API 31 (S), and
        // storage_total is block count × block size in bytes.
        val deviceInfo = cachedDeviceInfo ?: mapOf(
            "platform" to "android",

            "device_make" to manufacturer,
            "device_model" to model,
            "os_name" to "android",
            "os_version" to Build.VERSION.RELEASE,
            "device_type" to context.resources.getString(R.string.device_type),
            "device_language" to Locale.getDefault().language,

            "device_soc_manufacturer" to "unknown".let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else it },
            "device_soc_model" to "unknown".let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else it },
            "device_hardware" to Build.HARDWARE,
            "device_abis" to Build.SUPPORTED_ABIS.joinToString(","),
            "device_cpu_cores" to Runtime.getRuntime().availableProcessors().toString(),

            "ram_total" to (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).let { activityManager ->
                val memInfo = ActivityManager.MemoryInfo()
                // getMemoryInfo fills memInfo in place; totalMem is in bytes.
                activityManager.getMemoryInfo(memInfo)
                memInfo.totalMem.toString()
            },

            "storage_total" to StatFs(Environment.getDataDirectory().path)
                .let { stat -> stat.blockCountLong * stat.blockSizeLong }
                .let { it.toString() },

            "screen_density_dpi" to context.resources.displayMetrics.densityDpi.toString()

        ).also { cachedDeviceInfo = it }

        // These values can change at runtime, so they are read on every call.
        val screenSize = getScreenSize(context)
        // The right-hand map wins on a key clash; its keys don't overlap the cached ones.
        return deviceInfo + mapOf(
            "device_orientation" to if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
            "screen_width" to screenSize.first.toString(),
            "screen_height" to screenSize.second.toString(),
            "available_space" to StatFs(Environment.getDataDirectory().path)
                .let { stat -> stat.availableBlocksLong * stat.blockSizeLong }
                .let { it.toString() },
            "timezone_offset" to TimeZone.getDefault().getOffset(System.currentTimeMillis())
                .let { offset ->
                    // milliseconds to seconds
                    (offset / 1000).toString()
                }
        )
    }

    /**
     * Returns the width and height in pixels of the window area without the system bars.
     *
     * On API 30+ uses the current window metrics and subtracts the system-bar insets
     * from the bounds. On older API levels uses the default display's metrics.
     */
    fun getScreenSize(context: Context): Pair<Int, Int> {
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).let { windowManager ->
            DisplayMetrics().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Insets are taken ignoring visibility, so system bars are subtracted even
                    // while hidden. Bounds 1080×2400 with top 80 and bottom 48 give a height of
                    // 2272.
                    windowManager.currentWindowMetrics.let { metrics ->
                        metrics.windowInsets
                            .getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
                            .let { insets ->
                                widthPixels = metrics.bounds.width() - (insets.right + insets.left)
                                heightPixels = metrics.bounds.height() - (insets.bottom + insets.top)
                            }
                    }
                } else {
                    // defaultDisplay and getMetrics are deprecated; here they fill this
                    // DisplayMetrics in place.
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay.getMetrics(this)
                }
            }
        }.let { it.widthPixels to it.heightPixels }
    }
}
