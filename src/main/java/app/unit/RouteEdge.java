/*
 * Links two RouteNodes held in slots[0] and slots[1]; a new edge starts with cost
 * Integer.MAX_VALUE.
 */
package app.unit;

public final class RouteEdge {

    public int cost;
    public RouteNode[] slots;
    public int position;
    public int flags;

    public RouteEdge() {
        reset();
    }
    
    public RouteEdge(RouteNode pair, RouteNode pair2) {
        reset();
        slots[0] = pair;
        slots[1] = pair2;
    }

    private void reset() {
        cost = Integer.MAX_VALUE;
        slots = new RouteNode[2];
    }
}
