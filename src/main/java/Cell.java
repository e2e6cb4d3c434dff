/**
 * A tile position in the level grid. The default (-1, -1) is invalid.
 */
public class Cell {

	public int col;

	public int row;


	public Cell(final Cell c) {
		this.copyFrom(c);
	}

	/**
	 * Creates a cell at the given column and row.
	 * 
	 * @param col
	 * @param row
	 */
	public Cell(final int col, final int row) {
		this.col = col;
		this.row = row;

	}

	public Cell() {
		this.col = -1;
		this.row = -1;
	}

	/**
	 * Only negative values are rejected; there is no upper bound check.
	 */
	public boolean isValid() {
		return ((col >= 0) && (row >= 0));
	}

	// EQUALS
	// /////////////////////////////////////////////////////////
	public boolean equals(final Object cell) {
		if (cell == null)
			return false;
		else if (this == cell)
			return true;
		else if (!(cell instanceof Cell))
			return false;
		else {
			return (((Cell) cell).col == col) && (((Cell) cell).row == row);
		}

	}

	/**
	 * Equal cells give equal hashes, though distinct cells can collide.
	 */
	public int hashCode() {
		return col * 255 + row;
	}

	/**
	 * 
	 * @param c
	 *            copies the contents of the parameter cell into the cell.
	 */
	public void copyFrom(final Cell c) {
		this.col = c.col;
		this.row = c.row;

	}
}
