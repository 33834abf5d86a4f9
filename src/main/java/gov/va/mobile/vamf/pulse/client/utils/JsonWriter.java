package gov.va.mobile.vamf.pulse.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds JSON text by appending to one buffer. Callers must open and close every object and array
 * in matching order. Example: startRootObject(), addAttribute("a", 1), addAttribute("b", "x"),
 * endObject() gives {"a":1,"b":"x"}.
 */
public class JsonWriter {
    private StringBuffer buffer = new StringBuffer();
    /**
     * Counts the members written so far at the current level. Once it is above zero, a comma is
     * written before each further member.
     */
    private int attributeIndex = 0;

    private List<Integer> attributeIndexStack = new ArrayList<Integer>();

    //root setting of object
    public JsonWriter startRootObject() {
        buffer.append("{");
        return this;
    }

    //Add a object
    public JsonWriter startObject(String name) {
        if(attributeIndex > 0) {
            buffer.append(",");
        }
        //Remember the attribute count of the enclosing level, including this member
        attributeIndexStack.add(attributeIndex + 1);

        //attributeIndex should start at 0
        attributeIndex = 0;
        buffer.append("\"").append(name).append("\"").append(":").
                append("{");

        return this;
    }


    public JsonWriter endObject() {
        buffer.append("}");

        if(!attributeIndexStack.isEmpty()) {
            attributeIndex = attributeIndexStack.remove(0);
        } else {
            attributeIndex = 0;
        }

        return this;
    }

    //Designating the root of the array
    public JsonWriter startRootArray() {
        buffer.append("[");

        return this;
    }

    //If an array is present in an object, the array object is added
    public JsonWriter startArray(String name) {
        if(attributeIndex > 0) {
            buffer.append(",");
        }
        //Remember the attribute count of the enclosing level, including this member
        attributeIndexStack.add(attributeIndex + 1);

        //attributeIndex should start at 0
        attributeIndex = 0;
        buffer.append("\"").append(name).append("\"").append(":").
                append("[");

        return this;

    }

    //The end of a array
    public JsonWriter endArray() {
        buffer.append("]");

        if(!attributeIndexStack.isEmpty()) {
            attributeIndex = attributeIndexStack.remove(0);
        } else {
            attributeIndex = 0;
        }

        return this;
    }

    //Add Boolean Type
    public JsonWriter addAttribute(String name, Boolean value) {
        // A null value is skipped entirely. Neither the name nor the value is written, and the
        // count stays the same.
        if(value == null) {
            return this;
        }

        if(attributeIndex > 0) {
            buffer.append(",");
        }

        // Names are appended as given, without escaping, so they must not contain quotes,
        // backslashes or control characters.
        buffer.append("\"").append(name).append("\"").append(":")
                .append(value);

        attributeIndex ++;

        return this;
    }

    //Add Integer Type
    public JsonWriter addAttribute(String name, Integer value) {
        if(value == null) {
            return this;
        }

        if(attributeIndex > 0) {
            buffer.append(",");
        }

        buffer.append("\"").append(name).append("\"").append(":")
                .append(value);

        attributeIndex ++;

        return this;
    }

    //Add String Type
    public JsonWriter addAttribute(String name, String value) {
        if(value == null) {
            return this;
        }

        if(attributeIndex > 0) {
            buffer.append(",");
        }

        buffer.append("\"").append(name).append("\"").append(":")
                .append("\"").append(escape(value)).append("\"");

        attributeIndex ++;

        return this;
    }

    //Adds a string that already has a Json Structure
    public JsonWriter addJson(String name, String json) {
        if(attributeIndex > 0) {
            buffer.append(",");
        }

        // The json text is inserted verbatim, with no escaping or checking. StringBuffer writes a
        // null json as the four letters null.
        buffer.append("\"").append(name).append("\"").append(":")
                .append(json);

        attributeIndex ++;

        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    //Escape characters that have a special meaning inside JSON strings.
    private String escape(String str) {
        StringBuffer b = new StringBuffer();

        // Only quote, backslash, slash and the five named control characters are escaped. Every
        // other character passes through unchanged.
        for(Character c : str.toCharArray()) {
            if(c == '"') {
                b.append("\\\"");
            } else if(c == '\\') {
                b.append("\\\\");
            } else if(c == '\b') {
                b.append("\\b");
            } else if(c == '\f') {
                b.append("\\f");
            } else if(c == '\n') {
                b.append("\\n");
            } else if(c == '\r') {
                b.append("\\r");
            } else if(c == '\t') {
                b.append("\\t");
            } else if(c == '/') {
                b.append("\\/");
            } else {
                b.append(c);
            }
        }

        return b.toString();
    }


}
