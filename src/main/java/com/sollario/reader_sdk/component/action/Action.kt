/*
 * One event or command passed through the reader's action manager: what it is (name), who sent
 * it (origin) and its parameters. Config files name actions by configName ("closeView").
 */
package com.sollario.reader_sdk.component.action

import com.sollario.reader_sdk.component.`object`.config.PSConfigAction

class Action(var name: ActionName?, var origin: String?) {

    var params: HashMap<ActionParam, Any?>? = HashMap()

    constructor(action: Action) : this(action.name, action.origin) {
        params = action.params?.let { HashMap(it) }
    }

    constructor(name: ActionName?, origin: String?, params: HashMap<ActionParam, Any?>?) : this(name, origin) {
        this.params = params
    }

    /** The action a config item names; a name no ActionName has is NOT_SUPPORTED. */
    constructor(config: PSConfigAction?) : this(
        ActionName.values().firstOrNull { it.configName == config?.name } ?: ActionName.NOT_SUPPORTED, null
    ) {
        config?.args?.forEach { (key, value) ->
            ActionParam.values().firstOrNull { it.name == key }?.let { addParam(it, value) }
        }
    }

    fun addParam(param: ActionParam, value: Any?): Action {
        (params ?: HashMap<ActionParam, Any?>().also { params = it })[param] = value
        return this
    }

    override fun toString(): String = "Action($name from $origin, $params)"

    enum class ActionName {
        ACCESS_CHECK_USER_FAILED, ACCOUNT_DELETED, ACCOUNT_REGISTERED, ADD_BOOKMARK, ARTICLE_SELECTED,
        BLOCK_READER_TOUCH, BOOKMARK_ADDED, BOOKMARK_REMOVED, CLOSE_VIEW, CUSTOM_ACTION, DELETED_EDITION,
        DELETE_EDITION, DOWNLOAD_EDITION_FINISHED, DOWNLOAD_PAGE, FEED, LOGIN_FAILED, LOGIN_LOGOUT,
        LOGIN_SUCCESS, NOT_SUPPORTED, OPEN_BOOKMARK, OPEN_CUSTOM_MENU, OPEN_CUSTOM_VIEW, OPEN_EMAIL,
        OPEN_GALLERY, OPEN_MEDIA_OBJ, OPEN_POPUP, OPEN_URI, OPEN_VIDEO, PAGEBROWSER_VISBILITY_CHANGED,
        PAGE_CHANGED, PAGE_VIEWED, REGISTER_ACCOUNT, REMOVE_BOOKMARK, RESTART, SECTION_SELECTED,
        SHARE_PAGE, SHOWN_VIEW, TOGGLE_FIT_TO_WIDTH, TOGGLE_PAGE_MODE, TOOLBAR_CHANGED, UPDATE_SETTING;

        /** The name config files use: TOGGLE_PAGE_MODE is "togglePageMode". */
        val configName: String = name.lowercase().split('_').mapIndexed { i, part ->
            if (i == 0) part else part.replaceFirstChar { it.uppercase() }
        }.joinToString("")
    }

    enum class ActionParam {
        APPLICATION_GUID, BOOKMARK, CONTENT, CUSTOM_ACTION_NAME, CUSTOM_VIEW, DATE, DURATION, EDITION,
        EDITION_GUID, EDITION_NAME, EMAIL, EVENT_NAME, EXCEPTION, FIT_TO_WIDTH, FLAG, FONT_SIZE,
        FORCE_NOTIFY, IS_BOOKMARKED, IS_BOOKMARKED_STATE, IS_DOWNLOADED, IS_DOWNLOADED_STATE,
        MEDIA_OBJECT, MEDIA_PROGRESS, MIME_TYPE, PAGE, PAGE_COUNT, PAGE_GUID, PAGE_INDEX, PAGE_NUM,
        PAGE_TYPE, POPUPS, POPUP_ID, PUBLICATION_GUID, PUBLICATION_NAME, PUBLISHED_DATE, PULLOUT,
        STATE, TITLE, URI, VALUE, VISIBILITY
    }
}
