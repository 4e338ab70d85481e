/*
 * Who may read what. Free content (an edition that is not encrypted) opens for everyone; an
 * encrypted edition needs a subscription. The user's account state (signed in, registered,
 * subscribed) comes from the publisher's account service, asked at start and after a refused
 * check; until it answers, the user counts as signed out with no subscription.
 */
package com.sollario.reader_sdk.component.security

import com.android.volley.Request
import com.google.gson.JsonParser
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.PSContentManager
import com.sollario.reader_sdk.component.downloads2.request.BytesRequest

class PSSecurityManager(private val contentManager: PSContentManager, private val accountUrl: String) {
    @Volatile
    var isLoggedIn = false
        private set
    @Volatile
    var isRegistered = false
        private set
    @Volatile
    private var subscriber = false

    fun hasSubscription(): Boolean = subscriber

    /** Asks the account service for the user's state, then calls done (on the main thread). */
    fun refresh(done: (() -> Unit)?) {
        contentManager.requestQueue.add(BytesRequest(Request.Method.GET, accountUrl, null, { response ->
            runCatching {
                val account = JsonParser.parseString(String(response.data, Charsets.UTF_8)).asJsonObject
                isLoggedIn = account.get("loggedIn")?.asBoolean == true
                isRegistered = account.get("registered")?.asBoolean == true
                subscriber = account.get("subscriber")?.asBoolean == true
            }
            done?.invoke()
        }, { done?.invoke() }))
    }

    /** Whether the user may use the feature on the edition: free editions always, encrypted ones with a subscription. */
    fun hasAccess(feature: String?, editionId: String?, publicationId: String?): Boolean {
        val stored = contentManager.store.getEditions(publicationId, false, null).firstOrNull { it.guid == editionId }
        val encrypted = stored != null && JsonParser.parseString(stored.json).asJsonObject.get("encrypted")?.asBoolean == true
        return !encrypted || subscriber
    }

    /**
     * Tells the app that access was refused (ACCESS_CHECK_USER_FAILED), asks the account service
     * again, and tells the listener whether access is now given.
     */
    fun notifyAccessCheckFailure(response: ISecurityCheckListener.ACCESS_RESPONSE?, listener: ISecurityCheckListener?) {
        ReaderManagerInstance.getInstance()?.actionManager?.notify(
            Action(Action.ActionName.ACCESS_CHECK_USER_FAILED, TAG).addParam(Action.ActionParam.STATE, response))
        refresh {
            listener?.onSecurityCheckComplete(
                if (subscriber) ISecurityCheckListener.ACCESS_RESPONSE.VALID_ACCESS else ISecurityCheckListener.ACCESS_RESPONSE.INVALID_ACCESS)
        }
    }

    companion object {
        const val TAG = "PS_PSSecurityManager"
    }
}
