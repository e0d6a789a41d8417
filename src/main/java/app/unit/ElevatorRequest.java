package app.unit;

import app.model.Player;

public final class ElevatorRequest {

    private Unit car;
    public Player stop;
    public int fromFloor;
    public int toFloor;


    /**
     * Plain holder of one trip from fromFloor to toFloor, with each field stored as given.
     */
    public ElevatorRequest(Unit unit_new, Player ev_new, int fromFloor_new, int toFloor_new) {
        car       = unit_new;
        stop      = ev_new;
        fromFloor = fromFloor_new;
        toFloor   = toFloor_new;
    }
}
