/*
 * Defines the app's named navigation paths, each one a set of lambdas that build a path string
 * from arguments. The route properties call those lambdas with the fixed placeholders {id}, {type}
 * and {port} to give a path template. The url and uri methods call the same lambdas with real
 * values to give a concrete path. Since the template and the concrete path come from the same
 * lambda, they share one segment layout.
 */
package com.melrorio.android.iotconsole.views.pages.main

import android.net.Uri

/**
 * Always has a one-argument pattern, and may also have a three-argument patternTasks form or a
 * two-argument patternVirtualField form.
 */
class UbiNavRoute(
    val parent: UbiNavRoute? = null,
    val pattern: (id: String?) -> String,
    val patternTasks: ((id: String?, objectType: String?, port: String?) -> String)? = null,
    val patternVirtualField: ((id: String?, fieldID: String?) -> String)? = null,
) {

    /**
     * Patterns that don't use their argument ignore it, so login.url("x") still gives "login",
     * while SIMCardInfo.url("42") gives "authed/simcard/42/info"; viewTask's single-argument form
     * keeps a trailing slash, "authed/task/7/".
     */
    companion object {

        /// 未初始化路由
        val pending = UbiNavRoute(pattern = { "Pending" })

        /// [登录]
        val login = UbiNavRoute(pattern = { "login" })

        /// [注册]
        val register = UbiNavRoute(pattern = { "register" })

        /// [已登录路由表]
        val authed = UbiNavRoute(pattern = { "authed" })

        /// [配置设备]
        val setupDevice = UbiNavRoute(pattern = { "authed/setup-device" })

        /// [诊断设备]
        val diagnoseDevice = UbiNavRoute(pattern = { "authed/diagnose-device" })

        /// [配置 SIM 卡]
        val setupSIMCard = UbiNavRoute(pattern = { "authed/setup-sim-card" })

        /// [打开 H5 页面]
        val viewH5Page = UbiNavRoute(
            pattern = { "authed/view-h5-page" },
            patternVirtualField = { name, url -> "authed/view-h5-page/${name}/${url}" },
        )

        /// [诊断设备 2]
        val diagnoseDevice2 = UbiNavRoute(pattern = { "authed/diagnose-device2" })

        /// [SIM 卡基础信息]
        val SIMCardInfo = UbiNavRoute(pattern = { id -> "authed/simcard/${id}/info" })

        /// [通道详情]
        val viewChannel = UbiNavRoute(
            pattern = { id -> "authed/channel/${id}" },
            patternVirtualField = { id, tab -> "authed/channel/${id}/${tab}" },
        )

        /// [网关详情]
        val viewGateway = UbiNavRoute(
            pattern = { id -> "authed/gateway/${id}" },
            patternVirtualField = { id, tab -> "authed/gateway/${id}/${tab}" },
        )

        /// [查看指定定时任务]
        val viewScheduleTasks =
            UbiNavRoute(pattern = { name -> "authed/schedule/${name}/tasks" })

        /// [查看指定触发器日志]
        val viewLogsTrigger =
            UbiNavRoute(pattern = { name -> "authed/logs/${name}/trigger" })

        /// [查看指定的接入日志]
        val viewLogsAccessIn =
            UbiNavRoute(pattern = { name -> "authed/logs/${name}/in" })

        /// [查看指定的输出日志]
        val viewLogsAccessOut =
            UbiNavRoute(pattern = { name -> "authed/logs/${name}/out" })

        /// [查看指定循环任务]
        val viewLoopTasks =
            UbiNavRoute(pattern = { name -> "authed/loop/${name}/tasks" })

        /// [查看指定倒计时任务]
        val viewCountdownTasks =
            UbiNavRoute(pattern = { name -> "authed/countdown/${name}/tasks" })

        /// [查看指定任务详情]
        val viewTask = UbiNavRoute(
            pattern = { id -> "authed/task/${id}/" },
            patternTasks = { id, objectType, port -> "authed/task/${id}/${objectType}/${port}" },
        )

        /// [未读推送消息]
        val viewInbox = UbiNavRoute(pattern = { "authed/inbox" })

        /// [群组基础信息]
        val groupInfo = UbiNavRoute(pattern = { id -> "authed/groups/${id}/info" })

        /// [通道虚拟传感器设置]
        val channelVirtualField = UbiNavRoute(
            pattern = { id -> "authed/channels/${id}/virtual/field" },
            patternVirtualField = { id, fieldID -> "authed/channels/${id}/virtual/field/${fieldID}" },
        )

        /// [通道简单规则设置]
        val channelRule = UbiNavRoute(
            pattern = { id -> "authed/channels/${id}/rule" },
            patternTasks = { id, index, mode -> "authed/channels/${id}/rule/${index}/${mode}" },
        )

        /// [账号设置]
        val ubiAccountSettings = UbiNavRoute(pattern = { "authed/settings" })

        /// [账号基础信息]
        val ubiAccountProfile = UbiNavRoute(pattern = { "authed/profile" })

        /// [添加缓存的账号]
        val ubiAddCachedAccount = UbiNavRoute(pattern = { "authed/addcachedaccount" })

        /// [关于]
        val ubiAccountAbout = UbiNavRoute(pattern = { "authed/about" })

        /// [充值记录]
        val ubiTopUpTransactions = UbiNavRoute(pattern = { "authed/topup" })

        /// [SIM 卡管理]
        val ubiMySIMCardList = UbiNavRoute(pattern = { "authed/sim" })
    }

    /**
     * 路由
     */
    val route get() = pattern("{id}")
    /**
     * Placeholder names are fixed here, so arguments are always read as id, type and port,
     * whatever the lambda calls them (channelRule's index and mode arrive as type and port).
     */
    val routeTasks get() = patternTasks?.invoke("{id}", "{type}", "{port}")
    /**
     * The second argument is always named type, so viewH5Page's url and channelVirtualField's
     * fieldID are read back as type.
     */
    val routeVirtualField get() = patternVirtualField?.invoke("{id}", "{type}")

    /**
     * A null id is interpolated as the text "null", e.g. viewChannel.url() gives
     * "authed/channel/null".
     */
    fun url(id: String? = null) = uri(id).toString()
    /**
     * Builds the path with the three-argument form, e.g. viewTask.urlTasks("7", "gw", "2") gives
     * "authed/task/7/gw/2"; on a route without patternTasks, uri returns null and Kotlin's
     * nullable toString turns it into the text "null".
     */
    fun urlTasks(id: String? = null, type: String? = null, port: String? = null) =
        uri(
            id,
            type,
            port
        ).toString()

    /**
     * Uses the two-argument form, e.g. viewGateway.urlVirtualField("g1", "logs") gives
     * "authed/gateway/g1/logs"; without patternVirtualField the result is the text "null", as in
     * urlTasks.
     */
    fun urlVirtualField(id: String? = null, type: String? = null) = uri(
        id,
        type
    ).toString()

    /**
     * url's one-argument call resolves here, not to the longer overloads, because Kotlin prefers
     * the candidate that needs no default values; the string is parsed as given, with no encoding
     * step here.
     */
    fun uri(id: String? = null) = Uri.parse(pattern(id))
    /**
     * Gives null instead of a Uri when the route has no patternTasks, so callers must handle a
     * missing result.
     */
    fun uri(id: String? = null, type: String? = null, port: String? = null) =
        patternTasks?.invoke(
            id,
            type,
            port
        )?.let { Uri.parse(it) }

    /**
     * Chosen for two-argument calls over the three-argument overload for the same default-value
     * reason; gives null when patternVirtualField is absent.
     */
    fun uri(id: String? = null, type: String? = null) =
        patternVirtualField?.invoke(
            id,
            type
        )?.let { Uri.parse(it) }
}
