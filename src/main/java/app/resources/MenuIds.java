/*
 * Holds a single mutable static int identifier, menu1, valued 0x7f110000.
 */
package app.resources;

public abstract class MenuIds {
    public static int menu1 = 0x7f110000;
}
