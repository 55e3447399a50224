package com.garrorel.animeradio.data;

import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

import n1.e;
import n1.h_2;
import n1.k_2;

/**
 * Hand-mapped JSON for RadioChannel. No field is assigned or emitted, so parsed channels keep
 * their field initializers.
 */
public final class RadioChannel$$JsonObjectMapper extends JsonMapper<RadioChannel> {
    @Override // com.bluelinelabs.logansquare.JsonMapper
    public RadioChannel parse(h_2 jsonParser) throws IOException {
        RadioChannel object = new RadioChannel();
        if (jsonParser.p() == null) {
            jsonParser.O();
        }
        // Input that does not start at START_OBJECT yields null instead of a channel.
        if (jsonParser.p() != k_2.START_OBJECT) {
            jsonParser.P();
            return null;
        }
        // Reads key/value pairs until END_OBJECT, handing each key to parseField.
        while (jsonParser.O() != k_2.END_OBJECT) {
            String fieldName = jsonParser.n();
            jsonParser.O();
            parseField(object, fieldName, jsonParser);
            jsonParser.P();
        }
        return object;
    }

    @Override // com.bluelinelabs.logansquare.JsonMapper
    public void serialize(RadioChannel object, e jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.I();
        }
        if (writeStartAndEnd) {
            jsonGenerator.p();
        }
    }

    @Override // com.bluelinelabs.logansquare.JsonMapper
    public void parseField(RadioChannel object, String fieldName, h_2 jsonParser) throws IOException {
    }
}
