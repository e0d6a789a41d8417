package app.unit;

import app.game.GameState;
import app.model.Fixture;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kairo.android.ui.Graphics;

/**
 * One floor of the store: a square grid of cells (cells[row][col]; rows and columns below 2 are
 * wall), the route graph its units walk on (graph), the special cells (elevator, stairs, door)
 * and the floor's construction and event state. Cells are 24x12 diamonds (a 10x10 floor is 240
 * wide): x is a cell's left corner and y its middle line, col + 1 steps (+12, +6) and row + 1
 * steps (-12, +6).
 */
public final class Room
{
    /** Floor names, by floor index. */
    public static final String[] names = {"B1", "1F", "2F", "3F", "4F", "5F", "6F", "7F"};
    /** Fixture kinds: stairs both ways (21; 22 up and 23 down are stairs too), elevator, door. */
    public static final int STAIRS = 21;
    public static final int ELEVATOR = 24;
    public static final int DOOR = 26;

    public int index;
    /** Floor type: index into GameState.floorTypes; types 10 and 11 have the larger grid. */
    public int type;
    public Cell[][] cells;
    public RouteGraph graph;

    /** The elevator cell, or null. */
    public Cell elevator;
    public Cell stairs;
    /** The door cell: customers come in and leave through it (ground floor). */
    public Cell entrance;
    /**
     * The door's two sides on the street, off the grid at the doorstep outside the door (null
     * without one): the way in, where an active guest steps in through the door, and the way out,
     * where a guest leaves play.
     */
    public Cell wayIn;
    public Cell wayOut;
    /**
     * Where a unit leaving the floor heads: the way out; on a floor without the door the way out on
     * the door's floor (a unit heading there takes the stairs or the elevator); else the stairs or the
     * elevator.
     */
    public Cell exit;
    /** The counter cell whose staff greet customers when the store opens, or null. */
    public Cell counter;
    /** The event venue piece (fixture kind 27), or null. */
    public Cell venue;
    /**
     * Head cells of every piece on the floor but the event venue (the door as its street side), and of
     * those a guest done with its list heads for at random (command 7).
     */
    private Cell[] pieces;
    public Cell[] wanderTargets;
    /** The spots leading to the floor above and to the floor below: a unit leaves by them and arrives on them from there. */
    public RouteNode upExit;
    public RouteNode downExit;
    public Cell[] spawnPoints;
    /** Free walkway nodes units wander to. */
    public RouteNode[] wanderNodes;
    /** The door's spots (null without the door): guests coming in walk to one, pass the door and step in (Unit command 5, 9, 8). */
    public RouteNode[] doorSpots;
    /** Nodes at the floor's entries and exits (door, stairs top, elevator front). */
    public RouteNode[] entryNodes;
    /** Passer-by lanes along the front of the ground floor: Vectors of nodes, first = end. */
    public Vector[] streetLanes;

    /** Two route rows of {claimed, place, x, y}; place MAX_VALUE = no route. */
    public int[][] routes;
    /** Seat grid of an event venue, shaped like StageEvent.table. */
    public boolean[][] seats;
    /** Seats taken at the event venue (Unit); the event runs once more than a third of its guests sat (GameScreen). */
    public int visitCount;

    /** Construction: built once finished; unlocked once bought. */
    public boolean built;
    public boolean unlocked;
    /** The elevator stops here (the floor has an elevator piece). */
    public boolean elevatorStops;
    public boolean active;
    public boolean open;
    public int phase;
    public int deadline;
    public int progress;
    public int capacity;
    /** StageEvent (stage event or campaign) running on this floor, MAX_VALUE = none. */
    public int eventIndex;
    /** The event the floor's venue seats guests for, from its day until close(); MAX_VALUE = none. */
    public int seatingEvent;
    /** The floor type's row of floor.txt (null before the tables are loaded). */
    public app.model.FloorType config;

    public Room()
    {
        this(0, 0);
    }

    public Room(int index, int type)
    {
        this.index = index;
        this.type = type;
        config = configFor(type);
        int size = type == 10 || type == 11 ? 10 : 8;
        cells = new Cell[size][size];
        for (int row = 0; row < size; row++)
        {
            for (int col = 0; col < size; col++)
            {
                Cell c = new Cell();
                c.room = this;
                c.row = row;
                c.col = col;
                c.index = row * size + col;
                c.x = 108 + (col - row) * 12;
                c.y = 100 + (col + row) * 6;
                c.state = row < 2 || col < 2 ? 2 : 0;
                cells[row][col] = c;
            }
        }
        routes = new int[2][4];
        for (int i = 0; i < 2; i++)
            routes[i][1] = Integer.MAX_VALUE;
        seats = new boolean[app.model.StageEvent.table.length][];
        for (int i = 0; i < seats.length; i++)
            seats[i] = new boolean[app.model.StageEvent.table[i].length];
        eventIndex = Integer.MAX_VALUE;
        seatingEvent = Integer.MAX_VALUE;
        rebuild();
    }

    /**
     * A build finished: the floor becomes the given floor type. When the grid size changes the
     * floor is laid anew (it has no pieces yet); otherwise its pieces stay.
     */
    public final void finishBuild(int type)
    {
        int size = type == 10 || type == 11 ? 10 : 8;
        if (size != cells.length)
        {
            Room fresh = new Room(index, type);
            cells = fresh.cells;
            for (int row = 0; row < size; row++)
            {
                for (int col = 0; col < size; col++)
                    cells[row][col].room = this;
            }
        }
        this.type = type;
        config = configFor(type);
        rebuild();
    }

    private static app.model.FloorType configFor(int type)
    {
        app.model.FloorType[] types = GameState.getInstance().floorTypes;
        return types != null && type >= 0 && type < types.length ? types[type] : null;
    }

    /** The cell at (col, row), or null off the grid. */
    public final Cell cellAtGrid(int col, int row)
    {
        return row < 0 || col < 0 || row >= cells.length || col >= cells[row].length ? null : cells[row][col];
    }

    /** The cell whose diamond holds the screen point (x, y): the head cell of a piece, or null. */
    public final Cell cellAt(int x, int y)
    {
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                Cell c = cells[row][col];
                if (c.state != 2 && Math.abs(x - c.x - 12) * 6 + Math.abs(y - c.y) * 12 <= 72)
                    return c.head != null ? c.head : c;
            }
        }
        return null;
    }

    /**
     * Puts a fixture on the grid with its head at (col, row), covering its width x height cells
     * (turned by direction), and rebuilds the route graph. Returns the head cell, or null when a
     * covered cell is wall, off the grid or taken.
     */
    public final Cell place(Fixture fixture, int col, int row, int direction)
    {
        int w = Math.max(1, direction % 2 == 0 ? fixture.maxX : fixture.maxY);
        int h = Math.max(1, direction % 2 == 0 ? fixture.maxY : fixture.maxX);
        for (int r = row; r < row + h; r++)
        {
            for (int c = col; c < col + w; c++)
            {
                Cell covered = cellAtGrid(c, r);
                if (covered == null || covered.state == 2 || covered.fixture != null || covered.head != null)
                    return null;
            }
        }
        Cell head = cells[row][col];
        head.direction = direction;
        head.setFixture(fixture);
        head.width = w;
        head.height = h;
        for (int r = row; r < row + h; r++)
        {
            for (int c = col; c < col + w; c++)
            {
                if (r != row || c != col)
                    cells[r][c].attachTo(head);
            }
        }
        rebuild();
        return head;
    }

    /**
     * Rebuilds the route graph and the special cells from the grid: a walkway node on each free
     * cell joined to its free neighbours, and spot nodes in front of each fixture.
     */
    public final void rebuild()
    {
        if (graph == null)
            graph = new RouteGraph();
        graph.clear();
        elevator = null;
        stairs = null;
        entrance = null;
        counter = null;
        venue = null;
        Vector spawns = new Vector();
        Vector heads = new Vector();
        RouteNode[][] walk = new RouteNode[cells.length][cells.length];
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                Cell c = cells[row][col];
                if (c.fixture == null)
                {
                    c.nodes = new RouteNode[0];
                    c.routePoints = c.nodes;
                }
                if (c.state != 2 && c.fixture == null && c.head == null)
                    walk[row][col] = graph.add(c.x + 12, c.y, 0);
            }
        }
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                if (walk[row][col] == null)
                    continue;
                if (col + 1 < cells.length)
                    graph.connect(walk[row][col], walk[row][col + 1]);
                if (row + 1 < cells.length)
                    graph.connect(walk[row][col], walk[row + 1][col]);
            }
        }
        Vector wander = new Vector();
        for (int i = 0; i < graph.size(); i++)
            wander.addElement(graph.nodes[i]);
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                Cell c = cells[row][col];
                if (c.fixture == null || c.head != null)
                    continue;
                c.linkSpots(walk);
                int kind = c.fixture.kind;
                // the event venue seats the event's guests alone (they head for it, GameScreen), no guest wanders to it
                if (kind != 27)
                    heads.addElement(c);
                if (kind == ELEVATOR)
                    elevator = c;
                else if (kind >= STAIRS && kind <= STAIRS + 2)
                    stairs = c;
                else if (kind == DOOR)
                    entrance = c;
                else if ((kind == 36 || kind == 37 || kind == 38) && counter == null)
                    counter = c;
                else if (kind == 27 && venue == null)
                    venue = c;
                if (kind == DOOR || c == stairs || kind == ELEVATOR)
                    spawns.addElement(c);
            }
        }
        // a floor without stairs offers its elevator as the way to the other floors
        if (stairs == null)
            stairs = elevator;
        if (spawns.size() == 0 && graph.size() > 0)
        {
            Cell c = cells[cells.length - 1][cells.length - 1];
            c.routePoints = new RouteNode[] {graph.nodeAt(c.x + 12, c.y)};
            c.nodes = c.routePoints;
            spawns.addElement(c);
        }
        // the elevator controller looks for waiting units only on floors the elevator serves
        elevatorStops = elevator != null;
        spawnPoints = new Cell[spawns.size()];
        spawns.copyInto(spawnPoints);
        pieces = new Cell[heads.size()];
        heads.copyInto(pieces);
        wayIn = doorSide(wayIn);
        wayOut = doorSide(wayOut);
        // a guest heading for the door (command 7) goes out by it, to the street, and leaves play there
        int door = ArrayUtils.indexOf(pieces, entrance);
        if (door != -1 && wayOut != null)
            pieces[door] = wayOut;
        entryNodes = new RouteNode[0];
        for (int i = 0; i < spawnPoints.length; i++)
        {
            for (int j = 0; j < spawnPoints[i].routePoints.length; j++)
                entryNodes = ArrayUtils.append(entryNodes, spawnPoints[i].routePoints[j]);
        }
        Cell arrival = stairs != null ? stairs : elevator != null ? elevator : spawnPoints[0];
        upExit = arrival.nodes.length > 0 ? arrival.nodes[0] : arrival.routePoints[0];
        downExit = arrival == stairs && stairs != elevator && arrival.nodes.length > 1 ? arrival.nodes[arrival.nodes.length - 1] : upExit;
        // route 0 leads to the floor's event venue, route 1 to where units arrive on the floor
        setRoute(0, venue != null && venue.nodes.length > 0 ? venue.nodes[0] : null);
        doorSpots = entrance != null ? entrance.nodes : null;
        setRoute(1, upExit);
        // units wander to these: not the node inside the door, where guests step in
        wanderNodes = new RouteNode[0];
        for (int i = 0; i < wander.size(); i++)
        {
            if (((RouteNode) wander.elementAt(i)).kind != 3)
                wanderNodes = ArrayUtils.append(wanderNodes, (RouteNode) wander.elementAt(i));
        }
        streetLanes = new Vector[0];
        if (entrance != null && entrance.routePoints.length > 0)
        {
            // the street along the front wall past the door, walked by passers-by from end to end
            RouteNode gate = entrance.routePoints[0];
            boolean alongRows = entrance.direction == 1 || entrance.direction == 3;
            int dx = alongRows ? -12 : 12;
            Vector lane = new Vector();
            RouteNode last = null;
            for (int k = -4; k <= 4; k++)
            {
                RouteNode node = k == 0 ? gate : graph.add(gate.x + k * dx, gate.y + k * 6, 0);
                graph.connect(last, node);
                lane.insertElementAt(node, 0);
                last = node;
            }
            streetLanes = new Vector[] {lane};
        }
        Room[] floors = GameState.getInstance().floors;
        for (int i = Math.max(0, index - 1); floors != null && i <= index + 1 && i < floors.length; i++)
        {
            if (floors[i] != null && floors[i] != this)
                floors[i].linkStairs(floors);
        }
        linkStairs(floors);
        for (int i = 0; floors != null && i < floors.length; i++)
        {
            if (floors[i] != null && floors[i] != this)
                floors[i].leaveBy(floors);
        }
        leaveBy(floors);
    }

    /** Sets tile: the way out of the store, on this floor or else on the door's floor. */
    private void leaveBy(Room[] floors)
    {
        exit = wayOut != null ? wayOut : entrance != null ? entrance : stairs != null ? stairs : elevator;
        for (int i = 0; entrance == null && floors != null && i < floors.length; i++)
        {
            if (floors[i] != null && floors[i].wayOut != null)
                exit = floors[i].wayOut;
        }
        if (exit == null && spawnPoints.length > 0)
            exit = spawnPoints[0];
    }

    /**
     * Stairs lead only to floors in use that have stairs: spot 0 of stairs both ways (21) leads up, the
     * others down; 22 goes up, 23 down. Units use them from these spots; stairs that lead nowhere are
     * left out of the pieces a wandering guest heads for.
     */
    private void linkStairs(Room[] floors)
    {
        wanderTargets = pieces;
        if (stairs == null || stairs == elevator || floors == null)
            return;
        int kind = stairs.fixture.kind;
        boolean up = kind != STAIRS + 2 && hasStairs(floors, index + 1);
        boolean down = kind != STAIRS + 1 && hasStairs(floors, index - 1);
        stairs.routePoints = new RouteNode[0];
        for (int i = 0; i < stairs.nodes.length; i++)
        {
            if (kind == STAIRS ? (i == 0 ? up : down) : up || down)
                stairs.routePoints = ArrayUtils.append(stairs.routePoints, stairs.nodes[i]);
        }
        if (stairs.routePoints.length > 0)
            return;
        stairs.routePoints = stairs.nodes;
        wanderTargets = new Cell[0];
        for (int i = 0; i < pieces.length; i++)
        {
            if (pieces[i] != stairs)
                wanderTargets = ArrayUtils.append(wanderTargets, pieces[i]);
        }
    }

    private static boolean hasStairs(Room[] floors, int i)
    {
        return i >= 0 && i < floors.length && floors[i] != null && floors[i].isInUse() && floors[i].stairs != null
                && floors[i].stairs != floors[i].elevator;
    }

    /** Sets up one side of the door at its street node (the same cell across rebuilds), or null. */
    private Cell doorSide(Cell side)
    {
        if (entrance == null || entrance.nodes.length == 0)
            return null;
        if (side == null)
            side = new Cell();
        side.room = this;
        side.col = entrance.col;
        side.row = entrance.row;
        side.index = entrance.index;
        side.x = entrance.x;
        side.y = entrance.y;
        side.direction = entrance.direction;
        side.fixture = entrance.fixture;
        side.kind = entrance.kind;
        side.state = 1;
        side.nodes = entrance.routePoints;
        side.routePoints = entrance.routePoints;
        return side;
    }

    private void setRoute(int i, RouteNode node)
    {
        boolean same = node != null && routes[i][2] == node.x && routes[i][3] == node.y;
        routes[i][0] = same ? routes[i][0] : 0;
        routes[i][1] = node == null ? Integer.MAX_VALUE : index;
        routes[i][2] = node == null ? 0 : node.x;
        routes[i][3] = node == null ? 0 : node.y;
    }

    /** The first node of a kind on this floor, or null. */
    public final RouteNode findWaypoint(int kind)
    {
        return graph.find(kind);
    }

    public final int routeCount()
    {
        int n = 0;
        for (int i = 0; i < routes.length; i++)
        {
            if (routes[i][1] != Integer.MAX_VALUE)
                n++;
        }
        return n;
    }

    /** Marks the route to (x, y) as taken. */
    public final void claim(int x, int y)
    {
        for (int i = 0; i < routes.length; i++)
        {
            if (routes[i][2] == x && routes[i][3] == y)
                routes[i][0] = 1;
        }
    }

    /** The route row leading to (x, y), or null. */
    public final int[] findRoute(int x, int y)
    {
        for (int i = 0; i < routes.length; i++)
        {
            if (routes[i][1] != Integer.MAX_VALUE && routes[i][2] == x && routes[i][3] == y)
                return routes[i];
        }
        return null;
    }

    /** Marks the seat nearest to (x, y) taken. */
    public final void takeSeat(int x, int y)
    {
        int[][][] table = app.model.StageEvent.table;
        int best = Integer.MAX_VALUE;
        int bi = -1;
        int bj = -1;
        RouteNode base = exit != null && exit.routePoints.length > 0 ? exit.routePoints[0] : graph.nodeAt(x, y);
        for (int i = 0; base != null && i < table.length; i++)
        {
            for (int j = 0; j < table[i].length; j++)
            {
                int d = Math.abs(base.x + table[i][j][0] - x) + Math.abs(base.y + table[i][j][1] - y);
                if (d < best)
                {
                    best = d;
                    bi = i;
                    bj = j;
                }
            }
        }
        if (bi >= 0)
            seats[bi][bj] = true;
    }

    public final void setPhase(int phase)
    {
        this.phase = phase;
        active = phase == 1 || phase == 2;
        // An event venue: 0 booked, 1 its day (guests come), 2 running, 3 over; the guests read it too.
        open = active;
        // from its day on the venue seats the event's guests (Unit, Profile read seatingEvent) until close()
        if (phase == 1)
            seatingEvent = eventIndex;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    /** The store opens: the event's seats are freed. */
    public final void freeSeats()
    {
        for (int i = 0; i < seats.length; i++)
            java.util.Arrays.fill(seats[i], false);
    }

    /** Closes an event venue: frees every seat and ends its term. */
    public final void close()
    {
        for (int i = 0; i < seats.length; i++)
        {
            for (int j = 0; j < seats[i].length; j++)
                seats[i][j] = false;
        }
        seatingEvent = Integer.MAX_VALUE;
        visitCount = 0;
        open = false;
    }

    /** Empties every queue and lane of every cell on this floor. */
    public final void clearRoom()
    {
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
                cells[row][col].clearState();
        }
        visitCount = 0;
    }

    /** The event held on this floor becomes that stage.txt id (Integer.MAX_VALUE: none, the term is over). */
    public final void setEvent(int kind)
    {
        eventIndex = kind;
        progress = 0;
    }

    /** Units standing, queued or riding at the cells of this floor. */
    public final int countUnits()
    {
        int n = 0;
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
                n += cells[row][col].unitCount() + cells[row][col].occupants.size();
        }
        return n;
    }

    /** Whether the floor takes in deliveries: its building is finished (B1 and 1F always are). */
    public final boolean isInUse()
    {
        return built || index <= 1;
    }

    /** Draws the floor tiles: free cells as outlined diamonds, wall cells left out. */
    public final void drawLayout(Graphics g)
    {
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                Cell c = cells[row][col];
                if (c.state == 2)
                    continue;
                g.setColor(c.fixture == null && c.head == null ? 0xD8C8A8 : 0xB8A888);
                g.drawLine(c.x, c.y, c.x + 12, c.y - 6);
                g.drawLine(c.x + 12, c.y - 6, c.x + 24, c.y);
                g.drawLine(c.x + 24, c.y, c.x + 12, c.y + 6);
                g.drawLine(c.x + 12, c.y + 6, c.x, c.y);
            }
        }
    }

    /** Marks blocked cells (status 16) and cells being set up over the furniture. */
    public final void drawOverlay(Graphics g)
    {
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                Cell c = cells[row][col];
                if (c.head == null && (c.status == 16 || c.timer > 0))
                {
                    g.setColor(c.status == 16 ? 0xE04040 : 0x40A0E0);
                    g.drawLine(c.x + 8, c.y - 3, c.x + 16, c.y + 3);
                    g.drawLine(c.x + 16, c.y - 3, c.x + 8, c.y + 3);
                }
            }
        }
    }

    /** Saves the floor's state and the pieces on its grid. */
    public final void write(OutputStream out) throws IOException
    {
        int[] head = {index, type, built ? 1 : 0, unlocked ? 1 : 0, phase, phase, deadline, progress,
                capacity, eventIndex, eventIndex, seatingEvent, visitCount};
        for (int i = 0; i < head.length; i++)
            kairo.android.util.StreamUtil.writeInt(out, head[i]);
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
                cells[row][col].write(out);
        }
    }

    /** Reads what write wrote; pieces are placed again from their saved fixture kinds. */
    public final void read(InputStream in)
    {
        int[] head = new int[13];
        for (int i = 0; i < head.length; i++)
            head[i] = kairo.android.util.StreamUtil.readInt(in);
        Room fresh = new Room(head[0], head[1]);
        cells = fresh.cells;
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
                cells[row][col].room = this;
        }
        index = head[0];
        type = head[1];
        built = head[2] == 1;
        unlocked = head[3] == 1;
        phase = head[5];
        open = phase == 1 || phase == 2;
        deadline = head[6];
        progress = head[7];
        capacity = head[8];
        eventIndex = head[10];
        seatingEvent = head[11];
        visitCount = head[12];
        GameState world = GameState.getInstance();
        for (int row = 0; row < cells.length; row++)
        {
            for (int col = 0; col < cells[row].length; col++)
            {
                int kind = cells[row][col].read(in);
                if (kind >= 0)
                {
                    Cell head2 = place(world.fixtures[kind], col, row, cells[row][col].direction);
                    if (head2 != null)
                        head2.restore();
                }
            }
        }
        rebuild();
    }
}
