package app.tree;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.messagecategory.CategoryFragment;
import app.session.Category;
import hk.gov.solvalia.ogcmn.R;

import java.util.ArrayList;

/**
 * One category in the category screen: its children, its selection value (1 all selected, 2 none,
 * 3 some) and its row view. A leaf keeps its selection in its category's value as "T" or "F".
 */
public class TreeNode {

    private final Category category;
    private ArrayList<TreeNode> children = null;
    private byte value = 0;
    private boolean expanded = false;
    private View view = null;

    public TreeNode(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    /** Null while the node has no children. */
    public ArrayList<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<TreeNode>();
        }
        children.add(child);
    }

    public byte getValue() {
        return value;
    }

    public void setValue(CategoryFragment fragment, byte value, boolean hasChildren) {
        this.value = value;
        if (!hasChildren) {
            category.value = value == 1 ? "T" : "F";
        }
        refreshView(fragment);
    }

    /** A value kept from before a restore; apply() builds on it. */
    public void setSavedValue(byte value) {
        this.value = value;
        if (children == null) {
            category.value = value == 1 ? "T" : "F";
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void toggleExpanded(CategoryFragment fragment) {
        expanded = !expanded;
        refreshView(fragment);
    }

    public View getView() {
        return view;
    }

    /**
     * Takes the node's value from its category (a leaf) or from its children (a group, whose
     * children are applied first), and builds its row with the children's rows inside.
     */
    public void apply(CategoryFragment fragment) {
        if (children != null) {
            byte childValues = 0;
            for (TreeNode child : children) {
                childValues |= child.getValue();
            }
            value = childValues;
        } else {
            value = "T".equals(category.value) ? (byte) 1 : (byte) 2;
        }

        if (view == null) {
            view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.category_item, null, false);
            ((TextView) view.findViewById(R.id.category_name)).setText(category.name);
            ((TextView) view.findViewById(R.id.category_description)).setText(category.description);
            View row = view.findViewById(R.id.category_row);
            row.setTag(category.id);
            row.setOnClickListener(fragment.getCategoryClickListener());
            ImageView expandView = view.findViewById(R.id.category_expand);
            if (children != null) {
                expandView.setTag(category.id);
                expandView.setOnClickListener(fragment.getExpandClickListener());
                ViewGroup container = view.findViewById(R.id.category_children);
                for (TreeNode child : children) {
                    container.addView(child.getView());
                }
            } else {
                expandView.setVisibility(View.INVISIBLE);
            }
        }
        refreshView(fragment);
    }

    public void refreshView(CategoryFragment fragment) {
        if (view != null) {
            ((ImageView) view.findViewById(R.id.category_state)).setImageBitmap(fragment.getStateBitmap(value));
            if (children != null) {
                ((ImageView) view.findViewById(R.id.category_expand)).setImageBitmap(
                        expanded ? fragment.getExpandBitmap() : fragment.getCollapseBitmap());
                view.findViewById(R.id.category_children).setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }
    }
}
