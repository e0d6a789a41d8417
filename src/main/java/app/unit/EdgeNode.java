package app.unit;

public final class EdgeNode {

    public int cost;
    public Stack[] slots;
    public int position;
    public int flags;

    public EdgeNode() {
        reset();
    }
    
    public EdgeNode(Stack pair, Stack pair2) {
        reset();
        slots[0] = pair;
        slots[1] = pair2;
    }

    private void reset() {
        // cost starts at Integer.MAX_VALUE. slots always has exactly two entries.
        cost = 0x7fffffff;
        slots = new Stack[2];
    }
}
