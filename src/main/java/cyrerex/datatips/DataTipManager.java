package cyrerex.datatips;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Data tips: when the mouse rests on a list, table or tree cell whose content does not fit in
 * the cell, the full text is shown as the component's tool tip. Cells that fit show no tip.
 */
public class DataTipManager {

    private static DataTipManager m_Instance;

    private DataTipManager() {
    }

    /** The one manager of the application */
    public static synchronized DataTipManager get() {
        // Created lazily; synchronized, so only one manager is ever made.
        if (m_Instance == null) {
            m_Instance = new DataTipManager();
        }
        return m_Instance;
    }

    public void register(JList list) {
        install(list);
    }

    public void register(JTable table) {
        install(table);
    }

    public void register(JTree tree) {
        install(tree);
    }

    private void install(final JComponent comp) {
        // Registration makes Swing show whatever tip text the listener below sets while the mouse
        // rests on the component.
        ToolTipManager.sharedInstance().registerComponent(comp);
        comp.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Recomputed on every mouse move, so the tip follows the cell under the pointer;
                // null removes the tip wherever the cell fits.
                comp.setToolTipText(getDataTip(comp, e.getPoint()));
            }
        });
    }

    /**
     * The full text of the cell under the point when the rendered cell is wider than the cell's
     * room, else null.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    String getDataTip(JComponent comp, Point p) {
        Component rendered = null;
        Rectangle cell = null;
        if (comp instanceof JTable) {
            JTable table = (JTable) comp;
            int row = table.rowAtPoint(p);
            int col = table.columnAtPoint(p);
            if (row < 0 || col < 0) {
                return null;
            }
            TableCellRenderer r = table.getCellRenderer(row, col);
            // prepareRenderer sets up the renderer with the cell's value, selection and focus,
            // just as when the table paints it.
            rendered = table.prepareRenderer(r, row, col);
            // With false, the rectangle leaves out the intercell spacing and gives the room the
            // renderer actually has.
            cell = table.getCellRect(row, col, false);
        } else if (comp instanceof JList) {
            JList list = (JList) comp;
            int index = list.locationToIndex(p);
            if (index < 0) {
                return null;
            }
            cell = list.getCellBounds(index, index);
            // locationToIndex also answers for points in the empty space below the last cell, so
            // the bounds check keeps empty space from showing a tip.
            if (cell == null || !cell.contains(p)) {
                return null;
            }
            ListCellRenderer r = list.getCellRenderer();
            // Rendered unselected and unfocused, since only the text and preferred width are used.
            rendered = r.getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
        } else if (comp instanceof JTree) {
            JTree tree = (JTree) comp;
            TreePath path = tree.getPathForLocation(p.x, p.y);
            if (path == null) {
                return null;
            }
            int row = tree.getRowForPath(path);
            cell = tree.getPathBounds(path);
            rendered = tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(),
                    tree.isRowSelected(row), tree.isExpanded(row), tree.getModel().isLeaf(path.getLastPathComponent()), row, false);
            // A tree row may reach to the right edge of the visible area only.
            Rectangle visible = tree.getVisibleRect();
            // The room runs from the node's left edge to the visible right edge and is never
            // negative; for example, cell.x 40 in a view ending at 200 gives 160.
            cell = new Rectangle(cell.x, cell.y, Math.max(0, visible.x + visible.width - cell.x), cell.height);
        }
        if (rendered == null || cell == null) {
            return null;
        }
        // A preferred width greater than the room means the cell shows its text cut short.
        if (rendered.getPreferredSize().width <= cell.width) {
            return null;
        }
        if (rendered instanceof JLabel) {
            String text = ((JLabel) rendered).getText();
            // Only label renderers give a text; a null or empty text yields no tip.
            return (text == null || text.length() == 0) ? null : text;
        }
        return null;
    }
}
