package inc.infinity.memorypressure;

/** Resource id namespace. */
public final class R {
    private R() {}
}
