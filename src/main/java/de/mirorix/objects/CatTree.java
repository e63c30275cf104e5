/*
 * Wraps a two-level list of Category objects and finds entries in it by name, tag or id. Positions
 * are pairs of indexes, with -1 meaning "no sub-level". getPositionInTree produces them, and
 * getCategoryId and getCategoryNameById turn them back into ids or names. createCategoryRoot wraps
 * the list under a synthetic root node with id "0".
 */
package de.mirorix.objects;

import de.mirorix.utils.Log;

import java.util.ArrayList;

public class CatTree {

  private ArrayList<Category> category;

  public ArrayList<Category> getCategory() {
    return category;
  }

  public void setCategory(ArrayList<Category> category) {
    this.category = category;
  }

  /**
   * The root shares this tree's list rather than copying it, so later changes to the list show
   * through the root.
   */
  public Category createCategoryRoot() {
    Category root = new Category();
    root.setId("0");
    root.setName("");
    root.setTag("root");
    root.setCategory(getCategory());
    return root;
  }

  /**
   * Returns {subIndex, topIndex}, or {-1, -1} when nothing matches. A top-level hit is recorded as
   * {-1, i}, but the scan goes on: a later top-level hit overwrites it, and the first sub-level
   * hit returns at once. Passing null for nameOrTag leaves only the id test, because equals(null)
   * is false.
   */
  public int[] getPositionInTree(String nameOrTag, String id) {
    int[] tmp = new int[] { -1, -1 };
    if (getCategory() != null) {
      Log.e(CatTree.class, "getPositionInTree(): looking for " + nameOrTag + " " + id
          + ", cats.length = " + getCategory().size());
      for (int i = 0; i < getCategory().size(); i++) {
        Category c = getCategory().get(i);
        if (c == null) {
          continue;
        }
        if (c.getName() != null && c.getName().equals(nameOrTag) || c.getTag() != null
            && c.getTag().equals(nameOrTag) || c.getId() != null && c.getId().equals(id)) {
          tmp[0] = -1;
          tmp[1] = i;
          Log.d(CatTree.class, "getPositionInTree, found in level one " + tmp[0] + ", " + tmp[1]);
        }
        if (c.getCategory() != null) {
          for (int j = 0; j < c.getCategory().size(); j++) {
            Category subCat = c.getCategory().get(j);
            if (subCat == null) {
              continue;
            }
            if ((subCat.getName() != null && subCat.getName().equals(nameOrTag))
                || (subCat.getTag() != null && subCat.getTag().equals(nameOrTag))
                || (subCat.getId() != null && subCat.getId().equals(id))) {
              tmp[0] = j;
              tmp[1] = i;
              return tmp;
            }
          }
        }
      }
    }
    return tmp;
  }

  /**
   * position0 is the top-level index and position1 the sub-level index. A pair (-1, k) is shifted
   * to mean top-level k, so getCategoryId(-1, 3) returns the id of top-level entry 3. Out-of-range
   * indexes or null lists are caught, and the method returns null.
   */
  public String getCategoryId(int position0, int position1) {
    try {
      if (position0 == -1 && position1 != -1) {
        position0 = position1;
        position1 = -1;
      }
      String id =
          position1 == -1 ? getCategory().get(position0).getId() : getCategory().get(position0)
              .getCategory().get(position1).getId();
      return id;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the id of the first sub-category of the first top-level category, or null if either
   * level is empty or absent.
   */
  public String getParentCategoryId() {
    if (getCategory() != null && getCategory().size() > 0) {
      Category parent = getCategory().get(0);
      if (parent != null && parent.getCategory() != null && parent.getCategory().size() > 0) {
        return parent.getCategory().get(0).getId();
      }
    }
    return null;
  }

  /**
   * Reads the pair in getPositionInTree's {sub, top} order. A sub-level hit is resolved through
   * both indexes, a top-level hit through index 1 alone, and no hit returns null.
   */
  public String getCategoryNameById(String catId) {
    int[] catPositions = getPositionInTree(null, catId);
    try {
      if (catPositions[0] != -1) {
        return getCategory().get(catPositions[1]).getCategory().get(catPositions[0]).getName();
      } else if (catPositions[1] != -1) {
        return getCategory().get(catPositions[1]).getName();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }
}
