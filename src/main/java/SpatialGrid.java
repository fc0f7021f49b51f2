public class SpatialGrid {

    // cells of side 1 << shift fixed units, enough to cover Bounds with its edge
    public static int shift;
    public static int cols, rows;
    public static GridCell[][] cells;

    public SpatialGrid(int cellShift) {
        shift = cellShift;
        cols = (Bounds.width << World.fixedShift >> shift) + 1;
        rows = (Bounds.height << World.fixedShift >> shift) + 1;
        cells = new GridCell[cols][rows];
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                cells[x][y] = new GridCell();
            }
        }
    }

    public static void insert(int x, int y, Agent body) {
        cells[x][y].add(body);
    }

    // nothing for a body that is not filed (-1)
    public static void remove(int x, int y, Agent body) {
        if (x >= 0 && y >= 0) {
            cells[x][y].remove(body);
        }
    }
}
