/*
 * Turns Android's pull-style JsonReader into the token stream the google-api-client JsonParser
 * expects. Each nextToken call consumes one element from the reader, records its kind in token and
 * its raw text in text, and the typed getters parse that text on demand. Entering a container is
 * deferred: the reader's beginArray or beginObject runs only on the call after START_ARRAY or
 * START_OBJECT is reported, which lets skipChildren discard the whole container in one step.
 * nameStack holds one entry per open container, the latest field name or null, so getCurrentName
 * reflects the innermost object.
 */
package app.json;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.client.util.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream-based JSON parsing using Android's JsonReader.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonStreamReader extends JsonParser {

    public final JsonCodecFactory factory;
    public final JsonReader reader;

    /**
     * Kind and raw text of the element most recently returned by nextToken; both are null before
     * the first call and after the end of the document.
     */
    public JsonToken token;
    public String text;

    /**
     * One slot per container the reader has entered; a slot starts as null, is overwritten by each
     * field name and is popped when the container ends. For {"a":[1]} it goes [null], [a], [a,
     * null], back to [a] at the closing bracket and empty at the closing brace.
     */
    public List<String> nameStack = new ArrayList<String>();


    /**
     * Guards every numeric getter: throws IllegalStateException unless the current token is an
     * integer or floating number.
     */
    public final void requireNumber() {
        Preconditions.checkState(token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT);
    }


    /**
     * Creates a new JSON stream reader.
     *
     * @param factory
     *            codec factory of this reader.
     * @param reader
     *            Android JSON reader.
     */
    public JsonStreamReader(
            JsonCodecFactory factory,
            JsonReader reader) {
        this.factory = factory;
        this.reader = reader;

        // allow for a more liberal interpretation of JSON locally
        this.reader.setLenient(true);
    }


    @Override
    public JsonFactory getFactory() {
        return factory;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public JsonToken getCurrentToken() {
        return token;
    }

    @Override
    public String getCurrentName() {
        return nameStack.isEmpty() ? null : nameStack.get(nameStack.size() - 1);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public byte getByteValue() {
        requireNumber();
        return Byte.parseByte(text);
    }

    @Override
    public short getShortValue() {
        requireNumber();
        return Short.parseShort(text);
    }

    @Override
    public int getIntValue() {
        requireNumber();
        // Integer.parseInt rejects fractional text, so calling this on a VALUE_NUMBER_FLOAT such
        // as 1.5 throws NumberFormatException, as does a value above Integer.MAX_VALUE.
        return Integer.parseInt(text);
    }

    @Override
    public float getFloatValue() {
        requireNumber();
        return Float.parseFloat(text);
    }

    @Override
    public long getLongValue() {
        requireNumber();
        return Long.parseLong(text);
    }

    @Override
    public double getDoubleValue() {
        requireNumber();
        return Double.parseDouble(text);
    }

    @Override
    public BigInteger getBigIntegerValue() {
        requireNumber();
        return new BigInteger(text);
    }

    @Override
    public BigDecimal getDecimalValue() {
        requireNumber();
        return new BigDecimal(text);
    }


    @Override
    public JsonToken nextToken() throws IOException {
        // The container announced by the previous call is opened here rather than when it was
        // announced, so skipChildren can still skip it whole; each opened container pushes a null
        // name slot.
        if (token != null) {
            switch (token) {
            case START_ARRAY:
                reader.beginArray();
                nameStack.add(null);
                break;
            case START_OBJECT:
                reader.beginObject();
                nameStack.add(null);
                break;
            default:
                // swallow all other tokens
                break;
            }
        }

        android.util.JsonToken t;

        // A lenient reader can reach the end of input while peeking; that is treated as the end of
        // the document.
        try {
            t = reader.peek();
        } catch (EOFException e) {
            t = android.util.JsonToken.END_DOCUMENT;
        }

        switch (t) {
        case BEGIN_ARRAY:
            token = JsonToken.START_ARRAY;
            text = "[";
            break;

        case END_ARRAY:
            token = JsonToken.END_ARRAY;
            text = "]";
            // Closing a container pops its name slot before the reader leaves it, restoring the
            // parent's current name.
            nameStack.remove(nameStack.size() - 1);
            reader.endArray();
            break;

        case BEGIN_OBJECT:
            token = JsonToken.START_OBJECT;
            text = "{";
            break;

        case END_OBJECT:
            token = JsonToken.END_OBJECT;
            text = "}";
            nameStack.remove(nameStack.size() - 1);
            reader.endObject();
            break;

        case BOOLEAN:
            if (reader.nextBoolean()) {
                token = JsonToken.VALUE_TRUE;
                text = "true";
            } else {
                token = JsonToken.VALUE_FALSE;
                text = "false";
            }
            break;

        case NULL:
            token = JsonToken.VALUE_NULL;
            text = "null";
            reader.nextNull();
            break;

        case STRING:
            text = reader.nextString();
            token = JsonToken.VALUE_STRING;
            break;

        case NUMBER:
            text = reader.nextString();
            // The token kind is chosen only by whether the reader's text holds a dot: 42 becomes
            // VALUE_NUMBER_INT and 4.2 becomes VALUE_NUMBER_FLOAT.
            if (text.indexOf('.') == -1) {
                token = JsonToken.VALUE_NUMBER_INT;
            } else {
                token = JsonToken.VALUE_NUMBER_FLOAT;
            }
            break;

        case NAME:
            text = reader.nextName();
            token = JsonToken.FIELD_NAME;
            // Replaces the top slot rather than pushing, so successive fields of one object share
            // a single slot.
            nameStack.set(nameStack.size() - 1, text);
            break;

        case END_DOCUMENT:
        default:
            // Returning null signals the end of input to callers.
            token = null;
            text = null;
            break;
        }

        return token;
    }


    @Override
    public JsonParser skipChildren() throws IOException {
        // Because the container has been announced but not yet entered, skipValue consumes it with
        // all its children, and setting token to the matching END token stops the next nextToken
        // from calling beginArray or beginObject. nameStack stays as is since no slot was pushed,
        // and any other token is left unchanged.
        if (token != null) {
            switch (token) {
            case START_ARRAY:
                reader.skipValue();
                token = JsonToken.END_ARRAY;
                text = "]";
                break;
            case START_OBJECT:
                reader.skipValue();
                token = JsonToken.END_OBJECT;
                text = "}";
                break;
            default:
                break;
            }
        }

        return this;
    }

}
