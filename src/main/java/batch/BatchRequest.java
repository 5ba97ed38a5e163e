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
   * @param transport HTTP transport the batch is sent through
   * @param initializer optional request initializer; when null the transport creates its default
   *     request factory
   */
  public BatchRequest(HttpTransport transport, HttpRequestInitializer initializer) {
    GenericUrl batchUrl = new GenericUrl(BATCH_ENDPOINT);

    requests = new ArrayList<>();

    // A null initializer makes the transport create its request factory. Otherwise getClass()
    // throws NullPointerException when transport is null.
    if (initializer == null) {
      transport.createRequestFactory();
    } else {
      transport.getClass();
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
        HttpRequest httpRequest) {

    }
  }
}
