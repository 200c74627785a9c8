package oracle.ias.cache.group;

/**
 * The class to indicate the information change of group view.
 *
 * @see View
 */

public class ViewChange 
{

public View oldView;
public View newView;

/**
 * Holds the two View references as given.
 */
ViewChange(View ov, View nv) {
  oldView = ov;
  newView = nv;
}

}
