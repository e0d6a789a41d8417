package app.unit;

public final class EdgeNode {

    public int cost;
    public LoaderK[] slots;
    public int position;
    public int flags;

    public EdgeNode() {
        reset();
    }
    
    public EdgeNode(LoaderK pair, LoaderK pair2) {
        reset();
        slots[0] = pair;
        slots[1] = pair2;
    }

    private void reset() {
        // cost starts at Integer.MAX_VALUE. slots always has exactly two entries.
        cost = 0x7fffffff;
        slots = new LoaderK[2];
    }
}
