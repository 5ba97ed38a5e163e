/*
 * Supplies the JSON factory that adapts Android's streaming JsonReader and JsonWriter to the
 * google-api-client JSON abstraction. Every stream, string or charset overload is narrowed to a
 * Reader or Writer and funnels into one of two methods, which wrap it in a JsonStreamReader or
 * JsonStreamWriter that carries this factory back as its owner.
 */
package app.json;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.util.Charsets;
import com.google.api.client.util.Preconditions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Factory for JSON codecs.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonCodecFactory extends JsonFactory {

    /**
     * Creates a new JSON codec factory.
     */
    public JsonCodecFactory() {
        // Fails with IllegalArgumentException at construction on platforms below Honeycomb, where
        // Android's JsonReader and JsonWriter do not exist, so no codec is ever handed out there.
        Preconditions.checkArgument(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB,
                                    "running on Android SDK level %s but requires minimum %s",
                                    Build.VERSION.SDK_INT, Build.VERSION_CODES.HONEYCOMB);
    }


    @Override
    public JsonGenerator createJsonGenerator(OutputStream out, Charset cs) {
        // The caller's charset decides how characters become bytes; the generator itself only ever
        // sees a Writer.
        final OutputStreamWriter w = new OutputStreamWriter(out, cs);

        return createJsonGenerator(w);
    }


    @Override
    public JsonGenerator createJsonGenerator(Writer writer) {
        return new JsonStreamWriter(this, new JsonWriter(writer));
    }


    @Override
    public JsonParser createJsonParser(InputStream in) {
        // Input with no stated charset is decoded as UTF-8.
        return createJsonParser(new InputStreamReader(in, Charsets.UTF_8));
    }


    @Override
    public JsonParser createJsonParser(InputStream in, Charset cs) {
        // A null charset falls back to the UTF-8 overload instead of reaching InputStreamReader.
        if (cs == null) {
            return createJsonParser(in);
        } else {
            return createJsonParser(new InputStreamReader(in, cs));
        }
    }


    @Override
    public JsonParser createJsonParser(String value) {
        return createJsonParser(new StringReader(value));
    }


    @Override
    public JsonParser createJsonParser(Reader r) {
        return new JsonStreamReader(this, new JsonReader(r));
    }

}
