package app.unit;

import java.util.Vector;

/**
 * The route graph of one floor and its path finder. Nodes are RouteNode spots in floor pixels,
 * joined by RouteEdge edges whose cost is their length. findPath is a Dijkstra search; frameTotal
 * counts the searches of the current frame (the play screen resets it every frame).
 */
public final class RouteGraph
{
    public static int frameTotal;

    public RouteNode[] nodes;
    private int count;
    private int[] dist;
    private RouteNode[] from;
    private boolean[] done;

    public RouteGraph()
    {
        nodes = new RouteNode[16];
    }

    /** Drops every node, for a rebuild of the floor's routes. */
    public final void clear()
    {
        for (int i = 0; i < count; i++)
            nodes[i] = null;
        count = 0;
    }

    /** Adds a node, or returns the node already at (x, y). */
    public final RouteNode add(int x, int y, int kind)
    {
        RouteNode node = nodeAt(x, y);
        if (node != null && node.x == x && node.y == y)
        {
            if (kind != 0)
                node.kind = kind;
            return node;
        }
        node = new RouteNode(x, y, kind);
        if (count == nodes.length)
        {
            RouteNode[] grown = new RouteNode[count * 2];
            System.arraycopy(nodes, 0, grown, 0, count);
            nodes = grown;
        }
        node.index = count;
        nodes[count++] = node;
        return node;
    }

    /** Joins two nodes with an edge both ways, once. */
    public final RouteEdge connect(RouteNode a, RouteNode b)
    {
        if (a == null || b == null || a == b)
            return null;
        for (int i = 0; i < a.edges.length; i++)
        {
            if (a.neighbour(i) == b)
                return a.edges[i];
        }
        RouteEdge edge = new RouteEdge(a, b);
        edge.cost = Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
        edge.position = a.edges.length;
        a.edges = ArrayUtils.append(a.edges, edge);
        b.edges = ArrayUtils.append(b.edges, edge);
        return edge;
    }

    /** Removes every edge of a node, leaving it unreachable. */
    public final void isolate(RouteNode node)
    {
        while (node.edges.length > 0)
        {
            RouteEdge edge = node.edges[0];
            RouteNode other = node.neighbour(0);
            other.edges = ArrayUtils.remove(other.edges, edge);
            node.edges = ArrayUtils.remove(node.edges, edge);
        }
    }

    public final int size()
    {
        return count;
    }

    /** The node nearest to (x, y) (the one a unit standing there is on), or null in an empty graph. */
    public final RouteNode nodeAt(int x, int y)
    {
        RouteNode best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++)
        {
            int d = Math.abs(nodes[i].x - x) + 2 * Math.abs(nodes[i].y - y);
            if (d < bestDistance)
            {
                bestDistance = d;
                best = nodes[i];
            }
        }
        return best;
    }

    /** The nearest node that has edges, so a unit standing at (x, y) can walk on from it. */
    public final RouteNode nearestWaypoint(int x, int y)
    {
        RouteNode best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++)
        {
            int d = Math.abs(nodes[i].x - x) + 2 * Math.abs(nodes[i].y - y);
            if (nodes[i].edges.length > 0 && d < bestDistance)
            {
                bestDistance = d;
                best = nodes[i];
            }
        }
        return best != null ? best : nodeAt(x, y);
    }

    /** The first node of a kind, or null. */
    public final RouteNode find(int kind)
    {
        for (int i = 0; i < count; i++)
        {
            if (nodes[i].kind == kind)
                return nodes[i];
        }
        return null;
    }

    /**
     * Shortest path from start to target into out, target first and start last, so the caller
     * reads it from the end. With throughSpots false, the spots of fixtures, stairs, the elevator
     * and the gate other than the two ends are not walked through. Returns false when target cannot be reached.
     */
    public final boolean findPath(RouteNode start, RouteNode target, Vector out, boolean throughSpots)
    {
        out.removeAllElements();
        frameTotal++;
        if (start == null || target == null || count == 0)
            return false;
        // A node kept from before a rebuild of the floor stands for the new node at its place.
        if (start.index >= count || nodes[start.index] != start)
            start = nodeAt(start.x, start.y);
        if (target.index >= count || nodes[target.index] != target)
            target = nodeAt(target.x, target.y);
        if (dist == null || dist.length < count)
        {
            dist = new int[nodes.length];
            from = new RouteNode[nodes.length];
            done = new boolean[nodes.length];
        }
        for (int i = 0; i < count; i++)
        {
            dist[i] = Integer.MAX_VALUE;
            from[i] = null;
            done[i] = false;
        }
        dist[start.index] = 0;
        while (true)
        {
            RouteNode node = null;
            for (int i = 0; i < count; i++)
            {
                if (!done[i] && dist[i] != Integer.MAX_VALUE && (node == null || dist[i] < dist[node.index]))
                    node = nodes[i];
            }
            if (node == null)
                return false;
            if (node == target)
                break;
            done[node.index] = true;
            if (node != start && !throughSpots && !walkway(node))
                continue;
            for (int i = 0; i < node.edges.length; i++)
            {
                RouteNode next = node.neighbour(i);
                int d = dist[node.index] + node.edges[i].cost;
                if (!done[next.index] && d < dist[next.index])
                {
                    dist[next.index] = d;
                    from[next.index] = node;
                }
            }
        }
        for (RouteNode node = target; node != null; node = from[node.index])
            out.addElement(node);
        return true;
    }

    /** Walkway kinds: plain, both sides of the door, in front of the elevator, queue spots. */
    private static boolean walkway(RouteNode node)
    {
        return node.kind == 0 || node.kind == 2 || node.kind == 3 || node.kind == 6 || node.kind == 9;
    }
}
