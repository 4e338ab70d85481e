/*
 * One event or command passed through the reader's action manager: what it is (name), who sent
 * it (origin) and its parameters. Config files name actions by configName ("closeView").
 */
package com.sollario.reader_sdk.component.action;

import com.sollario.reader_sdk.component.object.config.PSConfigAction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Carries one action through the reader: an ActionName, an origin string, a map of ActionParam
 * values and a force-notify flag. An action is built from its parts, copied from another action
 * with a map of its own, or resolved from a config item. To resolve one, the config item's name is
 * compared with each ActionName's camel-case config name, and each arg key is compared with the
 * ActionParam constant names. addParam returns the action so calls can be chained. addParam and
 * getParam both accept a null map, which the map constructor or setParams can leave behind.
 */
public class Action {
    private ActionName name;
    private String origin;
    /**
     * Starts empty, but the map constructor and setParams can set it to null; addParam recreates
     * it and getParam answers null in that case.
     */
    private HashMap<ActionParam, Object> params = new HashMap<>();
    /** Sent even when it repeats the last action of its kind. */
    private boolean forceNotify;

    public Action() {
    }

    public Action(ActionName name, String origin) {
        this.name = name;
        this.origin = origin;
    }

    public Action(ActionName name, String origin, ActionParam param, Object value) {
        this(name, origin);
        addParam(param, value);
    }

    public Action(ActionName name, String origin, HashMap<ActionParam, Object> params) {
        this(name, origin);
        this.params = params;
    }

    public Action(Action action) {
        this(action.name, action.origin);
        // The copy gets its own HashMap, so params added to the copy leave the original unchanged;
        // a null map stays null.
        params = action.params == null ? null : new HashMap<>(action.params);
    }

    /** The action a config item names; a name no ActionName has is NOT_SUPPORTED. */
    public Action(PSConfigAction config) {
        // The action stays NOT_SUPPORTED with a null origin unless the loop below finds a matching
        // config name.
        this(ActionName.NOT_SUPPORTED, null);
        for (ActionName candidate : ActionName.values()) {
            // Matching is exact and case-sensitive: a config name of "closeView" resolves to
            // CLOSE_VIEW, while "CloseView" or a null config leaves NOT_SUPPORTED.
            if (config != null && candidate.getConfigName().equals(config.name)) {
                name = candidate;
            }
        }
        if (config != null && config.args != null) {
            for (Map.Entry<String, ?> arg : config.args.entrySet()) {
                for (ActionParam param : ActionParam.values()) {
                    // Arg keys must spell a constant exactly, as "PAGE_NUM" does; any other key is
                    // dropped and its value is stored unconverted.
                    if (param.name().equals(arg.getKey())) {
                        addParam(param, arg.getValue());
                    }
                }
            }
        }
    }

    public ActionName getName() {
        return name;
    }

    public void setName(ActionName name) {
        this.name = name;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public HashMap<ActionParam, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<ActionParam, Object> params) {
        this.params = params;
    }

    public Action addParam(ActionParam param, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(param, value);
        return this;
    }

    public Object getParam(ActionParam param) {
        // Null both for a param that was never added and for one added with a null value.
        return params == null ? null : params.get(param);
    }

    public boolean isForceNotify() {
        return forceNotify;
    }

    public void setForceNotify(boolean forceNotify) {
        this.forceNotify = forceNotify;
    }

    @Override
    public String toString() {
        return "Action(" + name + " from " + origin + ", " + params + ")";
    }

    public enum ActionName {
        ACCESS_CHECK_USER_FAILED, ACCOUNT_DELETED, ACCOUNT_REGISTERED, ADD_BOOKMARK, ARTICLE_SELECTED,
        BLOCK_READER_TOUCH, BOOKMARK_ADDED, BOOKMARK_REMOVED, CLOSE_VIEW, CUSTOM_ACTION, DELETED_EDITION,
        DELETE_EDITION, DOWNLOAD_EDITION_FINISHED, DOWNLOAD_PAGE, FEED, LOGIN_FAILED, LOGIN_LOGOUT,
        LOGIN_SUCCESS, NOT_SUPPORTED, OPEN_BOOKMARK, OPEN_CUSTOM_MENU, OPEN_CUSTOM_VIEW, OPEN_EMAIL,
        OPEN_GALLERY, OPEN_MEDIA_OBJ, OPEN_POPUP, OPEN_SAVED_PAGE, OPEN_URI, OPEN_VIDEO, PAGEBROWSER_VISBILITY_CHANGED,
        PAGE_CHANGED, PAGE_VIEWED, REGISTER_ACCOUNT, REMOVE_BOOKMARK, RESTART, SECTION_SELECTED,
        SHARE_PAGE, SHOWN_VIEW, TOGGLE_FIT_TO_WIDTH, TOGGLE_PAGE_MODE, TOOLBAR_CHANGED, UPDATE_SETTING;

        /** The name config files use: TOGGLE_PAGE_MODE is "togglePageMode". */
        public String getConfigName() {
            StringBuilder result = new StringBuilder();
            // Locale.ROOT keeps the lower-casing the same on every device locale. The first part
            // is appended as it is and each later part gets a capital first letter, so
            // PAGEBROWSER_VISBILITY_CHANGED becomes "pagebrowserVisbilityChanged".
            for (String part : name().toLowerCase(Locale.ROOT).split("_")) {
                result.append(result.length() == 0 ? part
                        : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            return result.toString();
        }
    }

    public enum ActionParam {
        APPLICATION_GUID, BOOKMARK, CONTENT, CUSTOM_ACTION_NAME, CUSTOM_VIEW, DATE, DURATION, EDITION,
        EDITION_GUID, EDITION_NAME, EMAIL, EVENT_NAME, EXCEPTION, FIT_TO_WIDTH, FLAG, FONT_SIZE,
        FORCE_NOTIFY, IS_BOOKMARKED, IS_BOOKMARKED_STATE, IS_DOWNLOADED, IS_DOWNLOADED_STATE,
        MEDIA_OBJECT, MEDIA_PROGRESS, MIME_TYPE, PAGE, PAGE_COUNT, PAGE_GUID, PAGE_INDEX, PAGE_NUM,
        PAGE_TYPE, POPUPS, POPUP_ID, PUBLICATION_GUID, PUBLICATION_NAME, PUBLISHED_DATE, PULLOUT,
        STATE, TITLE, URI, VALUE, VISIBILITY
    }
}
