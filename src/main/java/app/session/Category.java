package app.session;

/**
 * One message category: a row of table "cat" and an entry of the server's category list. Type
 * "B" is a switch whose value is "T" or "F"; type "X" is a group of other categories.
 */
public class Category {
    public String id;
    public String name;
    public String description;
    public String type;
    public String parent;
    public String value;
    public String seq;
}
