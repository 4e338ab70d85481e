/*
 * What a config item shows in one state: its label or image URL, colours ("#RRGGBB" in the config
 * file), margins, whether it can be tapped, and the action a tap sends. ITEM_STATE names the states
 * an item can be put in.
 */
package com.sollario.reader_sdk.component.object.config;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sollario.utilities.ColourUtils;

import java.io.IOException;

public class PSConfigItemState {
    public String label;
    public String url;
    @JsonAdapter(ColourAdapter.class)
    public int textColor;
    @JsonAdapter(ColourAdapter.class)
    public int backgroundColor;
    @JsonAdapter(ColourAdapter.class)
    public int tintColor;
    public boolean enabled = true;
    public PSConfigAction action;
    @SerializedName("marginLeft")
    public int mMarginLeft;
    @SerializedName("marginRight")
    public int mMarginRight;

    public enum ITEM_STATE { DEFAULT, ACTIVE, INACTIVE, CUSTOM }

    /** Reads a colour written as a string (ColourUtils) or as an int. */
    static final class ColourAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            out.value(String.format("#%08X", value));
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            return in.peek() == JsonToken.NUMBER ? in.nextInt() : ColourUtils.parseColour(in.nextString());
        }
    }
}
