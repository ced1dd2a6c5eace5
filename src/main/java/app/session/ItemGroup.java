/*
 * Plain holder pairing a group id and name with an untyped list of its items.
 */
package app.session;

import java.util.List;

public class ItemGroup {
	public String groupId = null;
	public String groupName = null;
	public List items = null;
}
