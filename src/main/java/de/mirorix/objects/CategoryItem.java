/*
 * Converts a CatTree into a read-only tree of items built recursively from a synthetic root. Any
 * node with exactly one child is merged into that child, and the ids it drops are kept in
 * originalIds so findById still finds them. The tree can be searched by id or by name/tag,
 * flattened to its leaves, or read out as child ids and names for selection lists.
 */
package de.mirorix.objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryItem {

  String id;
  String name;
  String tag;
  String iconName;

  ArrayList<CategoryItem> children;

  List<String> originalIds;

  /**
   * Returns the direct child ids. When addAll is set, this node is not the root id "0" and it has
   * at least two children, its own id comes first as an "all" entry. Example: node "5" with
   * children "6" and "7" gives ["5","6","7"].
   */
  public ArrayList<String> getChildrenIds(boolean addAll) {
    ArrayList<String> id = new ArrayList<String>();
    if (addAll && hasId() && children.size() > 1) {
      id.add(getId());
    }
    for (int i = 0; i < children.size(); i++) {
      id.add(children.get(i).getId());
    }
    return id;
  }

  /**
   * Follows the same rule as getChildrenIds, so both lists line up index by index. The leading
   * entry is allstring joined to this node's name with a space.
   */
  public ArrayList<String> getChildrenNames(boolean addAll, String allstring) {
    ArrayList<String> name = new ArrayList<String>();
    if (addAll && hasId() && children.size() > 1) {
      name.add(allstring + " " + getName());
    }
    for (int i = 0; i < children.size(); i++) {
      name.add(children.get(i).getName());
    }
    return name;
  }

  /**
   * Calls equals on id, so id must be non-null. The literal matches ROOT_ID.
   */
  public boolean hasId() {
    return !id.equals("0");
  }

  boolean isRoot;

  public static final String ROOT_ID = "0";

  /**
   * Because of the merging, a root with a single child takes that child's id. In that case "0"
   * survives only in originalIds, and isRoot stays the reliable marker.
   */
  public CategoryItem(CatTree tree) {
    this(tree.createCategoryRoot());
    isRoot = true;
  }

  private CategoryItem(Category category) {
    this.id = category.getId();
    this.name = category.getName();
    this.tag = category.getTag();
    this.iconName = category.getIconName();

    this.children = new ArrayList<CategoryItem>();
    this.originalIds = new ArrayList<String>();

    // Children are built before the merge check, so each child is already merged.
    ArrayList<Category> cats = category.getCategory();
    if (cats != null) {
      for (int i = 0; i < cats.size(); i++) {
        Category item = cats.get(i);
        children.add(new CategoryItem(item));
      }
    }

    // a node with a single child is collapsed into that child, keeping its own id as an alias
    if (children.size() == 1) {
      // Ids are chained, so a run of single-child levels keeps every dropped id. Example: root "0"
      // → "12" → {A, B} becomes node "12" with originalIds ["0"]. iconName is not taken over, so
      // the merged node keeps its own icon.
      CategoryItem firstChild = children.get(0);
      originalIds.add(id);
      originalIds.addAll(firstChild.originalIds);
      this.id = firstChild.id;
      this.name = firstChild.name;
      this.tag = firstChild.tag;
      this.children = firstChild.children;
    }
  }

  /**
   * A node with children gives its direct child ids joined by commas, for example "6,7". A leaf
   * gives its own id.
   */
  public String getIdOrChildIds() {
    String ids = "";
    if (hasChildren()) {
      for (int i = 0; i < children.size(); i++) {
        if (!ids.equals("")) {
          ids += ",";
        }
        ids += children.get(i).getId();
      }
    } else {
      ids = id;
    }
    return ids;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getTag() {
    return tag;
  }

  public boolean hasIconName() {
    return iconName != null;
  }

  public String getIconName() {
    return iconName;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  public boolean hasChildren() {
    return getChildrenCount() > 0;
  }

  public int getChildrenCount() {
    return children.size();
  }

  public CategoryItem getChild(int i) {
    return children.get(i);
  }

  public boolean isRoot() {
    return isRoot;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Depth-first, checking the node before its children. Returns the first match, including matches
   * on merged ids, or null.
   */
  public CategoryItem findById(String id) {
    if (this.id.equals(id) || this.originalIds.contains(id)) {
      return this;
    } else {
      for (CategoryItem child : children) {
        CategoryItem result = child.findById(id);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findById. Ids dropped by merging are not searched here, only the
   * current name and tag.
   */
  public CategoryItem findByNameOrTag(String nameOrTag) {
    if ((name != null && name.equals(nameOrTag)) || (tag != null && tag.equals(nameOrTag))) {
      return this;
    } else {
      for (CategoryItem child : children) {
        CategoryItem result = child.findByNameOrTag(nameOrTag);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * A childless item is returned as its own single leaf. Otherwise leaves are listed left to
   * right.
   */
  public static List<CategoryItem> getLeaves(CategoryItem item) {
    List<CategoryItem> result = new ArrayList<CategoryItem>();
    addLeaves(item, result);
    return result;
  }

  private static void addLeaves(CategoryItem item, List<CategoryItem> list) {
    if (!item.hasChildren()) {
      list.add(item);
    } else {
      for (CategoryItem child : item.children) {
        addLeaves(child, list);
      }
    }
  }
}
