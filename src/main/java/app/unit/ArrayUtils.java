package app.unit;

/*
 * Helpers for objects that are stored in a plain array
 */

// ArrayUtils
public final class ArrayUtils {
    private ArrayUtils() { }

    /* clears the first entries of an array of objects
     */
    public static int clearFirst(Object[] array, int length) {

        for (int i = 0; i < length; i++)
            array[i] = null;

        return 0;

    }

    /* index of an object
     */
    public static int indexOf(Object[] array, Object item) {

        for (int i = 0; i < array.length; i++) {
            if (array[i] == item) 
                return i;
        }

        return -1;

    }

    /* changes an item in an array of objects (VERY CAREFUL)
    */
    public static int setAt(Object[] array, Object item, int size) {
        array[size] = item;
        return size + 1;
    }

    /* appends a value to the front of an array of ints
     */
    public static int[] prepend(int[] original, int value) {
        if (original.length >= 0) {
            int[] copy = new int[original.length + 1];
            copy[0] = value;
            System.arraycopy(original, 0, copy, 1, original.length);
            return copy;
        }
        return original;
    }
    
    

    // --------------------------------- append ----------------------------------

    public static RouteEdge[] append(RouteEdge[] original, RouteEdge item) {
        // Each overload allocates the copy with its own element type, so the cast of the Object[]
        // result back to that type succeeds.
        RouteEdge[] copy = new RouteEdge[original.length + 1];
        return (RouteEdge[]) append(original, copy, item);
    }

    public static Unit[] append(Unit[] original, Unit item) {
        Unit[] copy = new Unit[original.length + 1];
        return (Unit[]) append(original, copy, item);
    }
    
    public static Cell[] append(Cell[] original, Cell item) {
        Cell[] copy = new Cell[original.length + 1];
        return (Cell[]) append(original, copy, item);
    }
    
    public static RouteNode[] append(RouteNode[] original, RouteNode item) {
        RouteNode[] copy = new RouteNode[original.length + 1];
        return (RouteNode[]) append(original, copy, item);
    }


    /**
     * copy must be exactly one longer than original. The item goes into its last slot.
     */
    private static Object[] append(Object[] original, Object[] copy, Object item) {
        for (int i = 0; i < original.length; i++) {
            copy[i] = original[i];
        }
        copy[copy.length - 1] = item;
        return copy;
    }


    // ----------------------------------- remove --------------------------------
  
    /* removes an item from an array and shrinks it
     */
    public static int removeAndShrink(Object[] array, Object item, int size) {
        int i = indexOf(array, item);

        if (i != -1) {
            for (; i + 1 < size; i++) { // shift the following items left
                array[i] = array[i + 1];
            }
            size--;
            // Clears the vacated last slot so it keeps no stale reference.
            array[size] = null;
        }

        return size;
    }
     
    

    public static RouteEdge[] remove(RouteEdge[] original, RouteEdge item) {
        // As for units, an empty array is returned as is.
        if (original.length == 0)
            return original;
        return (RouteEdge[]) remove(original, 
                                   new RouteEdge[original.length - 1],
                                   item);
    }

    public static Unit[] remove(Unit[] original, Unit item) {
        // An empty array is returned as is, because an array of length -1 cannot be allocated.
        return original.length == 0 ? original : (Unit[]) remove(original, 
                                                                  new Unit[original.length - 1],
                                                                  item);
    }


    /**
     * When item is absent, this returns original itself rather than the copy.
     */
    private static Object[] remove(Object[] original, Object[] copy, Object item) {
        if (indexOf(original, item) != -1) {
            int newIndex = 0; // next free slot in the copy
            for (int i = 0; i < original.length; i++) {
                if (original[i] != item) {
                    copy[newIndex] = original[i];
                    newIndex++;
                }
            }
            return copy;
        }
        return original;
    }
    
}
