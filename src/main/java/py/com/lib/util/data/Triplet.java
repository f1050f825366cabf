package py.com.lib.util.data;

/**
 * Terna de valores.
 */
public class Triplet<A, B, C> extends Pair<A, B> {

    /**
     * The first two values stay in Pair, so a Triplet can be passed wherever a Pair is expected.
     */
    private final C third;

    public Triplet(A first, B second, C third) {
        super(first, second);
        this.third = third;
    }

    public C getThird() {
        return third;
    }
}
