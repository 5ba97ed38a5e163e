package app.json;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonWriter;

import codec.StreamWriter;

/**
 * JSON stream writer backed by Android's JsonWriter.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonStreamWriter extends StreamWriter {

    public final JsonWriter writer;


    public JsonStreamWriter(JsonCodecFactory codecs, JsonWriter writer) {
        this.writer = writer;
        // Lenient mode relaxes JsonWriter's syntax rules, such as allowing top-level values of any
        // type.
        this.writer.setLenient(true);
    }

}
