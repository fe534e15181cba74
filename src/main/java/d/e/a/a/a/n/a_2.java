package d.e.a.a.a.n;

/**
 * Receives the outcome of a signal collection.
 */
public interface a_2 {

    void onSignalsCollected(String signals);

    void onSignalsCollectionFailed(String error);
}
