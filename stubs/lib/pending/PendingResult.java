// Stand-in for Urban Airship's PendingResult (the Airship SDK is not on Maven Central): holds a result
// that is set later.
package pending;

public class PendingResult<T> {
    private volatile T result;

    public void setResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
