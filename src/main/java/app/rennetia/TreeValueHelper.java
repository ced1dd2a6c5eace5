/*
 * Builds and maintains a category tree for a selection screen. buildTree recursively creates
 * TreeNode objects from the category database, registering each by id in a nodes map and by depth
 * in a levels map. applyNodeStates restores saved values and expansion, traverseAndSetValues
 * applies nodes level by level from the deepest up, and applyValueRecursively and
 * updateParentValue push a changed value down to descendants and up to ancestors, recording each
 * change in a values map keyed by category id.
 */
package app.rennetia;

import android.content.Context;
import android.text.TextUtils;

import api.MessageJson;

import app.db.CategoryDatabase;
import logging.AppLog;
import app.messagecategory.CategoryFragment;
import app.session.Category;
import app.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class TreeValueHelper {

	/**
	 * Empty custom data, or custom data with no extractable criteria, counts as a match. Otherwise
	 * the criteria must be a category id present in the database.
	 */
	public static boolean matchesCriteria(Context context, String customData) {
		boolean hasMatch = false;
		
		if (TextUtils.isEmpty(customData)) {
			hasMatch = true;
		} else {
			String criteria = MessageJson.extractCriteria(customData);
			if (TextUtils.isEmpty(criteria)) {
				hasMatch = true;
			} else {
				hasMatch = CategoryDatabase.getInstance(context).contains(criteria);
			}
		}
		return hasMatch;
	}
	
	/**
	 * A node enters nodesMap before its children are built, so each child finds its parent there;
	 * a category whose parent id is not in the map stays unattached. Only type "X" categories load
	 * children from the database, each one level deeper.
	 */
	public static void buildTree(Context context,
			HashMap nodesMap,
			HashMap levelsMap,
			Category cw, Integer level) {
		// build the tree node
		TreeNode node = new TreeNode(cw);
		nodesMap.put(cw.id, node);
		
		if (!TextUtils.isEmpty(cw.parent)) {
			// has parent, add myself to parent's children list
			TreeNode parent = (TreeNode) nodesMap.get(cw.parent);
			if (parent != null) {
				parent.addChild(node);
			}
		}
		
		ArrayList levels = (ArrayList) levelsMap.get(level);
		if (levels == null) {
			levels = new ArrayList<TreeNode>();
			levelsMap.put(level, levels);
		}
		levels.add(node);

		if ("X".equals(cw.type)) {
			// is a non leaf node
			// build its children nodes recursively
			List<Category> children = (List<Category>) CategoryDatabase.getInstance(context).getCategoriesByParent(cw.id);
			for (Category child : children) {
				buildTree(context, nodesMap, levelsMap, child, level + 1);
			}
		}
	}
	
	/**
	 * Sets one value on the node and every descendant, passing whether each has children, and
	 * records each in valuesMap.
	 */
	public static void applyValueRecursively(CategoryFragment fragment,
			HashMap valuesMap,
			TreeNode node, byte value) {
		ArrayList<TreeNode> children = node.getChildren();
		node.setValue(fragment, value, children != null);
		valuesMap.put(node.getCategory().id, value);
		
		if (children != null) {
			for (TreeNode child : children) {
				applyValueRecursively(fragment, valuesMap, child, value);
			}
		}
	}

	/**
	 * Expects Integer keys; an empty map returns -1.
	 */
	public static Integer maxKey(HashMap map) {
		Set<Integer> keys = map.keySet();
		Integer max = -1;
		for (Integer key : keys) {
			if (key > max) {
				max = key;
			}
		}
		return max;
	}
	
	/**
	 * 1 becomes 2 and every other value becomes 1, including 0 and 2.
	 */
	public static byte flipValue(byte newValue) {
		return newValue == 1 ? (byte) 2 : (byte) 1;
	}

	/**
	 * Ids missing from nodesMap are ignored; values go through setSavedValue rather than setValue.
	 */
	public static void applyNodeStates(HashMap nodesMap, HashMap nodesValueMap, HashMap nodesExpandMap) {
		if (nodesMap != null && nodesMap.size() > 0) {
			// Apply node values
			if (nodesValueMap != null && nodesValueMap.size() > 0) {
				Set<String> categoryIds = nodesValueMap.keySet();
				for (String categoryId : categoryIds) {
					TreeNode node = (TreeNode) nodesMap.get(categoryId);
					if(node != null) {
						byte value = ((Byte) nodesValueMap.get(categoryId)).byteValue();
						node.setSavedValue(value);
					}
				}
			}

			// Apply node expand state
			if (nodesExpandMap != null && nodesExpandMap.size() > 0) {
				Set<String> categoryIds = nodesExpandMap.keySet();
				for (String categoryId : categoryIds) {
					TreeNode node = (TreeNode) nodesMap.get(categoryId);
					if(node != null) {
						boolean expand = ((Boolean) nodesExpandMap.get(categoryId)).booleanValue();
						node.setExpanded(expand);
					}
				}
			}
		}
	}
	
	/**
	 * Applies levels from curLvl down to 1 by recursion, so level 0 is never applied; for curLvl 3
	 * the order is 3, 2, 1.
	 */
	public static void traverseAndSetValues(CategoryFragment fragment, HashMap levelsMap, Integer curLvl) {
		int lvl = curLvl;		
		if (lvl > 0) {
			ArrayList levels = (ArrayList) levelsMap.get(lvl);
			for (Object n : levels) {
				AppLog.logger.debug(TreeValueHelper.class, "traverseAndSetTreeValues cw.id = " + ((TreeNode) n).getCategory().id + " @ " + lvl);
				((TreeNode) n).apply(fragment);
			}

			lvl--;
			
			traverseAndSetValues(fragment, levelsMap, lvl);
		}

	}
	
	/**
	 * The parent's value is the bitwise OR of all its children's values, so children holding 1 and
	 * 2 give 3. The parent and valuesMap are updated, and the walk moves upward, only when this
	 * differs from the parent's current value; it stops at a node with no parent id.
	 */
	public static void updateParentValue(CategoryFragment fragment,
			HashMap nodesMap,
			HashMap valuesMap,
			TreeNode curNode) {
		
		TreeNode parent = null;
		String pId = curNode.getCategory().parent;
		if(!TextUtils.isEmpty(pId)) {
			parent = ((TreeNode)nodesMap.get(pId)); // get my parent node
			
			// re-calculate my parent's state bit from my siblings
			ArrayList<TreeNode> children = parent.getChildren();
			byte currentParentValue = 0;
			
			if(children != null) {
				int size = children.size();
				for (int i = 0; i < size; i++) {
					TreeNode sibling = children.get(i);
					AppLog.logger.debug(TreeValueHelper.class, "updateParentValue sibling = " + sibling.getCategory().id + " value = " + sibling.getValue());
					// combine and eventually will know who the parent's state should be
					currentParentValue |= sibling.getValue();
				}
				
				AppLog.logger.debug(TreeValueHelper.class, "updateParentValue node = " + curNode.getCategory().id + " currentParentValue = " + currentParentValue);
				//save parent's latest value
				//Check if parent value changed. If changed, save and continue backward
				if(parent.getValue() != currentParentValue) {
					parent.setValue(fragment, currentParentValue, true);
					valuesMap.put(parent.getCategory().id, currentParentValue);
					
					updateParentValue(fragment, nodesMap, valuesMap, parent);
				}
			}
		}
	}
}
