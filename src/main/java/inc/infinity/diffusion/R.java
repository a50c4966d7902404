package inc.infinity.diffusion;

/** Resource id namespace for the diffusion module. */
public final class R {
    private R() {}
}
