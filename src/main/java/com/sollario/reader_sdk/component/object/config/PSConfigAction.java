/*
 * The action a config item sends when tapped: its name as config files write it ("closeView",
 * Action.ActionName.configName) and its arguments by ActionParam name ("CUSTOM_VIEW").
 */
package com.sollario.reader_sdk.component.object.config;

import java.util.Map;

public class PSConfigAction {
    public String name;
    public Map<String, Object> args;
}
