/*
 * Converts between the two layer names and codes 1 and 2; an unknown name gives -1, an unknown
 * code an empty string, and a null name throws.
 */
package com.fenvalio.maps.offline;

public class LayerType {
  public static String LAYER_NAME_1 = "影像";
  public static String LAYER_NAME_2 = "矢量";
  
  public static int parseLayerType(String name) {
    if (name.equals(LAYER_NAME_1)) {
      return 1;
    }
    else if (name.equals(LAYER_NAME_2)) {
      return 2;
    }
    else {
      return -1;
    }
  }
  
  public static String layerTypeName(int type) {
    if (1 == type) {
      return LAYER_NAME_1;
    }
    else if (2 == type) {
      return LAYER_NAME_2;
    }
    else {
      return "";
    }
  }
  

}
