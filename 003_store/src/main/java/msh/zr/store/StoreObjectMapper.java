package msh.zr.store;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import lombok.experimental.UtilityClass;

/**
 * Builds the Jackson mapper for the JSON stored in the database (condition and action payloads, autoresponder
 * attachments) and for the licence file. The milter and the web both use it, so what one writes the other reads.
 */
@UtilityClass
public class StoreObjectMapper {

    public ObjectMapper create() {
        // Dates are written as ISO text, not numbers. Unknown properties are ignored, because
        // derived getters of the payload records may have been written as properties by an
        // earlier or differently configured mapper.
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

}
