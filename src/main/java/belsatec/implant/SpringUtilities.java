package belsatec.implant;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid arrangement for containers with a SpringLayout.
 */
public class SpringUtilities
{
	/**
	 * Lays the first rows * cols children of parent out in a grid, row by row: each column as wide
	 * as its widest child, each row as high as its highest child, starting at (initialX, initialY)
	 * with xPad and yPad between cells; the parent's size follows the grid. The parent must use a
	 * SpringLayout.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
	{
		// Throws ClassCastException if the parent does not use a SpringLayout.
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++)
		{
			// Every cell of the column shares this one width spring, so the whole column resizes
			// together.
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
			{
				width = Spring.max(width, layout.getConstraints(cell(parent, r, c, cols)).getWidth());
			}
			for (int r = 0; r < rows; r++)
			{
				SpringLayout.Constraints constraints = layout.getConstraints(cell(parent, r, c, cols));
				constraints.setX(x);
				constraints.setWidth(width);
			}
			// A trailing xPad follows the last column too. For example, initialX 10, widths 50 and
			// 80, and xPad 5 give 10+50+5+80+5 = 150 as the east edge.
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++)
		{
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
			{
				height = Spring.max(height, layout.getConstraints(cell(parent, r, c, cols)).getHeight());
			}
			for (int c = 0; c < cols; c++)
			{
				SpringLayout.Constraints constraints = layout.getConstraints(cell(parent, r, c, cols));
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		// Tying SOUTH and EAST to the running sums makes the parent's size follow the grid,
		// trailing pads included.
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
	}

	private static Component cell(Container parent, int row, int col, int cols)
	{
		// Children are taken row by row: with 3 columns, row 1 column 2 is child 5. Fewer than
		// rows * cols children throws; extra children are left untouched.
		return parent.getComponent(row * cols + col);
	}
}
