/*
 * For classId 0, builds a page error log entry naming the activity class and the transition id
 * from its intent. Any other classId returns a string built from the class name, "@" and the
 * identity hash.
 */
package com.selvero.xyxpos.core.base

import androidx.room.`RoomOpenHelper$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTrace

/**
 * classId 0 生成页面错误日志记录，其余返回 Activity 的标识字符串。
 */
class BaseActivityLambda3(private val activity: BaseActivity, private val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val active = CoreFlowTrace.active
                val simpleName = activity::class.java.simpleName
                val intent = activity.intent
                // A missing extra yields 0, so the detail reads routeId=0; a null intent makes the
                // safe call give null, which prints as routeId=null.
                val detail = "activity=" + simpleName + " routeId=" +
                    intent?.getLongExtra("com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID", 0L).toString()
                return CoreErrorLogStore.create("page", detail, false)
            }
            else -> {
                val name = activity::class.java.name
                return `RoomOpenHelper$$ExternalSyntheticOutline0`.m(System.identityHashCode(activity), name, "@")
            }
        }
    }

}
