package com.selvero.xyxpos.ad.data

import android.os.Environment
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.ad.bean.AdConfig
import com.selvero.xyxpos.ad.bean.AdFileConfig
import com.selvero.xyxpos.ad.bean.AdScheduleConfig
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File

/**
 * Reads and writes the ad schedule file `adConfig.txt` (JSON: mode, schedules with startTime,
 * endTime and files of name, size, duration, sort).
 */
internal object `GlideBuilder$1` {
    /** The local schedule file in the public `Advertisements` folder. */
    fun localConfigFile(): File =
        File(File(Environment.getExternalStorageDirectory(), "Advertisements"), "adConfig.txt")

    fun readLocalConfig(): AdConfig? = readConfig(localConfigFile())

    /** Null when the file is missing or can't be read as a schedule. */
    fun readConfig(file: File): AdConfig? {
        if (!file.isFile) return null
        return try {
            val json = JSON.parseObject(file.readText(Charsets.UTF_8)) ?: return null
            AdConfig(
                mode = json.getString("mode") ?: "online",
                schedules = json.getJSONArray("schedules").objects().map { schedule ->
                    AdScheduleConfig(
                        startTime = schedule.getString("startTime") ?: "00:00",
                        endTime = schedule.getString("endTime") ?: "24:00",
                        files = schedule.getJSONArray("files").objects().mapNotNull { item ->
                            val name = item.getString("name") ?: return@mapNotNull null
                            AdFileConfig(
                                size = item.getLongValue("size"),
                                duration = item.getIntValue("duration"),
                                sort = item.getIntValue("sort"),
                                name = name
                            )
                        }
                    )
                }
            )
        } catch (e: Exception) {
            CoreLogger.e("AdRepository", "广告配置读取失败 path=$file", e)
            null
        }
    }

    /** False when the file could not be written. */
    fun writeConfig(file: File, config: AdConfig): Boolean {
        val json = JSONObject(linkedMapOf<String, Any?>(
            "mode" to config.mode,
            "schedules" to JSONArray(config.schedules.map { schedule ->
                JSONObject(linkedMapOf<String, Any?>(
                    "startTime" to schedule.startTime,
                    "endTime" to schedule.endTime,
                    "files" to JSONArray(schedule.files.map { item ->
                        JSONObject(linkedMapOf<String, Any?>(
                            "name" to item.name,
                            "size" to item.size,
                            "duration" to item.duration,
                            "sort" to item.sort
                        ))
                    }.toMutableList<Any?>())
                ))
            }.toMutableList<Any?>())
        ))
        return try {
            file.parentFile?.mkdirs()
            file.writeText(json.toJSONString(), Charsets.UTF_8)
            true
        } catch (e: Exception) {
            CoreLogger.e("AdRepository", "广告配置写入失败 path=$file", e)
            false
        }
    }

    private fun JSONArray?.objects(): List<JSONObject> =
        this?.mapNotNull { it as? JSONObject }.orEmpty()
}
