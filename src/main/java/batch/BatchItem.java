package batch;

/** Marker interface for items queued in a {@link BatchRequest}. */
public interface BatchItem<ResponseType, ErrorType> {

}
