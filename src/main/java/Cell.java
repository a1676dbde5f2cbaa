/**
 * One 3x3-tile block of the level map (Level.grid), at grid column col and row row.
 */
public final class Cell {
    /**
     * Block coordinates: one step is 3 tiles.
     */
    int col;
    int row;

    Cell(int col, int row) {
        this.col = col;
        this.row = row;
    }
}
