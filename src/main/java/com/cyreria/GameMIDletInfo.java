/*
 * Parses one comma-separated suite attribute into a game's name, icon path and class name.
 * getCommaSeparatedValues splits on every comma and trims each part; the string constructor takes
 * the first three values and turns an empty icon or class name into null.
 */
package com.cyreria;

import java.util.Vector;

public class GameMIDletInfo {

  public GameMIDletInfo(String s) {
    if (s == null) {
      // A null attribute leaves all three fields null.
      return;
    }
    Vector vector = getCommaSeparatedValues(s);
    if (vector.size() > 0) {
      name = (String) vector.elementAt(0);
      if (vector.size() > 1) {
        icon = (String) vector.elementAt(1);
        if (icon.length() == 0) {
          icon = null;
        }
        if (vector.size() > 2) {
          classname = (String) vector.elementAt(2);
          if (classname.length() == 0) {
            classname = null;
          }
        }
      }
    }
  }

  public GameMIDletInfo(String name, String icon, String classname) {
    this.name = name;
    this.icon = icon;
    this.classname = classname;
  }

  /**
   * Example: "A, ,B" gives "A", "", "B"; a trailing comma adds a final empty element, and an empty
   * string gives an empty vector.
   */
  public static Vector getCommaSeparatedValues(String s) {
    Vector vector = new Vector(5, 5);
    int length = s.length();
    if (length == 0) {
      return vector;
    }
    int i = 0;
    do {
      int j = s.indexOf(',', i);
      if (j == -1) {
        break;
      }
      vector.addElement(s.substring(i, j).trim());
      i = j + 1;
    } while (true);
    vector.addElement(s.substring(i, length).trim());
    return vector;
  }

  public String name;

  public String icon;

  public String classname;
}
