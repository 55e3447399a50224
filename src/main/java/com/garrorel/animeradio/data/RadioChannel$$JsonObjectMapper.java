/*
 * Parses a single JSON object into a new RadioChannel through a token loop that hands each field
 * name and value to parseField. Any value that is not an object gives null, and serialize writes
 * only the optional braces.
 */
package com.garrorel.animeradio.data;

import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public final class RadioChannel$$JsonObjectMapper extends JsonMapper<RadioChannel> {
    @Override // com.bluelinelabs.logansquare.JsonMapper
    public RadioChannel parse(JsonParser jsonParser) throws IOException {
        RadioChannel object = new RadioChannel();
        // A fresh parser has no current token yet, so it moves once to reach the opening brace.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A value that is not an object, such as an array, is skipped whole and gives null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // Moves from the field name to its value before parseField reads it.
            jsonParser.nextToken();
            parseField(object, fieldName, jsonParser);
            // Jumps past a nested object or array that was left unread, so the next loop token is
            // the following field name. For a scalar value it does nothing.
            jsonParser.skipChildren();
        }
        return object;
    }

    @Override // com.bluelinelabs.logansquare.JsonMapper
    public void serialize(RadioChannel object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // When writeStartAndEnd is false, the caller writes the braces around this object.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }

    @Override // com.bluelinelabs.logansquare.JsonMapper
    public void parseField(RadioChannel object, String fieldName, JsonParser jsonParser) throws IOException {
    }
}
