package app.unit;

import app.game.GameState;
import app.model.Profile;
import app.model.Fixture;
import app.model.Product;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One square of a floor grid, and the fixture piece standing on it. The head cell of a piece
 * holds the Fixture, the units using it and its stock and takings; the other cells a piece covers
 * point at it through head. Spots where units stand to use the piece are route nodes in
 * nodes, joined to the walkway nodes in front of it (routePoints). Units wait in lanes (one per
 * spot: the elevator's landing, a register's line) and stand at the piece in occupants.
 */
public final class Cell
{
    public Room room;
    /** Place on the floor grid: row * size + col. */
    public int index;
    public int col;
    public int row;
    /** Screen position: left corner and middle line of the diamond. */
    public int x;
    public int y;
    /** Grid size of the piece (head cell), 1 x 1 otherwise. */
    public int width = 1;
    public int height = 1;
    /** Orientation 0-3: the piece faces row + 1, col - 1, row - 1, col + 1. */
    public int direction;

    public Fixture fixture;
    /** The fixture's behavior (0 and 1 shelves, 5 and 13 service spots, 7, 11 and 12 counters). */
    public int kind;
    /** 0 free floor, 1 covered by a piece, 2 wall. */
    public int state;
    /** 16 = blocked (closed by the player or an event). */
    public int status;
    public int flags;
    /** Stage of use: 0 idle, 7 serving, 11 released, 13 loading. */
    public int stage;

    public Cell head;
    public Vector children = new Vector();
    /** The customer being served at the piece, or null. */
    public Profile customer;
    /** The clothes item shown on the piece, or null. */
    public Product product;

    public Vector occupants = new Vector();
    public Vector queue = new Vector();
    public Vector reserved = new Vector();
    public Vector ratings = new Vector();
    public Vector[] lanes = new Vector[0];
    /** Spot nodes of the piece, and the walkway nodes in front of them. */
    public RouteNode[] nodes = new RouteNode[0];
    public RouteNode[] routePoints = new RouteNode[0];

    /** Setup countdown in frames; the piece is not ready while it runs. */
    public int timer;
    public int animFrame;
    public int speed = 1;
    public int balloonId = Integer.MAX_VALUE;
    public int balloonTime;
    public int step;
    public int stepCount = 1;
    public int duration;
    public int elapsed;
    public int serviceDuration;
    public boolean busy;
    public boolean running;
    public boolean serving;
    /** Pieces on display, room for them, service level and speed of the piece. */
    public int stock;
    public int capacity;
    public int level;
    public int rate;
    /** Filling of a service piece: what was put in, and what is left to give. */
    public int filled;
    public int remaining;
    /** Pieces ordered and not yet come, pieces of the next delivery, and hours until it (-1 none). */
    public int demand;
    public int quantity;
    public int eta = -1;
    /** Popularity: pieces sold over the last days. */
    public int rating;
    /** Units that asked for the product while it was out of stock. */
    public Vector markers = new Vector();
    /** All takings of the piece. */
    public int takings;
    /** Customers served at a counter, and the count and takings last shown on it. */
    public int servedCount;
    public int shownCount;
    public int shownTotal;
    public int sales;
    public int guests;
    /** Popups over the piece: kind (3 = sale), frames left, amount; entry 0 is shown. */
    public int[] popupKinds = new int[4];
    public int[] popupFrames = new int[4];
    public int[] popupAmounts = new int[4];
    /** Effects running on the piece: kind, remaining frames, amount. */
    private int[][] effects = new int[0][];
    private int[] saved;

    // ---------------------------------------------------------------- placement

    /**
     * Screen point of an offset from the piece's left corner given in the units of the Fixture
     * tables, which are laid out for cells of 60x30: scaled to the 24x12 cells of the grid.
     */
    public final int screenX(int dx)
    {
        return x + dx * 2 / 5;
    }

    public final int screenY(int dy)
    {
        return y + dy * 2 / 5;
    }

    /** Puts a fixture on this head cell with fresh stock, or clears it with null. */
    public final void setFixture(Fixture f)
    {
        fixture = f;
        kind = f == null ? 0 : f.behavior;
        state = f == null ? (row < 2 || col < 2 ? 2 : 0) : 1;
        if (f == null)
        {
            width = 1;
            height = 1;
            stock = 0;
            // a delivery under way went with the piece (GameScreen.swapCells)
            quantity = 0;
            eta = -1;
            lanes = new Vector[0];
            nodes = new RouteNode[0];
            routePoints = nodes;
            return;
        }
        // a shelf holds up to yieldMax pieces; other pieces hold capacity users
        capacity = Math.max(1, f.mode == 0 ? f.yieldMax : f.capacity);
        stock = 0;
        level = Math.max(1, f.level);
        rate = Math.max(1, f.refreshTime);
        remaining = 30;
        timer = Math.max(0, f.refreshTime) * 10;
        product = f.mode == 0 ? productFor(f) : null;
        lanes = new Vector[Math.max(1, f.kind == Room.ELEVATOR ? 2 : 1)];
        for (int i = 0; i < lanes.length; i++)
            lanes[i] = new Vector();
    }

    /**
     * The product a new shelf shows: of the products on sale whose kind fits the shelf's
     * (Fixture.slotLayer picks Product.extraB..extraE, -1 = does not fit), the one on the fewest
     * placed pieces, the first of them on a tie.
     */
    private static Product productFor(Fixture f)
    {
        GameState game = GameState.getInstance();
        Product best = null;
        int fewest = Integer.MAX_VALUE;
        for (int i = 0; game.products != null && i < game.products.length && f.slotLayer >= 0 && f.slotLayer < 4; i++)
        {
            Product product = game.products[i];
            if (product == null || !product.available || new int[] { product.extraB, product.extraC, product.extraD, product.extraE }[f.slotLayer] == -1)
                continue;
            int shown = 0;
            for (int j = 0; j < game.placedCells.size(); j++)
                shown += ((Cell) game.placedCells.elementAt(j)).product == product ? 1 : 0;
            if (shown < fewest)
            {
                best = product;
                fewest = shown;
            }
        }
        return best;
    }

    /** Makes this cell part of the piece headed by head. */
    final void attachTo(Cell piece)
    {
        head = piece;
        state = 1;
        piece.children.addElement(this);
    }

    /**
     * Moves this piece onto target: fixture, orientation, size, product and stock. With relink the
     * piece takes the grid cells it covers from target on (target is on a floor grid).
     */
    public final void moveTo(Cell target, boolean relink)
    {
        target.fixture = fixture;
        target.kind = kind;
        target.direction = direction;
        target.width = width;
        target.height = height;
        target.product = product;
        target.stock = stock;
        target.capacity = capacity;
        target.level = level;
        target.rate = rate;
        target.demand = demand;
        target.quantity = quantity;
        target.eta = eta;
        target.rating = rating;
        target.lanes = lanes;
        target.status = status;
        target.state = fixture == null ? target.state : 1;
        if (relink && target.room != null)
        {
            for (int r = target.row; r < target.row + target.height; r++)
            {
                for (int c = target.col; c < target.col + target.width; c++)
                {
                    Cell covered = target.room.cellAtGrid(c, r);
                    if (covered != null && covered != target && covered.head == null && covered.fixture == null)
                        covered.attachTo(target);
                }
            }
        }
    }

    /** Frees the grid cells this piece covers. */
    public final void detach()
    {
        for (int i = 0; i < children.size(); i++)
        {
            Cell child = (Cell) children.elementAt(i);
            child.head = null;
            child.state = child.row < 2 || child.col < 2 ? 2 : 0;
        }
        children.removeAllElements();
    }

    /** Drops every unit linked to this piece, sending them on. */
    public final void dismissUnits()
    {
        Vector all = new Vector();
        for (int i = 0; i < occupants.size(); i++)
            all.addElement(occupants.elementAt(i));
        for (int i = 0; i < queue.size(); i++)
            all.addElement(queue.elementAt(i));
        for (int i = 0; i < lanes.length; i++)
        {
            for (int j = 0; j < lanes[i].size(); j++)
                all.addElement(lanes[i].elementAt(j));
        }
        clearState();
        for (int i = 0; i < all.size(); i++)
            ((Unit) all.elementAt(i)).cancelOrders();
    }

    /** Forgets the product and the customer of the piece. */
    public final void clearOwner()
    {
        product = null;
        customer = null;
    }

    /** Empties the queues and lanes and puts the piece back to idle. */
    public final void clearState()
    {
        occupants.removeAllElements();
        queue.removeAllElements();
        reserved.removeAllElements();
        ratings.removeAllElements();
        for (int i = 0; i < lanes.length; i++)
            lanes[i].removeAllElements();
        stage = 0;
        serving = false;
        busy = false;
    }

    /** After a move: rebuilds the floor's routes and restarts the animation. */
    public final void refresh()
    {
        if (room != null)
            room.rebuild();
        resetAnimation();
    }

    /** Builds the spot nodes of a head cell in its floor's graph (called by Room.rebuild). */
    final void linkSpots(RouteNode[][] walk)
    {
        RouteGraph graph = room.graph;
        int fc = direction == 3 ? 1 : direction == 1 ? -1 : 0;
        int fr = direction == 0 ? 1 : direction == 2 ? -1 : 0;
        Vector spots = new Vector();
        Vector fronts = new Vector();
        int spotKind = fixture.kind == Room.ELEVATOR ? 5 : fixture.kind == Room.DOOR ? 2 : 7;
        for (int r = row; r < row + height; r++)
        {
            for (int c = col; c < col + width; c++)
            {
                int tr = r + fr;
                int tc = c + fc;
                if (tr < row || tr >= row + height || tc < col || tc >= col + width)
                {
                    Cell front = room.cellAtGrid(tc, tr);
                    RouteNode walkNode = front == null ? null : walk[tr][tc];
                    Cell here = room.cells[r][c];
                    RouteNode spot = graph.add((here.x + 12 + (walkNode == null ? here.x + 12 : walkNode.x)) / 2,
                            (here.y + (walkNode == null ? here.y : walkNode.y)) / 2, spotKind);
                    if (walkNode != null)
                    {
                        walkNode.kind = fixture.kind == Room.DOOR ? 3 : fixture.kind == Room.ELEVATOR ? 6
                                : walkNode.kind == 0 && (kind == 7 || kind == 11 || kind == 12) ? 9 : walkNode.kind;
                        graph.connect(spot, walkNode);
                        fronts.addElement(walkNode);
                    }
                    spots.addElement(spot);
                }
            }
        }
        nodes = new RouteNode[spots.size()];
        spots.copyInto(nodes);
        routePoints = new RouteNode[fronts.size()];
        fronts.copyInto(routePoints);
        if (routePoints.length == 0)
            routePoints = nodes;
        if (fixture.kind == Room.DOOR && nodes.length > 0)
        {
            // the doorstep outside the door (12): guests come in from it; one that reached the door from inside
            // heads from it out to the street (19) and leaves play there (Unit.chooseNextDestination)
            RouteNode gate = graph.add(2 * (x + 12) - nodes[0].x, 2 * y - nodes[0].y, 12);
            graph.connect(gate, nodes[0]);
            graph.connect(gate, graph.add(3 * (x + 12) - 2 * nodes[0].x, 3 * y - 2 * nodes[0].y, 19));
            routePoints = new RouteNode[] {gate};
        }
        if (lanes.length < nodes.length && fixture.kind != Room.ELEVATOR)
        {
            Vector[] grown = new Vector[nodes.length];
            for (int i = 0; i < grown.length; i++)
                grown[i] = i < lanes.length ? lanes[i] : new Vector();
            lanes = grown;
        }
    }

    // ---------------------------------------------------------------- units

    /** A unit reaches the piece: it stands at it while there is room, else it waits in line. */
    public final boolean enter(Unit unit)
    {
        leaveLanes(unit);
        if (occupants.contains(unit))
            return true;
        if (occupants.size() < Math.max(1, nodes.length))
        {
            queue.removeElement(unit);
            occupants.addElement(unit);
            return true;
        }
        if (!queue.contains(unit))
            queue.addElement(unit);
        return false;
    }

    public final boolean contains(Unit unit)
    {
        return occupants.contains(unit) || queue.contains(unit) || laneOf(unit) != -1;
    }

    /**
     * Lets a unit go, also one done with the piece (command 11, before it heads on): it leaves every
     * line and spot of the piece.
     */
    public final void release(Unit unit)
    {
        occupants.removeElement(unit);
        queue.removeElement(unit);
        reserved.removeElement(unit);
        ratings.removeElement(unit);
        leaveLanes(unit);
        admitNext();
        if (occupants.size() == 0)
            stage = 0;
    }

    /** The first unit in line steps up to the piece when a spot is free. */
    private void admitNext()
    {
        if (queue.size() > 0 && occupants.size() < Math.max(1, nodes.length))
        {
            occupants.addElement(queue.elementAt(0));
            queue.removeElementAt(0);
        }
    }

    /** The unit leaves the lanes (a unit with no target at the elevator's landing does not board). */
    public final void leaveLanes(Unit unit)
    {
        for (int i = 0; i < lanes.length; i++)
            lanes[i].removeElement(unit);
    }

    /** Whether the unit may take this piece: it is ready, open and not reserved for another. */
    public final boolean canTarget(Unit unit)
    {
        return isReady() && status != 16 && (reserved.size() == 0 || reserved.contains(unit));
    }

    /** The lane the unit waits in, or -1. */
    private int laneOf(Unit unit)
    {
        for (int i = 0; i < lanes.length; i++)
        {
            if (lanes[i].contains(unit))
                return i;
        }
        return -1;
    }

    /** The spot (index into nodes) kept for the unit: its lane, else its place at the piece. */
    public final int slotFor(Unit unit)
    {
        int i = laneOf(unit);
        if (i == -1)
            i = Math.max(0, occupants.indexOf(unit));
        return Math.min(i, nodes.length - 1);
    }

    /** Whether node is one of the piece's spots. */
    public final boolean hasSpot(RouteNode node)
    {
        return ArrayUtils.indexOf(nodes, node) != -1;
    }

    /** Index of node among the piece's spots, or -1. */
    public final int spotIndexOf(RouteNode node)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] == node)
                return i;
        }
        // a unit standing in front of a spot, where its walk to the piece ends, uses that spot
        for (int i = 0; i < routePoints.length && nodes.length > 0; i++)
        {
            if (routePoints[i] == node)
                return Math.min(i, nodes.length - 1);
        }
        return -1;
    }

    /** Customers already waiting at spot i: a unit finding more than the fixture's maxSlots there goes elsewhere. */
    public final int customersAt(int i)
    {
        return i >= 0 && i < lanes.length ? customersIn(lanes[i], lanes[i].size()) : 0;
    }

    /** Customers among the first end units of v (staff, role 1, are none). */
    private static int customersIn(Vector v, int end)
    {
        int n = 0;
        for (int i = 0; i < end; i++)
            n += ((Unit) v.elementAt(i)).role == 1 ? 0 : 1;
        return n;
    }

    /**
     * A unit lines up at spot i (the elevator's landing, a counter's line); returns how many customers
     * are ahead of it. A unit at the elevator with no goal (command 7) is leaving the floor: the car
     * takes it to where units leaving the floor head (Room.exit), when that is on a floor it stops at.
     */
    public final int use(int i, Unit unit)
    {
        // the door lets a unit through at once: it steps through (command 8) without lining up
        if (fixture.kind == Room.DOOR)
        {
            unit.removeCommand();
            return 0;
        }
        if (lanes.length == 0)
            return 0;
        if (fixture.kind == Room.ELEVATOR && unit.targetQueue.size() == 0 && room.exit != null && room.exit.room != room && room.exit.room.elevatorStops)
            unit.targetQueue.addElement(room.exit);
        Vector lane = lanes[Math.max(0, Math.min(i, lanes.length - 1))];
        if (!lane.contains(unit))
            lane.addElement(unit);
        busy = true;
        return customersIn(lane, lane.indexOf(unit));
    }

    /** A unit is done at spot i: it leaves the line and the piece, which idles once it is empty. */
    public final void finishUse(int i, Unit unit)
    {
        leaveLanes(unit);
        occupants.removeElement(unit);
        admitNext();
        if (occupants.size() == 0 && unitCount() == 0)
        {
            busy = false;
            stage = 0;
        }
    }

    /** Crowding of the piece: lower is better. */
    public final int priority()
    {
        return customerCount() * 10 + (status == 16 ? 1000 : 0);
    }

    /** The unit's place in lane, or -1. */
    public final int placeInLane(int lane, Unit unit)
    {
        return lane < lanes.length ? lanes[lane].indexOf(unit) : -1;
    }

    /** The balloon the piece shows to a unit that used it, or -1. */
    public final int balloon()
    {
        return balloonId == Integer.MAX_VALUE ? -1 : balloonId;
    }

    /** Units waiting in the lanes. */
    public final int unitCount()
    {
        int n = 0;
        for (int i = 0; i < lanes.length; i++)
            n += lanes[i].size();
        return n;
    }

    /** Customers waiting at the piece (in its lines or for a spot). */
    public final int customersWaiting()
    {
        int n = queue.size();
        // staff keeping a spot in a lane (role 1) are no customers
        for (int i = 0; i < lanes.length; i++)
            n += customersIn(lanes[i], lanes[i].size());
        return n;
    }

    /** Units ahead of unit: for staff standing at the piece, the staff before it; else those at the piece and ahead of it in line. */
    public final int countFor(Unit unit)
    {
        int i = occupants.indexOf(unit);
        if (i != -1)
            return i;
        i = queue.indexOf(unit);
        if (i != -1)
            return occupants.size() + i;
        int lane = laneOf(unit);
        return lane == -1 ? 0 : occupants.size() + lanes[lane].indexOf(unit);
    }

    /** Customers being served or waiting at the piece (staff standing at it are none). */
    public final int customerCount()
    {
        return customersIn(occupants, occupants.size()) + customersWaiting();
    }

    /** The customer at the front: the first in line who is no staff member, else the first waiting for a spot. */
    public final Unit frontUnit()
    {
        for (int i = 0; i < lanes.length; i++)
        {
            for (int j = 0; j < lanes[i].size(); j++)
            {
                if (((Unit) lanes[i].elementAt(j)).role != 1)
                    return (Unit) lanes[i].elementAt(j);
            }
        }
        return queue.size() > 0 ? (Unit) queue.firstElement() : null;
    }

    public final Unit getFirstOccupant()
    {
        return occupants.size() > 0 ? (Unit) occupants.firstElement() : null;
    }

    // ---------------------------------------------------------------- state

    /** Set up and not blocked. */
    public final boolean isReady()
    {
        return fixture != null && timer <= 0 && status != 16;
    }

    /** Ready, on a floor whose building is finished. */
    public final boolean isOpen()
    {
        return isReady() && (room == null || room.built || room.index <= 1);
    }

    /** In use: stocked, being served, or the event venue on the days it seats an event's guests. */
    public final boolean isActive()
    {
        return isReady() && (stock > 0 || serving || seatsEvent());
    }

    /** The event venue from its event's day until the event is over (Room.seatingEvent set). */
    private boolean seatsEvent()
    {
        return fixture != null && fixture.kind == 27 && room != null && room.seatingEvent != Integer.MAX_VALUE;
    }

    /** Ready with a spot free for a customer (staff standing at the piece take none). */
    public final boolean isFree()
    {
        return isReady() && customersIn(occupants, occupants.size()) < Math.max(1, nodes.length) && queue.size() == 0;
    }

    public final void setStage(int stage)
    {
        this.stage = stage;
        if (stage == 0 || stage == 11)
            busy = false;
    }

    public final void setStance(int stance)
    {
        setStage(stance);
        busy = stance != 0;
        animFrame = 0;
    }

    public final void setServing(boolean serving)
    {
        this.serving = serving;
    }

    public final void setRunning(boolean running)
    {
        this.running = running;
        if (!running)
            resetAnimation();
    }

    /**
     * Shows balloon id over the piece for delay + frames frames (a delay of MAX_VALUE counts as
     * none); a negative id hides it.
     */
    public final void showBalloon(int id, int delay, int frames)
    {
        balloonId = id < 0 ? Integer.MAX_VALUE : id;
        balloonTime = delay == Integer.MAX_VALUE ? frames : delay + frames;
    }

    public final void setTimer(int frames)
    {
        timer = frames;
    }

    /** Advances the service step counter; returns true once a step is done. */
    public final boolean tick()
    {
        elapsed++;
        if (duration > 0 && elapsed >= duration)
        {
            elapsed = 0;
            step = step % Math.max(1, stepCount) + 1;
            return true;
        }
        return false;
    }

    /** Once per frame: setup countdown, balloon, effects and animation. */
    public final void update()
    {
        updateStatic();
        for (int i = effects.length - 1; i >= 0; i--)
        {
            if (effects[i][1] != Integer.MAX_VALUE && --effects[i][1] <= 0)
                removeEffect(i);
        }
        if (popupFrames[0] > 0 && --popupFrames[0] == 0)
            popupKinds[0] = 0;
        if (running || busy)
            animFrame++;
        if (busy)
            tick();
    }

    /** Per-frame update of a piece on a floor not shown: only its countdowns run. */
    public final void updateStatic()
    {
        if (timer > 0)
            timer--;
        if (balloonTime > 0 && --balloonTime == 0)
            balloonId = Integer.MAX_VALUE;
        // Once no delivery is under way (it came or was dropped), nothing ordered is on its way.
        if (eta < 0)
            demand = 0;
        // a shelf's room grows by what items added to its fixture (item effect 12)
        if (fixture != null && fixture.mode == 0)
            capacity = Math.max(1, fixture.yieldMax + fixture.width);
    }

    /** Back to its idle look and counters; the units at it and in its lanes stay (they are told apart after a reset). */
    public final void reset()
    {
        resetAnimation();
        filled = 0;
        remaining = 30;
        effects = new int[0][];
    }

    public final void resetAnimation()
    {
        animFrame = 0;
        step = 0;
        elapsed = 0;
    }

    /** Animation frame: 0 idle, 1-3 cycling every 8 frames while running or in use. */
    public final int currentFrame()
    {
        return running || busy ? 1 + animFrame / 8 % 3 : 0;
    }

    /** A unit paid amount for using the piece: it is booked as the piece's takings. */
    public final void addTakings(int amount)
    {
        takings += amount;
        addSales(amount);
    }

    // ---------------------------------------------------------------- stock and takings

    /** How many pieces of stock a customer with that budget can buy here; the venue seats one at its event. */
    public final int quantityOf(int budget)
    {
        if (seatsEvent())
            return 1;
        int price = fixture == null ? 1 : Math.max(1, fixture.price);
        return Math.min(stock, budget <= 0 ? 0 : Math.max(1, budget / price));
    }

    /** A service piece gives amount of what it has left to give; returns what it could give. */
    public final int spend(int amount)
    {
        int given = Math.min(amount, Math.max(0, remaining));
        remaining -= given;
        return given;
    }

    /** Sells amount: takes it from the stock, counts the pieces as sales and books their price as takings. */
    public final int sell(int amount)
    {
        int sold = Math.min(amount, stock);
        stock -= sold;
        int money = sold * (fixture == null ? 0 : fixture.price);
        takings += money;
        addSales(sold);
        return money;
    }

    /**
     * What the piece earns per sale while it has stock: its price raised by its level, and with
     * bonus by the price effects (kind 12) running on it.
     */
    public final int income(boolean bonus)
    {
        if (fixture == null || stock <= 0)
            return 0;
        return priceFor(false) * computeLevel() + (bonus ? effectTotal(12) : 0);
    }

    /** Drops the order under way (the delivery could not be taken in). */
    public final void dropOrder()
    {
        demand = Math.max(0, demand - quantity);
        quantity = 0;
        eta = -1;
    }

    /** Shows a sale popup of amount over the piece and counts it. */
    public final void addSales(int amount)
    {
        sales += amount;
        rating += amount;
        for (int i = popupKinds.length - 1; i > 0; i--)
        {
            popupKinds[i] = popupKinds[i - 1];
            popupFrames[i] = popupFrames[i - 1];
            popupAmounts[i] = popupAmounts[i - 1];
        }
        popupKinds[0] = 3;
        popupFrames[0] = 15;
        popupAmounts[0] = amount;
    }

    public final void addGuests(int amount)
    {
        guests += amount;
        popupFrames[0] += amount;
    }

    /** A counter took count customers' payments of amount. */
    public final void addPayments(int count, int amount)
    {
        servedCount += count;
        takings += amount;
    }

    /** Orders amount pieces, arriving in hours. */
    public final void order(int amount, int hours)
    {
        demand += amount;
        quantity += amount;
        eta = hours;
    }

    /**
     * Service level: the fixture level raised by effects of kind 4, and by the items used on the
     * fixture (a level per 100000 of value, item effect 9, and per 10 of repair, effect 14), at least 1.
     */
    public final int computeLevel()
    {
        return Math.max(1, level + effectTotal(4) + (fixture == null ? 0 : fixture.worth / 100000 + fixture.depth / 10));
    }

    /**
     * Sort key of a piece for a customer: its level and appeal, with the appeal the items used on
     * the fixture added (item effects 11, 13 and 15), plus its stock if asked.
     */
    public final int getSortKey(boolean withStock)
    {
        if (fixture == null)
            return Integer.MIN_VALUE;
        return computeLevel() * 100 + fixture.score + fixture.bonus + fixture.posY + fixture.height + fixture.layer + (withStock ? stock : 0);
    }

    /** The fee a unit pays for using the piece; with bonus, raised by effects of kind 5. */
    public final int feeFor(boolean bonus)
    {
        int price = fixture == null ? 0 : fixture.price;
        return bonus ? price + price * effectTotal(5) / 10 : price;
    }

    /** Price of one piece of the product; with bonus, raised by the piece's level. */
    public final int priceFor(boolean bonus)
    {
        int price = fixture == null ? 0 : fixture.price;
        return bonus ? price + price * (computeLevel() - 1) / 10 : price;
    }

    /** The world effect a unit sets off by using the piece (fixture bonus A), 0 none. */
    public final int worldEffect()
    {
        return fixture == null ? 0 : fixture.bonusA;
    }

    /** The money a unit gets back from using the piece (fixture bonus B), 0 none. */
    public final int refund()
    {
        return fixture == null ? 0 : fixture.bonusB;
    }

    /** Appeal of the piece: stat 0, with all stat 2 added. */
    public final int appeal(boolean all)
    {
        return all ? stat(0) + stat(2) : stat(0);
    }

    /** Comfort of the piece for a customer of that health: stat 1 less a tenth of it. */
    public final int comfortFor(int health)
    {
        return Math.max(0, stat(1) - health / 10);
    }

    /** Raises stat kind by amount for the rest of the day. */
    public final void raiseStat(int kind, int amount)
    {
        addModifier(6 + kind, 24 * 60, amount);
    }

    /** Stat of the piece: fixture stat with what items raised it by (item effects 16-23), plus effects of kind 6 + i. */
    public final int stat(int i)
    {
        return fixture == null ? 0 : fixture.stats[i] + fixture.slotFlags[i] + effectTotal(6 + i);
    }

    /** Service levels of the piece (fixture stats 4-7), set against a character's stats I-L. */
    public final int getLevelI()
    {
        return stat(4);
    }

    public final int getLevelJ()
    {
        return stat(5);
    }

    public final int getLevelK()
    {
        return stat(6);
    }

    public final int getLevelL()
    {
        return stat(7);
    }

    public final int humanAttack()
    {
        return stat(0);
    }

    public final int humanDefense()
    {
        return stat(1);
    }

    public final int animalAttack()
    {
        return stat(2);
    }

    public final int animalDefense()
    {
        return stat(3);
    }

    /** What the piece adds to category i: its symbol count of that category while stocked. */
    public final int categoryValue(int i)
    {
        return fixture == null || i >= fixture.symbolCounts.length || stock <= 0 ? 0 : fixture.symbolCounts[i];
    }

    // ---------------------------------------------------------------- effects

    /** Adds an effect of kind for frames (MAX_VALUE = lasting). */
    public final void addEffect(int kind, int frames)
    {
        addModifier(kind, frames, 1);
    }

    public final void addModifier(int kind, int frames, int amount)
    {
        int[][] grown = new int[effects.length + 1][];
        System.arraycopy(effects, 0, grown, 0, effects.length);
        grown[effects.length] = new int[] {kind, frames, amount};
        effects = grown;
    }

    /** Applies an item effect: 0 restock, 1 finish setup, 2 unblock, other kinds last a day. */
    public final void applyEffect(int kind)
    {
        if (kind == 0)
            stock = capacity;
        else if (kind == 1)
            timer = 0;
        else if (kind == 2)
            status = 0;
        else
            addModifier(kind, 24 * 60, 1);
    }

    private int effectTotal(int kind)
    {
        int total = 0;
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i][0] == kind)
                total += effects[i][2];
        }
        return total;
    }

    private void removeEffect(int i)
    {
        int[][] shrunk = new int[effects.length - 1][];
        System.arraycopy(effects, 0, shrunk, 0, i);
        System.arraycopy(effects, i + 1, shrunk, i, effects.length - i - 1);
        effects = shrunk;
    }

    // ---------------------------------------------------------------- save

    /** Writes the piece on this cell: fixture kind (-1 for none or a covered cell) and state. */
    public final void write(OutputStream out) throws IOException
    {
        boolean isHead = fixture != null && head == null;
        kairo.android.util.StreamUtil.writeInt(out, isHead ? fixture.kind : -1);
        if (!isHead)
            return;
        int[] values = {direction, status, timer, filled, remaining, shownTotal, sales, guests, stock, capacity,
                level, rate, demand, quantity, eta, rating, takings, servedCount, product == null ? -1 : product.index};
        for (int i = 0; i < values.length; i++)
            kairo.android.util.StreamUtil.writeInt(out, values[i]);
    }

    /** Reads what write wrote; returns the fixture kind to place (-1 none). restore applies it. */
    final int read(InputStream in)
    {
        int fixtureKind = kairo.android.util.StreamUtil.readInt(in);
        if (fixtureKind < 0)
            return -1;
        saved = new int[19];
        for (int i = 0; i < saved.length; i++)
            saved[i] = kairo.android.util.StreamUtil.readInt(in);
        direction = saved[0];
        return fixtureKind;
    }

    /** After the piece was placed again on load: puts back its saved state. */
    final void restore()
    {
        int[] v = saved;
        status = v[1];
        timer = v[2];
        filled = v[3];
        remaining = v[4];
        shownTotal = v[5];
        sales = v[6];
        guests = v[7];
        stock = v[8];
        capacity = v[9];
        level = v[10];
        rate = v[11];
        demand = v[12];
        quantity = v[13];
        eta = v[14];
        rating = v[15];
        takings = v[16];
        servedCount = v[17];
        product = v[18] < 0 ? null : GameState.getInstance().products[v[18]];
        if (eta >= 0 && GameState.getInstance().orders.indexOf(this) == -1)
            GameState.getInstance().orders.addElement(this);
        saved = null;
    }
}
