package app.unit;

/**
 * A node of a floor's route graph: a spot in floor pixels where units walk, wait or use a
 * fixture, with the edges that join it to its neighbours. kind tells what the spot is: 0 a plain
 * walkway, 2 and 3 the outer and inner side of the door, 5 and 6 the spots inside and in front of
 * the elevator, 7 a spot that uses a fixture, 9 a waiting spot of a queue, 12 the doorstep
 * outside the door and 19 the street beyond it.
 */
public final class RouteNode
{
    public final int x;
    public final int y;
    public int kind;
    public RouteEdge[] edges;
    /** Index of this node in its graph, used by the path search. */
    int index;

    public RouteNode()
    {
        this(0, 0, 0);
    }

    public RouteNode(int x, int y, int kind)
    {
        edges = new RouteEdge[0];
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    /** The node at the other end of edge i. */
    final RouteNode neighbour(int i)
    {
        return edges[i].slots[0] == this ? edges[i].slots[1] : edges[i].slots[0];
    }
}
