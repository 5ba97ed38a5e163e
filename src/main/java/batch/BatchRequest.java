package batch;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch request that holds a list of queued items.
 */
public final class BatchRequest {

  /** Batch endpoint URL for Google services. */
  private static final String BATCH_ENDPOINT = "https://www.googleapis.com/batch";

  /** The queued items of this request. */
  public List<TypedItem<?, ?>> requests;

  /**
   * Constructs a batch request.
   *
   * @param client batch client that contains service information
   * @param callback optional callback; when null the client creates its default
   */
  public BatchRequest(HttpTransport client, HttpRequestInitializer callback) {
    GenericUrl batchUrl = new GenericUrl(BATCH_ENDPOINT);

    requests = new ArrayList<>();

    // A null callback makes the client create its request factory. Otherwise getClass() throws
    // NullPointerException when client is null.
    if (callback == null) {
      client.createRequestFactory();
    } else {
      client.getClass();
    }
  }

  /*
   * An item of the batch together with its response and error types.
   */
  public static class TypedItem<ResponseType, ErrorType> {

    public TypedItem(
        BatchItem<ResponseType, ErrorType> item,
        Class<ResponseType> responseClass,
        Class<ErrorType> errorClass,
        HttpRequest initializer) {

    }
  }
}
