package inc.infinity.deviceidentity;

/** Resource id namespace. */
public final class R {
    private R() {}
}
