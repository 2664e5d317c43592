/*
 * Wraps the server's group and group-sharing endpoints as extension functions on UbiRemoteService,
 * one function per endpoint. Each call follows the same path. It builds the endpoint address from
 * the current UbiServer and UbiRemoteService.TOKEN, throws UbiError.InvalidURL when isValidURL
 * fails, logs the address, then opens an HttpURLConnection and sets its method and headers. It
 * then hands the connection, plus a JSON body for writes, to ubiSessionForRequest, passes the
 * result through CheckHttpStatusCode and wraps it in the matching UbiRemoteServiceResponse type.
 * No state is shared between calls, and each call opens its own connection.
 */
package com.melrorio.android.iotconsole.services.remote.group

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

fun UbiRemoteService.listGroups(context: Context): UbiRemoteServiceResponse.ListGroups {
    ULog("Requesting listGroups...")
    // The takeIf/elvis pair turns a failed isValidURL check into UbiError.InvalidURL before the
    // URL constructor is reached, so an address the check rejects surfaces as the app's own error
    // type.
    val urlString = UbiServer.current(context).makeServiceUrl("groups/channels/list_groups", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    // openConnection does not connect yet, so the method and headers are set inside this apply
    // block. HttpURLConnection refuses new request properties once the request has been sent.
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
    }
    // The also block runs CheckHttpStatusCode on the session result and then passes that same
    // result, unchanged, to the ListGroups wrapper.
    return UbiRemoteServiceResponse.ListGroups(con.ubiSessionForRequest(con)
            .also { CheckHttpStatusCode(con, url, it) })
}

fun UbiRemoteService.saveGroup(context: Context, groupId: String? = null, groupName: String): UbiRemoteServiceResponse.SaveGroup {
    ULog("Requesting saveGroup...")
    // A non-null groupId selects update_group and a null one selects create_group; the body built
    // below adds group_id only in the update case.
    val urlString = groupId?.let { UbiServer.current(context).makeServiceUrl("groups/channels/update_group", UbiRemoteService.TOKEN) }
            ?: UbiServer.current(context).makeServiceUrl("groups/channels/create_group", UbiRemoteService.TOKEN)

    if (!urlString.isValidURL()) throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        setRequestProperty("Accept", "application/json")
        // doOutput must be true before a request body can be written to the connection's output
        // stream.
        doOutput = true
    }
    // JSONObject.quote adds the surrounding quotes and escapes characters such as quotes and
    // backslashes in groupName, while groupId is placed between literal quotes as it stands. For
    // groupId 12 and name My "Lab", the body is {"group_id":"12","group_name":"My \"Lab\""}.
    val param = groupId?.let { "{\"group_id\":\"${groupId}\",\"group_name\":${JSONObject.quote(groupName)}}" }
            ?: "{\"group_name\":${JSONObject.quote(groupName)}}"
    // toByteArray encodes the body as UTF-8, which matches the charset declared in Content-Type.
    return UbiRemoteServiceResponse.SaveGroup(con.ubiSessionForRequest(con, param.toByteArray()).also {
        CheckHttpStatusCode(con, url, it)
    })
}

fun UbiRemoteService.deleteGroup(context: Context, groupId: String? = null): UbiRemoteServiceResponse.DeleteGroup {
    ULog("Requesting deleteGroup...")
    // group_id travels as a query parameter appended to the service URL, so this POST sends no
    // body.
    val urlString = (UbiServer.current(context).makeServiceUrl("groups/channels/delete_group", UbiRemoteService.TOKEN) + "&group_id=" + groupId)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")
    }
    return UbiRemoteServiceResponse.DeleteGroup(con.ubiSessionForRequest(con).also {
        CheckHttpStatusCode(con, url, it)
    })
}

fun UbiRemoteService.listGroupChannels(context: Context, groupId: String): UbiRemoteServiceResponse.ListGroupChannels {
    ULog("Requesting listGroupChannels...")
    // The group is chosen by the appended group_id query parameter, in the same way as in
    // deleteGroup.
    val urlString = (UbiServer.current(context).makeServiceUrl("groups/channels/list_channels", UbiRemoteService.TOKEN) + "&group_id=" + groupId)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
    }
    return UbiRemoteServiceResponse.ListGroupChannels(con.ubiSessionForRequest(con)
            .also { CheckHttpStatusCode(con, url, it) })
}

fun UbiRemoteService.listGroupsSharedToMe(context: Context): UbiRemoteServiceResponse.ListGroupsSharedToMe {
    ULog("Requesting listGroupsSharedToMe...")
    val urlString = UbiServer.current(context).makeServiceUrl("share/groups/to-me", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
    }
    return UbiRemoteServiceResponse.ListGroupsSharedToMe(con.ubiSessionForRequest(con)
            .also { CheckHttpStatusCode(con, url, it) })
}

/**
 * Returns the DeleteGroup response type, so callers read the result the same way as after
 * deleteGroup.
 */
fun UbiRemoteService.removeGroupShares(context: Context, shareIds: List<String>): UbiRemoteServiceResponse.DeleteGroup {
    ULog("Requesting removeGroupShares...")
    val urlString = UbiServer.current(context).makeServiceUrl("share/groups/delete", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")
    }
    // The list is inserted through List.toString, which prints the elements inside brackets,
    // separated by comma and space and without quotes. For example, ids a1 and b2 give
    // {"shared_ids":[a1, b2]}.
    val param = "{\"shared_ids\":${shareIds}}"
    return UbiRemoteServiceResponse.DeleteGroup(con.ubiSessionForRequest(con, param.toByteArray()).also {
        CheckHttpStatusCode(con, url, it)
    })
}

fun UbiRemoteService.listGroupsSharingToOthers(context: Context): UbiRemoteServiceResponse.ListGroupsSharingToOthers {
    ULog("Requesting listGroupsSharingToOthers...")
    // Mirrors listGroupsSharedToMe; only the to-others path and the response wrapper differ.
    val urlString = UbiServer.current(context).makeServiceUrl("share/groups/to-others", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
    }
    return UbiRemoteServiceResponse.ListGroupsSharingToOthers(con.ubiSessionForRequest(con)
            .also { CheckHttpStatusCode(con, url, it) })
}

/**
 * The declared exceptions let Java callers catch them: InvalidURL comes from the validity check,
 * MalformedURLException from the URL constructor, and ProtocolException from setting
 * requestMethod.
 */
@Throws(UbiError.InvalidURL::class, MalformedURLException::class, ProtocolException::class)
fun UbiRemoteService.shareGroups(context: Context, groupIds: List<String>, userId: String): UbiRemoteServiceResponse.ShareGroups {
    ULog("Requesting shareGroups...")
    val urlString = UbiServer.current(context).makeServiceUrl("share/groups", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")
    }
    // groupIds is rendered by List.toString, as in removeGroupShares, while userId is quoted by
    // JSONObject.quote. For example, ids 3 and 4 with user u1 give {"groups":[3,
    // 4],"share_to":"u1"}.
    val param = "{\"groups\":${groupIds},\"share_to\":${JSONObject.quote(userId)}}"
    return UbiRemoteServiceResponse.ShareGroups(con.ubiSessionForRequest(con, param.toByteArray()).also {
        CheckHttpStatusCode(con, url, it)
    })
}

fun UbiRemoteService.addGroupChannels(context: Context, groupId: String, channels: List<String>): UbiRemoteServiceResponse.SaveGroup {
    ULog("Requesting addChannels...")
    val urlString = UbiServer.current(context).makeServiceUrl("groups/channels/add_channels", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")
    }
    // group_id is wrapped in literal quotes and channels uses List.toString. For example, group 5
    // with channels c1 and c2 gives {"group_id":"5","channels":[c1, c2]}.
    val param = "{\"group_id\":\"${groupId}\",\"channels\":${channels}}"
    return UbiRemoteServiceResponse.SaveGroup(con.ubiSessionForRequest(con, param.toByteArray()).also {
        CheckHttpStatusCode(con, url, it)
    })
}

fun UbiRemoteService.removeGroupChannels(context: Context, groupId: String, channels: List<String>): UbiRemoteServiceResponse.SaveGroup {
    ULog("Requesting removeGroupChannels...")
    val urlString = UbiServer.current(context).makeServiceUrl("groups/channels/remove_channels", UbiRemoteService.TOKEN)
            .takeIf { it.isValidURL() } ?: throw UbiError.InvalidURL
    ULog(urlString)
    val url = URL(urlString)
    val con = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")
    }
    // Sends the same body shape as addGroupChannels, but to the remove_channels path, and reuses
    // the SaveGroup response type.
    val param = "{\"group_id\":\"${groupId}\",\"channels\":${channels}}"
    return UbiRemoteServiceResponse.SaveGroup(con.ubiSessionForRequest(con, param.toByteArray()).also {
        CheckHttpStatusCode(con, url, it)
    })
}
