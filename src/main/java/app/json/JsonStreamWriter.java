/*
 * Adapts the google-api-client JsonGenerator calls to Android's JsonWriter, forwarding each
 * structural and value call one to one. Callers must follow JsonWriter's nesting rules: start and
 * end calls pair up and a field name precedes each value inside an object, or the writer throws.
 * flush and close pass straight through, and closing also closes the Writer the factory supplied.
 */
package app.json;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonWriter;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * JSON stream writer backed by Android's JsonWriter.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonStreamWriter extends JsonGenerator {

    public final JsonCodecFactory factory;
    public final JsonWriter writer;


    public JsonStreamWriter(JsonCodecFactory factory, JsonWriter writer) {
        this.factory = factory;
        this.writer = writer;
        // Lenient mode relaxes JsonWriter's checks, for example allowing a value that is not an
        // array or object at top level.
        this.writer.setLenient(true);
    }

    @Override
    public JsonFactory getFactory() {
        return factory;
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    @Override
    public void writeStartArray() throws IOException {
        writer.beginArray();
    }

    @Override
    public void writeEndArray() throws IOException {
        writer.endArray();
    }

    @Override
    public void writeStartObject() throws IOException {
        writer.beginObject();
    }

    @Override
    public void writeEndObject() throws IOException {
        writer.endObject();
    }

    @Override
    public void writeFieldName(String name) throws IOException {
        // Must be called inside an object, directly before the value it names.
        writer.name(name);
    }

    @Override
    public void writeNull() throws IOException {
        writer.nullValue();
    }

    @Override
    public void writeString(String value) throws IOException {
        writer.value(value);
    }

    @Override
    public void writeBoolean(boolean state) throws IOException {
        writer.value(state);
    }

    @Override
    public void writeNumber(int v) throws IOException {
        writer.value(v);
    }

    @Override
    public void writeNumber(long v) throws IOException {
        writer.value(v);
    }

    @Override
    public void writeNumber(BigInteger v) throws IOException {
        writer.value(v);
    }

    @Override
    public void writeNumber(float v) throws IOException {
        writer.value(v);
    }

    @Override
    public void writeNumber(double v) throws IOException {
        writer.value(v);
    }

    @Override
    public void writeNumber(BigDecimal v) throws IOException {
        writer.value(v);
    }

    @Override
    public void writeNumber(String encodedValue) throws IOException {
        // The encoded text is parsed into a BigDecimal before writing, so it must be a valid
        // decimal number; malformed text throws NumberFormatException and nothing is written.
        writer.value(new BigDecimal(encodedValue));
    }
}
