/*
 * Holds one fixed integer resource id in a class that cannot be instantiated.
 */
package app.resources;

public final class ResourceIds {
  private ResourceIds() {

  }

  public static final int view_tree_view_model_store_owner = 2131297602;
}
